/*
 * Shows a TV dashboard for one category. onEmptyLoad takes the category id and optional filter
 * values from a deep-link path or the intent extras, and startLoading runs a background task that
 * fetches a complex screen keyed by getContentKey. The task's callbacks build the rows and start
 * the entrance transition. A path whose segment 9 is 0 instead copies the extras to TvListActivity
 * and closes this screen. categoryId only holds a real id once onEmptyLoad has run, and
 * setupHeader uses the title read there.
 */
package net.melsafen.jhub.tv.fragment;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tv.activity.TvListActivity;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

public class TvCategoryFragment extends TvDashboardFragment {

  /**
   * Stays null until onEmptyLoad reads PARAM_THEME.
   */
  private String theme;

  @Override
  public String getTheme() {
    return theme;
  }

  /**
   * Holds -1 until onEmptyLoad runs, then the PARAM_CAT_ID extra, or 0 when that extra is absent.
   */
  private long categoryId = -1;
  private String categoryTitle = "";

  @Override
  protected void startLoading() {

    // Cancelling the previous task means only the newest fetch reaches the callbacks.
    if (loadTask != null) {
      loadTask.cancel(true);
    }

    loadTask = new CategoryLoadTask();
    loadTask.execute();
  }

  @Override
  protected String getContentKey() {
    // Also sent as the request argument. For category 12 this gives "cat12". Before onEmptyLoad
    // runs, categoryId is -1, giving "cat-1".
    return "cat" + categoryId;
  }

  /**
   * The fetch runs off the UI thread; onPreExecute prepares the entrance transition, and both
   * outcomes start it.
   */
  private class CategoryLoadTask extends ResultTask<Object, Void, SonComplexScreen> {

    @Override
    protected SonComplexScreen doInBackground(Object... params) {
      return JHubServiceClient.parsePublicKey().getComplexScreen(null, 0, getContentKey());
    }

    @Override
    protected void onPreExecute() {
      prepareEntranceTransition();
    }

    @Override
    protected void showWarnings(List<String> warnings) {

    }

    @Override
    protected void onFailure(SonComplexScreen result) {
      // loading is cleared before the liveness check, so the flag resets even when the activity is
      // gone.
      loading = false;

      if (!isActivityAlive())
        return;

      // The transition also starts on failure, so the prepared screen is shown even without rows.
      startEntranceTransition();
    }

    @Override
    protected void onSuccess(final SonComplexScreen result) {
      loading = false;

      if (!isActivityAlive())
        return;

      setupRows(result, null);
      startEntranceTransition();

    }
  }

  @Override
  protected void onEmptyLoad() {

    // For the path segments [a, b, 12, free], this stores PARAM_CAT_ID 12 and PARAM_PAYMENT
    // "free"; segments 0 and 1 are not read.
    final Uri data = ViewUtils.normalizeUri(getActivity().getIntent().getData());
    if (data != null) {
      try {
        // Segment 2 is required and must parse as a long. A short path or a non-numeric id throws
        // into finishWithError.
        getActivity().getIntent().putExtra("PARAM_CAT_ID", Long.parseLong(data.getPathSegments().get(2)));
        // Segments 3 to 7 are optional and stored as strings, each only when the path is long
        // enough to reach it.
        if (data.getPathSegments().size() > 3 && data.getPathSegments().get(3) != null)
          getActivity().getIntent().putExtra("PARAM_PAYMENT", data.getPathSegments().get(3));

        if (data.getPathSegments().size() > 4 && data.getPathSegments().get(4) != null)
          getActivity().getIntent().putExtra("PARAM_NATINALITY", data.getPathSegments().get(4));

        if (data.getPathSegments().size() > 5 && data.getPathSegments().get(5) != null)
          getActivity().getIntent().putExtra("PARAM_SORT", data.getPathSegments().get(5));

        if (data.getPathSegments().size() > 6 && data.getPathSegments().get(6) != null)
          getActivity().getIntent().putExtra("PARAM_BOUNDRY", data.getPathSegments().get(6));

        if (data.getPathSegments().size() > 7 && data.getPathSegments().get(7) != null)
          getActivity().getIntent().putExtra("PARAM_PVIDEO", data.getPathSegments().get(7));

        // A non-numeric segment 8 throws into finishWithError, but extras put before it stay on
        // the intent.
        if (data.getPathSegments().size() > 8 && data.getPathSegments().get(8) != null)
          getActivity().getIntent().putExtra("PARAM_FILTER_MASK", Integer.parseInt(data.getPathSegments().get(8)));

        // A 0 in segment 9 hands the extras over to the list screen
        if (data.getPathSegments().size() > 9 && data.getPathSegments().get(9) != null && Integer.parseInt(data.getPathSegments().get(9)) == 0) {

          Intent tvListActivityIntent = new Intent(getContext(), TvListActivity.class);
          // Copies every extra, including the ones just taken from the path.
          tvListActivityIntent.putExtras(getActivity().getIntent().getExtras());

          startActivity(tvListActivityIntent);
          getActivity().finish();
        }

      } catch (Exception e) {
        // Execution continues past the catch and still reads the extras below.
        finishWithError();
      }
    }

    theme = getActivity().getIntent().getStringExtra("PARAM_THEME");
    // With no extra the id is 0, giving the content key "cat0".
    categoryId = getActivity().getIntent().getLongExtra("PARAM_CAT_ID", 0L);

    // The title stays "" when the extra is absent.
    if (getActivity().getIntent().hasExtra("PARAM_CAT_TITLE"))
      categoryTitle = getActivity().getIntent().getStringExtra("PARAM_CAT_TITLE");
  }

  @Override
  protected void setupHeader() {
    super.setupHeader();
    // Applied after the base header setup.
    setTitle(categoryTitle);
  }
}
