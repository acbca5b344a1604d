/*
 * Shows one category's items as a vertical grid that pages in more items from the server as the
 * user scrolls. onActivityCreated settles the theme from a deep link, reads filters from the
 * intent with preference fallbacks, and resetState clears the grid and requests the first page.
 * ItemPresenter reports each bound card through onItemBound, which asks for the next page when the
 * card is near the end. loadNextPage lets only one LoadListTask run at a time and stops once a
 * short page sets noMoreItems. Clicking a card opens its content screen.
 */
package net.melsafen.jhub.tv.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.tv.paging.PagingAdapter;
import net.melsafen.jhub.p.rows.ItemPresenter;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tv.activity.TvSearchActivity;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class TvListFragment extends VerticalGridSupportFragment implements ItemPresenter.ItemBindListener {

    /**
     * Holds -1 only until readIntentParams, which sets 0 when no PARAM_CAT_ID extra is present.
     */
    private long categoryId = -1;
    /**
     * Grid title, empty unless PARAM_CAT_TITLE is given; while it stays empty, a successful load
     * uses the server's list name instead.
     */
    private String categoryTitle = "";

    /**
     * Filter values sent with every page request. readIntentParams fills them and gives defaults
     * to all but theme.
     */
    protected String theme;
    protected String sort;
    protected String pVideo;
    protected String payment;
    protected String boundary;
    protected String nationality;

    protected ResultTask<Void, Void, ? extends SonSuccess> loadTask;
    protected PagingAdapter adapter;
    protected Boolean loading = false;
    /**
     * Set once a page comes back short; only resetState clears it.
     */
    protected Boolean noMoreItems = false;
    private BackgroundManager backgroundManager;

    private OnItemViewClickedListener createItemClickListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                SonItem sonItem = (SonItem) item;

                // Items without a content type open under the list's theme.
                String contentType = sonItem == null || sonItem.getContentType() == null ? getTheme() : sonItem.getContentType();

                Intent intent = ViewUtils.createContentIntent(getContext(), contentType,
                        sonItem.getUuid(), null, sonItem.getPackageName(),
                        sonItem.getBanned(), sonItem.getTcCount(), sonItem.getVideo(),
                        sonItem.getTitle(), sonItem.getVersionCode(), null, null, null);

                TvListFragment.this.startActivity(intent);
            }
        };
    }

    private void setupBackground() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(ContextCompat.getColor(getContext(), R.color.gray_900));
    }

    private void setupAdapter() {
        adapter = new PagingAdapter(new ItemPresenter(this));
        setAdapter(adapter);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(createItemClickListener());
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TvSearchActivity.class);
                intent.putExtra("PARAM_THEME", getTheme());
                startActivity(intent);
            }
        });
    }

    protected void finishWithError() {
        Toaster.makeText(getContext(), getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    public String getTheme() {
        return theme;
    }

    public void notifyMoreNeeded() {
        // With an empty adapter this starts the first page load.
        if (adapter.hasNoItems()) {
            loadNextPage();
        } else {
            adapter.notify();
        }
    }

    /**
     * Must run before setupHeader, which reads categoryTitle, and before any load. Absent filters
     * get defaults: pVideo becomes "", boundary becomes "w", and sort, payment and nationality
     * take the preference stored for the current theme.
     */
    public void readIntentParams() {
        theme = getActivity().getIntent().getStringExtra("PARAM_THEME");
        categoryId = getActivity().getIntent().getLongExtra("PARAM_CAT_ID", 0);

        if (getActivity().getIntent().hasExtra("PARAM_CAT_TITLE")) {
            categoryTitle = getActivity().getIntent().getStringExtra("PARAM_CAT_TITLE");
        }

        sort = getActivity().getIntent().getStringExtra("PARAM_SORT");
        boundary = getActivity().getIntent().getStringExtra("PARAM_BOUNDRY");
        payment = getActivity().getIntent().getStringExtra("PARAM_PAYMENT");
        nationality = getActivity().getIntent().getStringExtra("PARAM_NATINALITY");

        pVideo = getActivity().getIntent().getStringExtra("PARAM_PVIDEO");
        if (pVideo == null) pVideo = "";

        if (boundary == null) {
            boundary = "w";
        }

        if (sort == null) {
            sort = PreferenceStore.getScopedStringPref(getContext(), "PREFS_SORT_", getTheme());
        }

        if (payment == null) {
            payment = PreferenceStore.getScopedStringPref(getContext(), "PREFS_PAYMENT", getTheme());
        }

        if (nationality == null) {
            nationality = PreferenceStore.getScopedStringPref(getContext(), "PREFS_NATIONAILTY_", getTheme());
        }
    }

    public boolean isActivityAlive() {
        return !(getActivity() == null || getView() == null || getActivity().isFinishing());
    }

    /**
     * Loads the next page when the bound card sits pageSize/loadThreshold positions from the end,
     * using integer division. With 40 items, page size 20 and threshold 4, binding position 35
     * starts the load.
     */
    @Override
    public void onItemBound(Object item) {
        int pos = adapter.indexOf(item);

        if (pos == adapter.getItemCount() - (adapter.getPageSize() / adapter.getLoadThreshold())) {
            loadNextPage();
        }
    }

    /**
     * Appends at the end so earlier pages keep their positions; loading is cleared even for an
     * empty page.
     */
    public void appendItems(SonList res) {
        if (res.getItems() != null && res.getItems().size() > 0) {
            adapter.addAll(adapter.getItemCount(), res.getItems());
        }

        loading = false;
    }

    /**
     * Cancels any earlier task so only the newest request is left running.
     */
    public void loadItems() {
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadListTask();
        loadTask.execute();
    }

    /**
     * Order matters. The deep link must set PARAM_THEME before readIntentParams reads it, the
     * title must be read before setupHeader shows it, and the adapter must exist before resetState
     * clears it and loads the first page.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handleDeepLink();
        readIntentParams();
        setupHeader();
        setupBackground();
        setupAdapter();
        setupEventListeners();
        resetState();
    }

    protected void loadNextPage() {
        // loading keeps one request in flight. appendItems and onFailure clear it.
        if (!loading && !noMoreItems) {
            loading = true;
            loadItems();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // About one column per 300 units of ViewUtils.getScreenWidth(), never fewer than one: a
        // width of 1920 gives round(6.4) = 6, and a width of 100 gives 1.
        int columns = Math.max(1, Math.round(ViewUtils.getScreenWidth() / 300.0f));
        VerticalGridPresenter mGridPresenter = new VerticalGridPresenter();
        mGridPresenter.setNumberOfColumns(columns);
        setGridPresenter(mGridPresenter);
    }

    /**
     * Drops all items and clears both flags, so the following first-page request goes through.
     */
    public void resetState() {
        adapter.clear();

        loading = false;
        noMoreItems = false;

        notifyMoreNeeded();
    }

    /**
     * Acts only on intents with data. The theme defaults to "APP" and is replaced by the
     * uppercased second path segment when ViewUtils.isValidTheme accepts it; otherwise the
     * activity finishes with an error toast.
     */
    public void handleDeepLink() {
        // A deep link carries the theme as its second path segment
        Uri uri = ViewUtils.normalizeUri(getActivity().getIntent().getData());

        if (uri != null) {
            getActivity().getIntent().putExtra("PARAM_THEME", "APP");

            if (ViewUtils.isValidTheme(uri.getPathSegments().get(1).toUpperCase()))
                getActivity().getIntent().putExtra("PARAM_THEME", uri.getPathSegments().get(1).toUpperCase());
            else { //mal-formed url, handle and quit
                finishWithError();
            }

        }
    }

    protected void setupHeader() {
        setTitle(categoryTitle);
        setSearchAffordanceColor(Color.rgb(255, 190, 0));
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) loadTask.cancel(true);
        backgroundManager = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        backgroundManager.release();
        super.onStop();
    }

    /**
     * Fetches one page with the current filters and the adapter's page size and index.
     */
    private class LoadListTask extends ResultTask<Void, Void, SonList> {
        @Override
        protected SonList doInBackground(Void... objects) {
            JHubApi service = JHubServiceClient.parsePublicKey();
            return service.listItems(categoryId, theme, sort, pVideo,
                    payment, boundary, nationality, adapter.getPageSize(), adapter.getPageIndex());
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonList result) {
            if (!isActivityAlive()) return;
            // Clearing loading lets a later bind near the end retry; the page index stays put,
            // because only onSuccess advances it.
            loading = false;
        }

        @Override
        protected void onSuccess(SonList result) {
            if (!isActivityAlive()) return;

            // The page index advances before appending, so the next request asks for the following
            // page.
            adapter.nextPage();

            // A page shorter than the page size is the last one: with size 20, a page of 12 items
            // stops further loads, and a null list does too.
            if (result.getItems() == null || result.getItems().size() < adapter.getPageSize()) {
                noMoreItems = true;
            }

            appendItems(result);

            if (result.getCampaignList() != null && result.getCampaignList().getCampaigns() != null) {
                addCampaigns(result.getCampaignList().getCampaigns(), 0);
            }

            // The server's list name is used only when no title came with the intent.
            if (getTitle().length() == 0 && result.getListName() != null)
                setTitle(result.getListName());
        }
    }

    private void addCampaigns(List<SonCampaign> campaigns, int i) {

    }

}
