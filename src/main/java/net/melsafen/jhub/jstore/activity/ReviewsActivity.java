/*
 * Lists a content item's user reviews on top of CommentsActivity, supplying review-specific item
 * types, a task that pages reviews from the server, and the rule for who may write one. The review
 * summary is read from a serializable intent extra rather than fetched. Tapping the comment button
 * requires sign-in, then opens the review editor only if the item is commentable, AppService
 * reports having the content, or a package with that name is installed; otherwise a limitation
 * message is shown.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ViewUtils;

public class ReviewsActivity extends CommentsActivity {

  @Override
  protected void loadSummary() {
    reviewSummary = (SonReviewSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");
  }

  public ReviewsActivity() {
    LoggerFactory.getInstance().getLogger("ReviewsActivity");
  }

  @Override
  protected int getTopLevelItemType() {
    return 100;
  }

  @Override
  protected int getReviewItemType() {
    return 31;
  }

  @Override
  protected int getDefaultItemType() {
    return 18;
  }

  private class FetchReviewsTask extends LoadCommentsTask {
    @Override
    protected SonReviewList doInBackground(Void... params) {
      JHubApi api = JHubServiceClient.parsePublicKey();
      // Requests the adapter's current page and page size in sortOrder, sending the auth token.
      return api.listReviews(uuid, sortOrder, getCommentsAdapter().getPageSize(),
          getCommentsAdapter().getPage(), authTokenFetcher.getAuthToken());
    }
  }

  @Override
  protected void loadComments() {
    setRetryStrip(false, null);
    // Only one load runs at a time; an earlier page request is cancelled before the new one
    // starts.
    if (currentTask != null)
      currentTask.cancel(true);
    currentTask = new FetchReviewsTask();
    currentTask.execute();
  }

  private void openInsertReview(View view) {
    Intent intent = new Intent(ReviewsActivity.this, InsertReviewActivity.class);

    // The editor receives every extra of this screen, so it sees the same item identifiers.
    intent.putExtras(getIntent().getExtras());

    ViewUtils.startWithTransition(this, intent, view);
  }

  @Override
  public void onClick(View v) {
    if (v.equals(commentButton)) {
      if (requireSignIn()) {
        boolean filterContains = AppService.getInstance().hasContent(uuid.longValue(),
            themeHelper.getTheme());
        PackageInfo packageInfo = null;
        try {
          // A package that is not found leaves packageInfo null, which counts as not installed.
          packageInfo = getPackageManager().getPackageInfo(packageName,
              PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (commentable || filterContains || (packageInfo != null))
          openInsertReview(v);
        else {
          DialogHelper.showMessage(this, getString(R.string.add_review),
              getString(R.string.error_limited_add_review));
        }
      }
    }
  }

  @Override
  protected void showNoComments() {
    findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);

    TextView noticeText = (TextView) findViewById(R.id.notification);
    int resId = R.string.no_reviews;
    // Only commentable items get the message that invites the user to add a review.
    if (commentable)
      resId = R.string.no_reviews_do_add_here;
    noticeText.setText(getString(resId));

  }
}
