/*
 * Shows a paged grid of content items for one category. LoadListTask fetches each page in the
 * background through JHubServiceClient.listItems, and the results are appended to a
 * ContentItemAdapter, which also holds the page size and page number. Paging runs through
 * loadNextPageIfIdle, which is called from onIndex and refreshList; the loading and endReached
 * flags allow one load at a time and stop after a short page. Sort and filter choices come from
 * intent extras or scoped preferences and are changed through OptionsDialog. Every change goes
 * through reloadList, which saves the choices, clears the adapter and starts again from the first
 * page.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.ui.BooleanListener;
import net.melsafen.jhub.ui.IndexListener;
import net.melsafen.jhub.ui.PagingScrollListener;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.DisableAbleCoordinatorLayout;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;

public class ListActivity extends TaskRootFragmentActivity implements View.OnClickListener, ReconnectListener, IndexListener, BooleanListener {
    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ListActivity");
    protected ActivityThemeHelper session;
    /**
     * Replaced in initViews by the PARAM_CAT_ID extra, which defaults to 0 when absent, so -1 only
     * lasts until the views are built.
     */
    protected long catId = -1L;
    /**
     * Kept once non-empty: setListTitle only fills it from the server's list name while it is
     * still empty.
     */
    protected String catTitle = "";
    protected String sortOrder;
    protected String paymentFilter;
    protected String nationalityFilter;
    protected String boundary;
    protected String videoParam;
    /**
     * Bit-free mask read by divisibility: multiples of 3, 2, 5 and 7 turn on the country filter,
     * payment filter, sort button and view type 812 respectively.
     */
    protected int filterMask;
    /**
     * Set by loadNextPageIfIdle and cleared by addListItems, the task's onFailure and reloadList;
     * while true no further page request starts.
     */
    protected boolean loading = false;
    /**
     * Set when a page comes back shorter than the adapter's page size, and cleared only by
     * reloadList.
     */
    protected boolean endReached = false;
    protected ResultTask<Void, Void, ? extends SonSuccess> loadTask;
    protected PlayerDecorator pageTracker;
    protected TextView titleView;
    protected SearchBarController searchHelper;
    protected View searchButton;
    private ConnectivityWatcher connectivityReceiver;
    private boolean countryFilterEnabled;
    private boolean paymentFilterEnabled;
    private boolean saveSortPref;
    private AppBarLayout appBar;
    private DisableAbleCoordinatorLayout coordinatorLayout;
    private RelativeLayout titleBackground;
    /**
     * Span widths come from RowFactory, which sees the current adapter and recycler view, so
     * header, loading and item rows can span different widths.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int i) {
            return RowFactory.getSpanSize(i, getAdapter2(), getRecyclerView());
        }
    };
    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout p1, int offset) {
            // Total scroll range of the bar; zero when it cannot collapse.
            int maxScroll = p1.getTotalScrollRange();

            // With a zero range the background stays fully opaque, which also avoids dividing by
            // zero.
            int alpha = 255;
            if (maxScroll != 0)
                alpha = Math.abs(offset) * 255 / maxScroll;

            int couleur = ViewUtils.withAlpha(ViewUtils.textColor(ListActivity.this, session.getTheme()), alpha);
            titleBackground.setBackgroundColor(couleur);
            // The title text shows only when the bar is fully collapsed, so it does not duplicate
            // the expanded header.
            ViewUtils.setVisibility(titleView, (Math.abs(offset) == p1.getTotalScrollRange() ? View.VISIBLE : View.INVISIBLE));
        }
    };
    /**
     * Its onScrolled does nothing extra; updateAppBarScroll reads its isDown state before
     * expanding the bar.
     */
    private PagingScrollListener scrollListener =
            new PagingScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                }
            };

    /**
     * Shows the campaigns one dialog at a time, starting at index. Dismissing a dialog opens the
     * campaign's button link and moves to the next one, and cancelling just moves on.
     */
    private void showCampaignAt(final List<SonCampaign> campaigns, final int index) {
        try {
            final SonCampaign campaign = campaigns.get(index);
            // A campaign is skipped when it has no message, when its PREFS_CAMPAIGN_ flag is
            // already set, or when DialogHelper reports it shown.
            if (campaign != null && campaign.getMessage() != null && !campaign.getMessage().isEmpty() &&
                    !PreferenceStore.getBooleanPref(ListActivity.this, "PREFS_CAMPAIGN_" + campaign.getId(), false) &&
                    !DialogHelper.isShown(campaign.getId())) {
                DialogHelper.showCampaign(ListActivity.this, campaign, null, "PREFS_CAMPAIGN_" + campaign.getId(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ViewUtils.openLink(ListActivity.this, campaign.getBtnIntent());
                        showCampaignAt(campaigns, index + 1);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showCampaignAt(campaigns, index + 1);
                    }
                });
            } else {
                // Skipped entries recurse straight to the next index. The chain ends when index
                // passes the end of the list and get throws into the empty catch below.
                showCampaignAt(campaigns, index + 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wires the sort and filter buttons to OptionsDialog and hides the buttons that are turned
     * off; linFilter is hidden only when all three are off.
     */
    private void setupButtons(final boolean countryEnabled, final boolean paymentEnabled, final boolean sortEnabled) {
        View tmp = findViewById(R.id.order_btn);
        if (sortEnabled) {
            ((Button) tmp).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<String> values = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    List<String> keys = new ArrayList<>();

                    values.add(sortOrder);
                    // Payment filter "i" or "p" switches the sort titles to the paid set, so the
                    // titles must stay in the same order as the keys a, f, n, r.
                    titles.addAll(!paymentFilter.equals("i") && !paymentFilter.equals("p") ?
                            Arrays.asList(getResources().getStringArray(R.array.arr_list_order_title)) :
                            Arrays.asList(getResources().getStringArray(R.array.arr_list_order_paid_title)));
                    // Keys are fixed in this order, and the dialog returns the chosen key as the
                    // tag that becomes sortOrder.
                    keys.add("a");
                    keys.add("f");
                    keys.add("n");
                    keys.add("r");

                    new OptionsDialog(ListActivity.this,
                            getString(R.string.order_by),
                            titles, keys, values, new OptionsDialog.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int pos, String tag) {
                            sortOrder = tag;
                            reloadList();
                        }
                    }).show();
                }
            });
        } else {
            tmp.setVisibility(View.GONE);
        }

        if (!countryEnabled && !paymentEnabled) {
            findViewById(R.id.filter_btn).setVisibility(View.GONE);
        } else {
            View tmpFilter = findViewById(R.id.filter_btn);
            ((Button) tmpFilter).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    List<String> values = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    List<String> keys = new ArrayList<>();
                    // The "d" value means no restriction, so both options are preselected; any
                    // other value preselects its own n_ key.
                    if (countryEnabled) {
                        if (!nationalityFilter.equals("d"))
                            values.add("n_" + nationalityFilter);
                        else {
                            values.add("n_i");
                            values.add("n_f");
                        }

                        // The two country titles must match the order of the n_i and n_f keys
                        // added below.
                        titles.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_filter_country)));
                        keys.add("n_i");
                        keys.add("n_f");

                    }
                    if (paymentEnabled) {
                        if (!paymentFilter.equals("d"))
                            values.add("p_" + paymentFilter);
                        else {
                            values.add("p_f");
                            values.add("p_p");
                        }

                        titles.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_filter_free_commercial)));
                        keys.add("p_f");
                        keys.add("p_p");
                    }

                    new OptionsDialog(ListActivity.this,
                            getString(R.string.filter_by),
                            titles, keys, values, new OptionsDialog.OnMultiSelectListener() {
                        @Override
                        public void onMultiSelected(List<Integer> positions, List<String> tags) {

                            if (countryEnabled) {
                                // Both boxes ticked or neither ticked map back to "d", so the
                                // stored value is always one of d, i or f.
                                if ((tags.contains("n_i") && tags.contains("n_f")) ||
                                        (!tags.contains("n_i") && !tags.contains("n_f")))
                                    nationalityFilter = "d";
                                else if (tags.contains("n_i"))
                                    nationalityFilter = "i";
                                else if (tags.contains("n_f"))
                                    nationalityFilter = "f";
                            }

                            if (paymentEnabled) {
                                // The same mapping as the country options: both or neither gives
                                // "d", otherwise f or p.
                                if ((tags.contains("p_f") && tags.contains("p_p"))
                                        || (!tags.contains("p_f") && !tags.contains("p_p")))
                                    paymentFilter = "d";
                                else if (tags.contains("p_f"))
                                    paymentFilter = "f";
                                else if (tags.contains("p_p"))
                                    paymentFilter = "p";
                            }

                            reloadList();
                        }
                    }).show();
                }
            });
        }

        if (!countryEnabled && !paymentEnabled && !sortEnabled)
            findViewById(R.id.linFilter).setVisibility(View.GONE);
        else
            findViewById(R.id.linFilter).setVisibility(View.VISIBLE);
    }

    /**
     * When expanding, the bar opens only if the scroll listener is not scrolled down. In both
     * cases the coordinator's own scrolling is turned on or off to match.
     */
    private void updateAppBarScroll(boolean expand) {
        if (expand) {
            if (!scrollListener.isDown())
                appBar.setExpanded(true);
        } else {
            appBar.setExpanded(false);
        }
        coordinatorLayout.setAllowForScroll(expand);

    }

    /**
     * Rebuilds the two button captions from the current filters. Value "d", or any unmatched
     * value, adds no word, so the caption is just the prefix.
     */
    private void updateFilterLabels() {
        StringBuffer text = new StringBuffer();
        text.append(ListActivity.this.getString(R.string.filter_by)).append(" ");

        if (countryFilterEnabled) {
            switch (nationalityFilter) {
                case "i":
                    text.append(getResources().getStringArray(R.array.arr_filter_country)[0]).append(" ");
                    break;
                case "f":
                    text.append(getResources().getStringArray(R.array.arr_filter_country)[1]).append(" ");
                    break;
            }
        }

        if (paymentFilterEnabled) {
            switch (paymentFilter) {
                // Payment "i" shares the first label with "f".
                case "i":
                case "f":
                    text.append(getResources().getStringArray(R.array.arr_filter_free_commercial)[0]).append(" ");
                    break;
                case "p":
                    text.append(getResources().getStringArray(R.array.arr_filter_free_commercial)[1]).append(" ");
                    break;
            }
        }

        ((Button) findViewById(R.id.filter_btn)).setText(text.toString());


        text = new StringBuffer();
        text.append(ListActivity.this.getString(R.string.order_by)).append(" ");

        switch (sortOrder) {
            case "a":
                text.append(getResources().getStringArray(R.array.arr_sort_list)[0]).append(" ");
                break;
            case "n":
                text.append(getResources().getStringArray(R.array.arr_sort_list)[1]).append(" ");
                break;
            case "r":
                text.append(getResources().getStringArray(R.array.arr_sort_list)[2]).append(" ");
                break;
            case "f":
                // The "f" sort picks label index 3 normally and index 4 when the payment filter is
                // "i" or "p", matching the title choice in setupButtons.
                text.append((!paymentFilter.equals("i") && !paymentFilter.equals("p")) ?
                        getResources().getStringArray(R.array.arr_sort_list)[3] : getResources().getStringArray(R.array.arr_sort_list)[4]).append(" ");
                break;
        }

        ((Button) findViewById(R.id.order_btn)).setText(text.toString());

    }

    // Reposts itself until the recycler view has finished computing its layout
    protected void postUntilReady(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        // Each retry is a new post to the handler, so the notification waits until the recycler
        // view is no longer computing a layout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    // Runs after the item was added, so the count given here is one past the new
                    // item's index.
                    adapter.notifyItemInserted(adapter.getItemCount());
                } else
                    postUntilReady(handler, recyclerView, adapter);
            }
        });
    }

    public void setListTitle(String title) {
        // Ignores later calls once a title is set, so a title from the intent is never overwritten
        // by the server's list name.
        if (catTitle.isEmpty() && title != null) {
            catTitle = title;
            titleView.setText(title);
        }
    }

    /**
     * Appends one page of results. The first non-empty page also picks the adapter's item view
     * type and, when a description asset is present, fills and shows the list header.
     */
    public void addListItems(SonList result) {
        if (result.getItems() != null && result.getItems().size() > 0) {
            if (getAdapter2().getItems().size() == 0) {
                // View type 812 is chosen when the mask is a multiple of 7; a description asset
                // below replaces it with type 102.
                if (filterMask % 7 == 0)
                    getAdapter2().setItemViewType(812);
                if (result.getDescAssetId() != null) {
                    getAdapter2().setItemViewType(102);
                    getAdapter2().setShowDetails(result.getExtBtns());

                    StoreThumbView view = (StoreThumbView) findViewById(R.id.listCover);
                    view.setType(3);
                    TextView textView = (TextView) findViewById(R.id.listDesc);
                    if (result.getDescText() != null) {
                        textView.setText(TextFormatter.format(result.getDescText()));
                        if (result.getTextColor() != null)
                            textView.setTextColor(0xff000000 | result.getTextColor());
                    } else {
                        textView.setVisibility(View.GONE);
                    }

                    // Reuses the thumb view's existing drawable when it has one, so only a new
                    // image load is started.
                    LazyPictureDrawable lazyPicture = view.getLazyPicture();
                    if (lazyPicture == null) {
                        lazyPicture = new LazyPictureDrawable();
                    }
                    lazyPicture.loadByIdAndType(result.getDescAssetId(), 4);
                    view.setImageDrawable(lazyPicture);

                    if (result.getBackColor() != null)
                        findViewById(R.id.listHeader).setBackgroundColor(0xff000000 | result.getBackColor());

                    // The header only exists for lists with a description, so only then is the bar
                    // allowed to expand and scroll.
                    updateAppBarScroll(true);
                }
            }
            getAdapter2().appendItems(result.getItems());
        }

        // Cleared even for an empty page, so the next loadNextPageIfIdle call is not blocked.
        loading = false;
    }

    /**
     * Shows the retry strip for the failed result; a tap hides it again and retries through
     * refreshList.
     */
    public void showRetry(final SonSuccess result) {
        showRetryStrip(true, result);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRetryStrip(false, null);
                refreshList();
            }
        });
    }

    @Override
    public void onToggle(boolean val) {
        // The bar only opens if initViews or addListItems have allowed coordinator scrolling.
        appBar.setExpanded(val && coordinatorLayout.isAllowForScroll());
    }

    protected void showRetryStrip(boolean show, final SonSuccess result) {
        ViewUtils.showRetryStrip(ListActivity.this, findViewById(R.id.linRetryStrip), show, result);
    }

    @Override
    public void onIndex(int index) {
        // load more at margins
        if (index == getAdapter2().getItemCount() - getAdapter2().getPageSize() / getAdapter2().getLoadThreshold())
            loadNextPageIfIdle();
    }

    /**
     * When getItemCount() > 0 the indicator is a type-20 item appended to the list, otherwise the full-screen
     * progress view. Hiding removes the item at getItemCount() - 1 only if it has type 20, and always hides
     * the progress view.
     */
    public void setLoadingIndicator(boolean start) {
        if (start) {
            // show
            if (getAdapter2().getItemCount() > 0) {
                SonItem loadingItem = new SonItem();
                loadingItem.setItemType(20);
                getAdapter2().getItems().add(loadingItem);
                // Inserted items must not be announced while the recycler view computes a layout,
                // so the notification goes through postUntilReady.
                postUntilReady(new Handler(), getRecyclerView(), getAdapter2());
            } else
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);

        } else {
            // hide
            if (getAdapter2().getItemCount() > 0 && ((SonItem) getAdapter2().getItems().get(getAdapter2().getItemCount() - 1)).getItemType() == 20) {
                getAdapter2().getItems().remove(getAdapter2().getItemCount() - 1);
                // After the removal the new count equals the removed item's old index, for example
                // 11 items become 10 and position 10 is reported removed.
                getAdapter2().notifyItemRemoved(getAdapter2().getItemCount());
            }

            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        showRetryStrip(false, null);
        refreshList();
    }

    protected void showInvalidParameters() {
        Toaster.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The adapter set in initViews, fetched again from the recycler view on every call.
     */
    protected ContentItemAdapter getAdapter2() {
        return (ContentItemAdapter) getRecyclerView().getAdapter();
    }

    @Override
    public void onBackPressed() {
        // An open search bar takes back presses first; the activity only closes when the search
        // helper does not handle it.
        if (searchHelper != null && searchHelper.canHandleBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(searchButton))
            startSearch(v);
    }

    /**
     * The deep link and theme are handled before super.onCreate. The views are built after it, and
     * the page tracker after the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        session = new ActivityThemeHelper(this);
        connectivityReceiver = new ConnectivityWatcher(this);
        handleDeepLink();
        initSession();
        super.onCreate(savedInstanceState);
        initViews();
        pageTracker = new PlayerDecorator(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running page request so its callbacks do not run after the activity is gone.
        if (loadTask != null)
            loadTask.cancel(true);

        searchHelper = null;
        pageTracker = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // These unregisters pair with the registers in onResume.
        connectivityReceiver.unregister(this);
        pageTracker.unregisterReceivers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectivityReceiver.register(this);
        pageTracker.registerReceivers();
        // Each resume either loads the first page when the list is empty or redraws the rows
        // already held.
        refreshList();
    }

    /**
     * An empty adapter starts loading; otherwise only the bound rows are refreshed and no request
     * is made.
     */
    public void refreshList() {
        if (getAdapter2().isEmpty())
            loadNextPageIfIdle();
        else
            getAdapter2().notifyDataSetChanged();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    public void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        session.bindHeaderButtons();
    }

    protected void initSearchFragment() {
        TitleSearchFragment searchFragment =
                TitleSearchFragment.newInstance(R.layout.title_search_fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.linTitleSearchFragmentPlaceholder, searchFragment);
        ft.commit();
        // The controller wraps the fragment just committed; startSearch and onBackPressed go
        // through it.
        searchHelper = new SearchBarController(searchFragment);
    }

    public void startSearch(View view) {
        searchHelper.showSearch(session.getTheme());
    }

    /**
     * Builds the layout, reads the intent parameters with preference or fixed fallbacks, then
     * enables controls from the filter mask. The bar starts collapsed, with coordinator scrolling
     * off.
     */
    protected void initViews() {
        setContentView(R.layout.app_list_activity);

        initSearchFragment();


        coordinatorLayout = (DisableAbleCoordinatorLayout) findViewById(R.id.coordinator);

        appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBar.addOnOffsetChangedListener(offsetListener);
        titleBackground = (RelativeLayout) findViewById(R.id.contentTitlebg);
        titleView = (TextView) findViewById(R.id.textTitle);
        ((TextView) findViewById(R.id.notification)).setText(getString(R.string.change_your_filters));

        // An absent mask is 0, which is a multiple of 2, 3, 5 and 7, so every control is on.
        filterMask = getIntent().getIntExtra("PARAM_FILTER_MASK", 0);

        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);

        if (ContentTypeFlags.hasFlag(session.getTheme(), 128)) {
            searchButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
        }

        AutofitGridRecyclerView recyclerView = getRecyclerView();

        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setHasFixedSize(true);

        // The adapter starts empty and is only filled by LoadListTask through addListItems.
        recyclerView.setAdapter(new ContentItemAdapter(this, this, session.getTheme(), new ArrayList<SonItem>(), this));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        recyclerView.setNonTouchAppBarExpander(this);

        catId = getIntent().getLongExtra("PARAM_CAT_ID", 0);
        if (getIntent().hasExtra("PARAM_CAT_TITLE"))
            catTitle = getIntent().getStringExtra("PARAM_CAT_TITLE");
        else
            catTitle = "";
        sortOrder = getIntent().getStringExtra("PARAM_SORT");
        boundary = getIntent().getStringExtra("PARAM_BOUNDRY");
        paymentFilter = getIntent().getStringExtra("PARAM_PAYMENT");
        nationalityFilter = getIntent().getStringExtra("PARAM_NATINALITY");
        videoParam = getIntent().getStringExtra("PARAM_PVIDEO");

        // A missing video parameter becomes an empty string and a missing boundary becomes "w";
        // sort and filters fall back to preferences scoped by theme.
        if (videoParam == null)
            videoParam = "";

        if (boundary == null)
            boundary = "w";

        if (sortOrder == null)
            sortOrder = PreferenceStore.getScopedStringPref(this, "PREFS_SORT_", session.getTheme());

        if (paymentFilter == null)
            paymentFilter = PreferenceStore.getScopedStringPref(this, "PREFS_PAYMENT", session.getTheme());

        if (nationalityFilter == null)
            nationalityFilter = PreferenceStore.getScopedStringPref(this, "PREFS_NATIONAILTY_", session.getTheme());

        // the filter mask enables each control by divisibility
        countryFilterEnabled = filterMask % 3 == 0;
        // Example: mask 6 enables the country and payment filters but not sort (6 % 5 is 1), and
        // payment stays off whenever the payment value is "i".
        paymentFilterEnabled = (filterMask % 2 == 0) & (!paymentFilter.equals("i"));
        // The same flag decides whether the sort button is shown and whether the sort order is
        // saved in reloadList.
        saveSortPref = (filterMask % 5 == 0);

        setupButtons(countryFilterEnabled, paymentFilterEnabled, saveSortPref);
        updateFilterLabels();

        titleView.setText(catTitle);

        showBackButton();
        updateAppBarScroll(false);
    }

    /**
     * For an incoming URI the theme extra first defaults to "APP", then becomes the upper-cased
     * second path segment if ViewUtils accepts it. Otherwise a toast is shown and the activity
     * finishes.
     */
    protected void handleDeepLink() {
        Uri uri = ViewUtils.normalizeUri(getIntent().getData());

        if (uri != null) {
            getIntent().putExtra("PARAM_THEME", "APP");
            if (ViewUtils.isValidTheme(uri.getPathSegments().get(1).toUpperCase()))
                getIntent().putExtra("PARAM_THEME", uri.getPathSegments().get(1).toUpperCase());
            else
                showInvalidParameters();
        }
    }

    /**
     * Any earlier request is cancelled before a new LoadListTask starts, so only the latest
     * request delivers results.
     */
    public void startLoad() {
        showRetryStrip(false, null);
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadListTask();
        loadTask.execute();

    }

    /**
     * The only entry point that sets loading, which keeps page requests from overlapping.
     */
    protected void loadNextPageIfIdle() {
        if (!loading && !endReached) {
            loading = true;
            startLoad();
        }
    }

    /**
     * Saves only the enabled choices under their theme-scoped keys and drops the loading row and
     * any running request. It then empties the adapter and resets both flags, so refreshList
     * starts again from the first page.
     */
    public void reloadList() {
        findViewById(R.id.notification_relative).setVisibility(View.GONE);
        if (saveSortPref)
            PreferenceStore.putScopedStringPref(ListActivity.this, "PREFS_SORT_", session.getTheme(), sortOrder);
        if (countryFilterEnabled)
            PreferenceStore.putScopedStringPref(ListActivity.this, "PREFS_NATIONAILTY_", session.getTheme(), nationalityFilter);
        if (paymentFilterEnabled)
            PreferenceStore.putScopedStringPref(ListActivity.this, "PREFS_PAYMENT", session.getTheme(), paymentFilter);

        updateFilterLabels();
        setLoadingIndicator(false);
        if (loadTask != null)
            loadTask.cancel(true);

        getAdapter2().clear();
        endReached = false;
        loading = false;

        refreshList();
    }

    public void initSession() {
        session.applyTheme();
    }

    /**
     * Runs one page request; every callback returns early once the activity is finishing.
     */
    private class LoadListTask extends ResultTask<Void, Void, SonList> {

        @Override
        protected SonList doInBackground(Void... params) {
            // Page size and page number come from the adapter, which onSuccess moves forward with
            // nextPage.
            return JHubServiceClient.parsePublicKey().listItems(catId, session.getTheme(), sortOrder, videoParam, paymentFilter, boundary,
                    nationalityFilter, getAdapter2().getPageSize(), getAdapter2().getPage());
        }

        @Override
        protected void showWarnings(List<String> msgs) {

        }

        @Override
        protected void onFailure(SonList result) {
            if (ListActivity.this.isFinishing())
                return;

            // Clears the loading flag so the retry strip's refresh can start a new request.
            loading = false;
            setLoadingIndicator(false);

            showRetry(result);
        }

        @Override
        protected void onSuccess(SonList result) {
            if (ListActivity.this.isFinishing())
                return;

            setLoadingIndicator(false);
            // The page moves on before the items are appended, so the next request asks for the
            // following page.
            getAdapter2().nextPage();
            // A short page ends paging: page size 20 with 12 items returned sets endReached.
            if (result.getItems().size() < getAdapter2().getPageSize())
                endReached = true;

            addListItems(result);

            if (result.getCampaignList() != null && result.getCampaignList().getCampaigns() != null) {
                showCampaignAt(result.getCampaignList().getCampaigns(), 0);
            }


            // The empty-list notice appears only when the first page returns nothing; reloadList
            // hides it again.
            if(getAdapter2().getItemCount() == 0) { // Show box when list is empty
                final View view = findViewById(R.id.notification_relative);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            setListTitle(result.getListName());
        }

        @Override
        protected void onPreExecute() {
            // Adds the loading row, or shows the full-screen progress view when the list is still
            // empty.
            setLoadingIndicator(true);
        }
    }
}
