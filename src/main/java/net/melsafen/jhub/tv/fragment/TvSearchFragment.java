/*
 * Runs a themed text or voice search and shows the results as one horizontally paged row. Query
 * changes and submits with non-blank text restart the search: resetSearch cancels the running task
 * and empties both adapters, then loadNextPage fetches the first page. resultsAdapter goes to the
 * leanback search UI through getResultsAdapter and holds a single ListRow wrapping searchAdapter.
 * onItemBound callbacks from ItemPresenter pull further pages as the user nears the end of that
 * row. Voice input goes through the platform recognizer activity and comes back through
 * onActivityResult.
 */
package net.melsafen.jhub.tv.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.tv.paging.PagingAdapter;
import net.melsafen.jhub.p.rows.ItemPresenter;
import net.melsafen.jhub.p.rows.ListRowItemPresenter;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class TvSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider, ItemPresenter.ItemBindListener {

    /**
     * Request code shared by startActivityForResult in onCreate() and the check in onActivityResult().
     */
    private static final int REQUEST_SPEECH = 16;

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("TvSearchFragment");

    /**
     * Read from PARAM_THEME in onActivityCreated and sent with every search request.
     */
    private String theme;
    /**
     * Current query, read by SearchTask when it runs rather than passed to it.
     */
    private String query;

    protected ResultTask<Void, Void, ? extends SonSuccess> loadTask;
    /**
     * Same paging guards as the list screen: loading allows one request at a time and noMoreItems
     * stops after a short page; resetSearch clears both.
     */
    private Boolean loading = false;
    private Boolean noMoreItems = false;

    /**
     * Rows shown by the search UI; appendItems adds at most one ListRow here.
     */
    private ArrayObjectAdapter resultsAdapter;
    /**
     * Paged items wrapped by the results row; its page size and index drive each request.
     */
    private PagingAdapter searchAdapter;
    private BackgroundManager backgroundManager;

    private OnItemViewClickedListener createItemClickListener() {
        return new OnItemViewClickedListener() {

            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                SonItem sonItem = (SonItem) item;

                String contentType = sonItem == null || sonItem.getContentType() == null ? getTheme() : sonItem.getContentType();

                Intent intent = ViewUtils.createContentIntent(getContext(), contentType,
                        sonItem.getUuid(), null, sonItem.getPackageName(),
                        sonItem.getBanned(), sonItem.getTcCount(), sonItem.getVideo(),
                        sonItem.getTitle(), sonItem.getVersionCode(), null, null, null);

                TvSearchFragment.this.startActivity(intent);
            }
        };
    }

    private void setupBackground() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(ContextCompat.getColor(getContext(), R.color.gray_900));
    }

    /**
     * The running task is cancelled before the adapters are emptied, and both flags are reset so
     * the next loadNextPage goes through.
     */
    private void resetSearch() {
        if (loadTask != null) loadTask.cancel(true);
        resultsAdapter.clear();
        searchAdapter.clear();
        noMoreItems = false;
        loading = false;
    }

    private void startSearch(String searchQuery) {
        // The query is stored before the reset and load because SearchTask reads the field.
        query = searchQuery;
        resetSearch();
        loadNextPage();
    }

    public void focusSearchBar() {
        // Uses leanback's own search bar id, so the fragment's view must already exist.
        View searchBar = getView().findViewById(R.id.lb_search_bar);
        searchBar.requestFocus();
    }

    public String getTheme() {
        return theme;
    }

    public boolean hasResults() {
        // True once the first non-empty page has added the results row.
        return resultsAdapter.size() > 0;
    }

    public boolean isActivityAlive() {
        return !(getActivity() == null || getView() == null || getActivity().isFinishing());
    }

    public void loadResults() {
        // A detached or finishing fragment makes no request; loading then stays true until the
        // next resetSearch.
        if (!isActivityAlive()) {
            return;
        }

        if (loadTask != null) loadTask.cancel(true);
        loadTask = new SearchTask();
        loadTask.execute();
    }

    protected void loadNextPage() {
        if (!loading && !noMoreItems) {
            loading = true;
            loadResults();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK hands the recognizer's data to setSearchQuery with submit set to true; any
        // other result leaves the query untouched.
        if (requestCode == REQUEST_SPEECH) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    setSearchQuery(data, true);
                    break;
                default:
                    if (!hasResults()) {
                        // If recognizer is canceled or failed and matches nothing, give speech a focus
                        View micIcon = getView().findViewById(R.id.lb_search_bar_speech_orb);
                        micIcon.requestFocus();
                    }
            }
        }
    }

    @Override
    public void onItemBound(Object item) {
        // Same prefetch rule as the list screen: with 20 results, page size 20 and threshold 4,
        // binding position 15 requests page two.
        int pos = searchAdapter.indexOf(item);

        if (pos == searchAdapter.getItemCount() - (searchAdapter.getPageSize() / searchAdapter.getLoadThreshold())) {
            loadNextPage();
        }
    }

    public void appendItems(SonList res) {
        if (res.getItems() != null && res.getItems().size() > 0) {
            searchAdapter.addAll(searchAdapter.getItemCount(), res.getItems());

            // The single results row is added only on the first non-empty page, while
            // resultsAdapter.size() is 0. Later pages extend searchAdapter, which that row already
            // wraps.
            if (resultsAdapter.size() == 0) {
                HeaderItem header = new HeaderItem(0, getResources().getString(R.string.serach_qr));
                resultsAdapter.add(new ListRow(header, searchAdapter));
            }
        }

        loading = false;

    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Each change with non-blank text restarts the search from page one on the trimmed text;
        // blank text keeps the current results. Returning true marks the event handled.
        if (newQuery.trim().length() > 0) {
            startSearch(newQuery.trim());
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read before any search, since getTheme feeds both the request and the click fallback.
        theme = getActivity().getIntent().getStringExtra("PARAM_THEME");

        setOnItemViewClickedListener(createItemClickListener());

        setupBackground();
        // Starts with empty adapters and cleared flags; no request is made until a query arrives.
        resetSearch();
    }

    @Override
    public boolean onQueryTextSubmit(String newQuery) {
        // Same rule as onQueryTextChange(String).
        if (newQuery.trim().length() > 0) {
            startSearch(newQuery.trim());
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init search result rows adapter
        RowPresenter rowPresenter = new ListRowPresenter(1);
        rowPresenter.setHeaderPresenter(new ListRowItemPresenter());

        resultsAdapter = new ArrayObjectAdapter(rowPresenter);

        // set search result rows paging adapter
        searchAdapter = new PagingAdapter(new ItemPresenter(this));

        // The cast selects the overload taking SearchSupportFragment.SearchResultProvider.
        setSearchResultProvider((SearchSupportFragment.SearchResultProvider) this);

        // Speech input runs through the recognizer activity; its result arrives in onActivityResult
        setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                try {
                    // REQUEST_SPEECH routes the result back to onActivityResult; a device with no
                    // recognizer only gets a logged error.
                    TvSearchFragment.this.startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                } catch (ActivityNotFoundException e) {
                    logger.error("Cannot find activity for speech recognizer", e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) loadTask.cancel(true);
        backgroundManager = null;
        super.onDestroy();
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // The search UI displays whatever rows this adapter holds.
        return resultsAdapter;
    }

    @Override
    public void onStop() {
        backgroundManager.release();
        super.onStop();
    }

    /**
     * Fetches one page for the stored query and theme at searchAdapter's page size and index.
     */
    private class SearchTask extends ResultTask<Void, Void, SonList> {

        @Override
        protected SonList doInBackground(Void... objects) {
            JHubApi service = JHubServiceClient.parsePublicKey();
            return service.listSearch(query, getTheme(), searchAdapter.getPageSize(), searchAdapter.getPageIndex());
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonList result) {
            if (!isActivityAlive()) return;
            // Clearing loading lets a later bind near the end retry; the page index stays put on
            // failure.
            loading = false;
        }

        @Override
        protected void onSuccess(SonList result) {
            if (!isActivityAlive()) return;

            // The page index advances before appending, so the next request asks for the following
            // page.
            searchAdapter.nextPage();

            // A page shorter than the page size, or a null list, ends paging for this query.
            if (result.getItems() == null || result.getItems().size() < searchAdapter.getPageSize()) {
                noMoreItems = true;
            }

            appendItems(result);
        }

        @Override
        protected void onPreExecute() {

        }

    }

}
