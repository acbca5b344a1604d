/*
 * Builds a leanback browse screen of horizontal rows for a themed dashboard and routes clicks on
 * its cards to category, list, content, ad or search screens. Subclasses supply the theme, a
 * content key, an empty-state hook and the loading itself, and setupRows turns a complex screen
 * response plus an optional category list into rows. onActivityCreated fixes the order of setup.
 * Deep-link handling rewrites the intent theme first. The empty-state hook, header, background and
 * listeners follow. startLoadOnce then hands off to startLoading, guarded by the loading flag.
 * onDestroy cancels loadTask, when set, so a pending request is asked to stop once the fragment is
 * destroyed.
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
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.List;
import java.util.Random;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAdsRow;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.p.presenters.HomeRow;
import net.melsafen.jhub.p.rows.AdsPresenter;
import net.melsafen.jhub.p.rows.CategoryPresenter;
import net.melsafen.jhub.p.rows.ItemPresenter;
import net.melsafen.jhub.p.rows.ListRowItemPresenter;
import net.melsafen.jhub.p.rows.RowHeaderPresenter;
import net.melsafen.jhub.tv.activity.TvCategoryActivity;
import net.melsafen.jhub.tv.activity.TvListActivity;
import net.melsafen.jhub.tv.activity.TvSearchActivity;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public abstract class TvDashboardFragment extends BrowseSupportFragment {

    /**
     * Set to true by startLoadOnce and not reset anywhere in this class, so while it stays true
     * startLoadOnce returns without loading.
     */
    protected boolean loading = false;
    /**
     * Task started by a subclass's startLoading; onDestroy cancels it when set.
     */
    protected ResultTask<Object, Void, ? extends SonSuccess> loadTask;
    private BackgroundManager backgroundManager;

    /**
     * Ads open directly, categories and real items start an activity, and the trailing placeholder
     * of a HomeRow opens that row's category; any other click is ignored.
     */
    private OnItemViewClickedListener createItemClickListener() {
        return new OnItemViewClickedListener() {

            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Intent intent;

                if (item instanceof SonAds) {
                    ViewUtils.openAds(getContext(), (SonAds) item, false);
                    return;
                } else if (item instanceof SonCategory) {
                    SonCategory category = (SonCategory) item;

                    // A missing showPage counts as true, so only an explicit false sends the
                    // category to the plain list screen instead of the category page.
                    if (category.getShowPage() == null || category.getShowPage())
                        intent = new Intent(getContext(), TvCategoryActivity.class);
                    else
                        intent = new Intent(getContext(), TvListActivity.class);

                    // Category cards carry the fragment's own theme and a fixed filter mask of 30,
                    // not values taken from the category.
                    intent.putExtra("PARAM_THEME", getTheme());
                    intent.putExtra("PARAM_CAT_ID", category.getId());
                    intent.putExtra("PARAM_CAT_TITLE", category.getTitle());
                    intent.putExtra("PARAM_FILTER_MASK", 30);
                } else if (item instanceof SonItem) {
                    SonItem sonItem = (SonItem) item;

                    // setupRows marks the trailing more card with uuid -1; every other item opens
                    // its content screen.
                    if (sonItem.getUuid() != -1) {
                        String contentType = contentTypeOf(sonItem);

                        intent = ViewUtils.createContentIntent(getContext(), contentType,
                                sonItem.getUuid(), null, sonItem.getPackageName(),
                                sonItem.getBanned(), sonItem.getTcCount(), sonItem.getVideo(),
                                sonItem.getTitle(), sonItem.getVersionCode(), null, null, null);

                    } else if (row instanceof HomeRow) {
                        // The placeholder gets its target from the category row the HomeRow was
                        // given in setupRows.
                        SonCategoryRow category = ((HomeRow) row).getCategory();

                        // The category page is used only when showPage is null or true and
                        // isVisibleRow passes; a row with pvideo "v", for example, always goes to
                        // the list screen.
                        if (category.getShowPage() == null || category.getShowPage())
                            if (isVisibleRow(category))
                                intent = new Intent(getContext(), TvCategoryActivity.class);
                            else
                                intent = new Intent(getContext(), TvListActivity.class);
                        else
                            intent = new Intent(getContext(), TvListActivity.class);

                        // Every filter of the row is forwarded under the same keys
                        // TvListFragment.readIntentParams reads, so the target screen repeats the
                        // row's query.
                        intent.putExtra("PARAM_CAT_TITLE", category.getTitle());
                        // Here the row's type, not getTheme(), becomes the theme.
                        intent.putExtra("PARAM_THEME", category.getType());
                        intent.putExtra("PARAM_CAT_ID", category.getCatId());
                        intent.putExtra("PARAM_PVIDEO", category.getPvideo());
                        intent.putExtra("PARAM_FILTER_MASK", category.getFilterMask());
                        intent.putExtra("PARAM_SORT", category.getSort());

                        intent.putExtra("PARAM_PAYMENT", category.getFilterPayment());
                        intent.putExtra("PARAM_NATINALITY", category.getFilterNationality());
                        intent.putExtra("PARAM_BOUNDRY", category.getBoundary());
                    } else {
                        // A placeholder outside a HomeRow has no category to open, so the click is
                        // dropped.
                        return;
                    }
                } else {
                    return;
                }

                TvDashboardFragment.this.startActivity(intent);
            }

            // Falls back to the dashboard theme when the item has no content type of its own.
            private String contentTypeOf(SonItem sonItem) {
                return sonItem == null || sonItem.getContentType() == null ? getTheme() : sonItem.getContentType();
            }

            // True only when every filter is at its default: pvideo anything but "v", payment and
            // nationality null or "d", and filter mask null or 1. A row with filterMask 3 fails
            // and opens the list screen.
            private boolean isVisibleRow(SonCategoryRow categoryRow) {
                return (categoryRow.getPvideo() == null || !categoryRow.getPvideo().equals("v"))
                        && (categoryRow.getFilterPayment() == null || categoryRow.getFilterPayment().equals("d"))
                        && (categoryRow.getFilterNationality() == null || categoryRow.getFilterNationality().equals("d"))
                        && (categoryRow.getFilterMask() == null || categoryRow.getFilterMask() == 1);
            }
        };
    }

    /**
     * Theme sent with every category and search intent, and used as the fallback content type.
     */
    protected abstract String getTheme();

    /**
     * Paints the window a flat dark gray through the activity's BackgroundManager; onStop releases
     * it and onDestroy drops the reference.
     */
    private void setupBackground() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(ContextCompat.getColor(getContext(), R.color.gray_900));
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

    /**
     * Builds a new row adapter and replaces the current one, so each call discards earlier rows.
     * Rows from complexScreen come first in their given order, then one row per category of query
     * when query is non-null.
     */
    protected void setupRows(SonComplexScreen complexScreen, SonCategoryList query) {
        RowPresenter rowPresenter = new ListRowPresenter(1);
        rowPresenter.setHeaderPresenter(new ListRowItemPresenter());

        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(rowPresenter);

        for (SonComplexRow screenRow : complexScreen.getRows()) {
            // Category rows with no items are skipped rather than shown empty.
            if (screenRow.getCategoryRow() != null && screenRow.getCategoryRow().getSonItems().size() > 0) {
                SonCategoryRow category = screenRow.getCategoryRow();

                // The category id doubles as the header id.
                HeaderItem header = new HeaderItem(category.getCatId(), category.getTitle());
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new ItemPresenter());
                listRowAdapter.addAll(0, category.getSonItems());

                // Trailing placeholder item that opens the full category
                SonItem moreItem = new SonItem();
                moreItem.setUuid(-1L);
                listRowAdapter.add(moreItem);

                HomeRow row = new HomeRow(header, listRowAdapter);
                row.setCategory(category);

                mRowsAdapter.add(row);
            } else if (screenRow.getAdsRowRow() != null && screenRow.getAdsRowRow().getStyle().equals("HRZPR")) {
                // Only ad rows with style "HRZPR" are shown; other styles, and rows carrying
                // neither part, are dropped.
                SonAdsRow adRow = screenRow.getAdsRowRow();

                if (adRow.getAds().size() <= 0) continue;

                // Ad rows have no id of their own, so the header gets a random one; its title
                // falls back to the special_offer string.
                HeaderItem header = new HeaderItem(new Random().nextInt(),
                        adRow.getTitle() != null ? adRow.getTitle()
                                : getString(R.string.special_offer));

                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new AdsPresenter());
                listRowAdapter.addAll(0, adRow.getAds());

                HomeRow row = new HomeRow(header, listRowAdapter);
                row.bindAdsRow(adRow);

                mRowsAdapter.add(row);
            }

        }

        if (query != null) {
            List<SonCategory> categories = query.getCategories();

            for (SonCategory category : categories) {
                // A plain ListRow, not a HomeRow, so clicks on these cards never reach the
                // placeholder branch of the click listener.
                HeaderItem header = new HeaderItem(category.getId(), category.getTitle());
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CategoryPresenter());
                listRowAdapter.addAll(0, category.getSubs());
                mRowsAdapter.add(new ListRow(header, listRowAdapter));
            }
        }

        setAdapter(mRowsAdapter);
    }

    /**
     * handleDeepLink runs first so PARAM_THEME on the activity intent is settled before the rest
     * of setup; loading starts last, after the listeners are in place.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handleDeepLink();
        onEmptyLoad();
        setupHeader();
        setupBackground();
        setupEventListeners();

        startLoadOnce();
    }

    /**
     * Supplied by each subclass; this class never reads it.
     */
    protected abstract String getContentKey();

    /**
     * Hook called on each onActivityCreated, before the header and background are set up.
     */
    protected abstract void onEmptyLoad();

    protected void finishWithError() {
        Toaster.makeText(getContext(), getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    protected void startLoadOnce() {
        // Loading starts at most once while loading stays true, and never for a finishing or
        // detached activity.
        if (!isActivityAlive()) return;

        if (loading) return;
        loading = true;

        startLoading();
    }

    /**
     * Called only through startLoadOnce, with loading already set to true.
     */
    protected abstract void startLoading();

    @Override
    public void onDestroy() {
        // cancel(true) asks the task to stop, interrupting it if it is running.
        if (loadTask != null) loadTask.cancel(true);
        backgroundManager = null;

        super.onDestroy();
    }

    /**
     * False when the fragment is detached, has no view yet, or its activity is finishing.
     */
    public boolean isActivityAlive() {
        return !(getActivity() == null || getView() == null || getActivity().isFinishing());
    }

    /**
     * Acts only on intents with data. The theme defaults to "GLOBAL" and is replaced by the
     * uppercased second path segment when ViewUtils.isValidTheme accepts it; for example, a
     * segment "movie" is tested as "MOVIE". A rejected segment finishes the activity with an error
     * toast.
     */
    public void handleDeepLink() {
        // A deep link carries the theme as its second path segment
        Uri uri = ViewUtils.normalizeUri(getActivity().getIntent().getData());

        if (uri != null) {
            getActivity().getIntent().putExtra("PARAM_THEME", "GLOBAL");

            if (ViewUtils.isValidTheme(uri.getPathSegments().get(1).toUpperCase()))
                getActivity().getIntent().putExtra("PARAM_THEME", uri.getPathSegments().get(1).toUpperCase());
            else { //mal-formed url, handle and quit
                finishWithError();
            }

        }
    }

    protected void setupHeader() {
        // 1 is BrowseSupportFragment.HEADERS_ENABLED, so the header column is shown; enabling the
        // back transition lets back return from the rows to the headers.
        setHeadersState(1);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.app_first_color));
        setSearchAffordanceColor(Color.rgb(255, 190, 0));

        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                // Every header gets a RowHeaderPresenter, whatever the item.
                return new RowHeaderPresenter();
            }
        });
    }

    @Override
    public void onStop() {
        // Runs on every stop, while setupBackground runs only in onActivityCreated.
        backgroundManager.release();
        super.onStop();
    }

}
