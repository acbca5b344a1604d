/*
 * Searches content for a term and shows the results in a paged list built on ListActivity. The
 * term comes from PARAM_SEARCH_TERM, which a deep link can fill from its third path segment, with
 * an optional fourth segment used as the screen title. startLoad runs SearchTask for the adapter's
 * current page; each success advances the page, appends the items and sets endReached when fewer
 * than a full page came back. reloadList cancels work, resets the paging flags and empties the
 * adapter, and reloadData pairs it with a fresh load for retries.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;

public class SearchActivity extends ListActivity {

  private String searchTerm;

  public SearchActivity() {
    LoggerFactory.getInstance().getLogger("SearchActivity");
  }

  /**
   * Empties the list before loading, so retried results are not appended to old ones.
   */
  private void reloadData() {
    reloadList();
    startLoad();
  }

  /**
   * Returns the term unchanged; it is the query string sent to the server.
   */
  private String updateFilterLabels() {
    String termsFilter = searchTerm;
    return termsFilter;
  }

  @Override
  public void showRetry(SonSuccess result) {
    showRetryStrip(true, result);
    // Tapping the strip hides it and restarts the search from an empty list.
    findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showRetryStrip(false, null);
        reloadData();
      }
    });
  }

  @Override
  public void refreshList() {
    // Refetches only when there is a term and the list has no adapter or its getItemCount() reports 0. A
    // populated list is not reloaded.
    if (searchTerm != null && searchTerm.length() > 0
        && (getAdapter2() == null || getAdapter2().getItemCount() == 0))
      reloadData();
  }

  @Override
  protected void initViews() {

    Uri parsedLink = ViewUtils.normalizeUri(getIntent().getData());
    if (parsedLink != null) {
      try {
        // Any failure reading the segments, such as a link with fewer than three, shows the
        // invalid-parameters message; the layout is still set up afterwards.
        getIntent().putExtra("PARAM_SEARCH_TERM", parsedLink.getPathSegments().get(2));
        if ((parsedLink.getPathSegments().size() > 3) && (parsedLink.getPathSegments().get(3) != null)) {
          getIntent().putExtra("PARAM_CAT_TITLE", parsedLink.getPathSegments().get(3));
        }
      } catch (Exception e) {
        showInvalidParameters();
      }
    }

    setContentView(R.layout.search_activity);
    initSearchFragment();

    searchTerm = getIntent().getStringExtra("PARAM_SEARCH_TERM");
    // -1 has every bit of the mask set.
    filterMask = -1;

    RecyclerView mRecyclerView = getRecyclerView();
    mRecyclerView.setHasFixedSize(true);

    mRecyclerView.setAdapter(new ContentItemAdapter(this, this, session
        .getTheme(), new ArrayList<>(),
        this));

    catTitle = getIntent().hasExtra("PARAM_CAT_TITLE") ? getIntent().getStringExtra(
        "PARAM_CAT_TITLE") : getString(R.string.search);
    ((TextView) findViewById(R.id.textTitle)).setText(catTitle);

    searchButton = findViewById(R.id.btnSearch);
    searchButton.setOnClickListener(this);
    // The search button is shown only when the session theme carries flag 128.
    searchButton.setVisibility(ContentTypeFlags.hasFlag(session.getTheme(),
        128) ? View.VISIBLE : View.GONE);

    showBackButton();
  }

  @Override
  public void startLoad() {
    showRetryStrip(false, null);
    // Only one search runs at a time; a new one cancels the previous task.
    if (loadTask != null)
      loadTask.cancel(true);
    loadTask = new SearchTask();
    loadTask.execute();
  }

  @Override
  public void reloadList() {
    if (loadTask != null)
      loadTask.cancel(true);
    // Clearing endReached and loading lets the next load request go through.
    setLoadingIndicator(false);
    endReached = false;
    loading = false;
    getAdapter2().clear();
  }

  private class SearchTask extends ResultTask<Void, Void, SonList> {

    @Override
    protected SonList doInBackground(Void... param) {

      JHubApi api = JHubServiceClient.parsePublicKey();
      return api.listSearch(updateFilterLabels(), session.getTheme(),
              getAdapter2().getPageSize(), getAdapter2().getPage());
    }

    @Override
    protected void onFailure(SonList result) {
      // Clearing loading lets another attempt start, which the retry strip offers.
      if (isFinishing())
        return;
      setLoadingIndicator(false);
      loading = false;
      showRetry(result);
    }

    @Override
    protected void onSuccess(SonList result) {
      if (isFinishing())
        return;

      setLoadingIndicator(false);

      // The page is advanced before the end check; with a page size of 20 and 12 items returned,
      // endReached is set.
      getAdapter2().nextPage();
      if (result.getItems().size() == 0)
        Toaster.makeText(getBaseContext(), getString(R.string.content_not_found),
                Toast.LENGTH_LONG).show();
      if (result.getItems().size() < getAdapter2().getPageSize())
        endReached = true;

      // The list name replaces the title only while the title is still empty, so a title already
      // shown is kept.
      String newTitle = result.getListName() != null ? result.getListName() : null;
      if (newTitle != null && titleView.getText().length() == 0)
        titleView.setText(newTitle);

      addListItems(result);

      // Checked after adding, so the empty-state view appears only when the list is still empty,
      // and only if the layout has that view.
      if (getAdapter2().getItemCount() == 0) {
        View notificationView = findViewById(R.id.notification_relative);
        if (notificationView != null)
          notificationView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected void showWarnings(List<String> messages) {
    }

    @Override
    protected void onPreExecute() {
      setLoadingIndicator(true);
    }
  }

}
