/*
 * Loads a named screen from the service in the background and shows its rows as tabbed pages of a
 * ViewPager. onCreate applies the theme, sets the layout and toolbar, then calls loadScreen, whose
 * ScreenLoadTask fetches the screen named by getScreenId and hands a success to setScreen.
 * setScreen rebuilds the shared screen field from the result's rows and calls setupPager, and
 * RowPagerAdapter maps pages to those rows in reverse order. onResume registers a download-change
 * receiver and a ConnectivityWatcher whose refresh callback reloads the screen or the current
 * page; onPause unregisters them. Subclasses supply the screen id and the default and screen rows.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.AccountListFragment;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.ItemListFragment;
import net.melsafen.jhub.jstore.fragment.ShopFragment;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.DisableAbleCoordinatorLayout;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.jhub.views.XViewPager;
import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;

/*
 * Sliding activity for vitrins
 */
@ScreenName("Vitrin")
public abstract class VitrinActivity extends PagedActivity implements View.OnClickListener, ReconnectListener {

    /**
     * Created first in onCreate; its getTheme value is passed to ShopFragment pages and to the
     * search bar.
     */
    protected ActivityThemeHelper themeHelper;
    /**
     * Set by addTitleSearchFragment during setupToolbar and cleared in onDestroy; onBackPressed
     * and startSearch use it.
     */
    private SearchBarController searchHelper;
    private ConnectivityWatcher connectivityWatcher;

    protected PlayerDecorator screenHelper;

    /**
     * Rows the pager adapter reads; setScreen replaces the object rather than editing it, and
     * loadScreen fetches only while its row list is null or empty.
     */
    protected SonComplexScreen screen = new SonComplexScreen();
    /**
     * Registered in onResume for download-change broadcasts and unregistered in onPause; each
     * broadcast calls BaseFragment.showAll on this activity's fragments.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BaseFragment.showAll(getSupportFragmentManager());
        }
    };

    public VitrinActivity() {
        LoggerFactory.getInstance().getLogger("VitrinSlidingActivity");
    }

    /**
     * Back is consumed when the fragment at the current page reports isRefreshable; with no
     * adapter or no fragment at that position it is not.
     */
    private boolean currentFragmentHandlesBack() {
        if (getPager().getAdapter() != null) {
            BaseFragment fragment = BaseFragment.findByPosition(
                    getSupportFragmentManager(), getPager().getCurrentItem());
            if (fragment != null) {
                return fragment.isRefreshable();
            }
        }
        return false;
    }

    /**
     * The commit is asynchronous, so the SearchBarController may wrap the fragment before it is
     * attached.
     */
    private void addTitleSearchFragment() {
        TitleSearchFragment titleSearchFragment = TitleSearchFragment.newInstance(R.layout.title_search_fragment);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        t.replace(R.id.linTitleSearchFragmentPlaceholder, titleSearchFragment);
        t.commit();
        searchHelper = new SearchBarController(titleSearchFragment);
    }


    /*
     * We set the screen using its rows.
     */
    private synchronized void setScreen(SonComplexScreen resultScreen) {

        // The method lock and the lock on the current screen object are both held while the field
        // is swapped for a fresh, empty screen and the pager is rebuilt.
        synchronized (screen) {
            screen = new SonComplexScreen();
            screen.setRows(new ArrayList<SonComplexRow>());

            // A null result or null rows leave the new screen empty; setupPager still runs and
            // hides the pager because its count is zero.
            if (resultScreen != null && resultScreen.getRows() != null) {

                // A null type gets one default row, VITRIN one row built from the whole result,
                // TABS a filtered copy, and any other type no rows. Example: TABS with vitrin, ads
                // and category rows yields two pages.
                if (resultScreen.getType() == null) {
                    SonComplexRow row = createDefaultRow();
                    if (row != null)
                        screen.getRows().add(row);
                } else {
                    if ("VITRIN".equals(resultScreen.getType())) {
                        SonComplexRow row = createScreenRow(resultScreen);
                        if (row != null)
                            screen.getRows().add(row);
                    } else if ("TABS".equals(resultScreen.getType())) {
                        for (SonComplexRow row : resultScreen.getRows()) {
                            if (row.getVitrinRow() != null) {
                                screen.getRows().add(row);
                            } else if (row.getCategoryRow() != null) {
                                screen.getRows().add(row);
                            } else if (row.getAccountRow() != null) {
                                screen.getRows().add(row);
                            } else if (row.getAdsRow() != null) {
                                //skip
                            } else if (row.getAdsRowRow() != null) {
                            }
                        }
                    }
                }

            }
            setupPager();
        }

    }

    public abstract SonComplexRow createDefaultRow();

    public abstract SonComplexRow createScreenRow(SonComplexScreen resultScreen);

    /**
     * Without URI data the intent is untouched; otherwise PARAM_THEME starts as GLOBAL and becomes
     * the upper-cased second path segment if isValidTheme accepts it. The URI needs at least two
     * path segments, or get(1) throws IndexOutOfBoundsException.
     */
    public void applyThemeFromIntent() {
        Uri data = ViewUtils.normalizeUri(getIntent().getData());
        if (data != null) {
            getIntent().putExtra("PARAM_THEME", "GLOBAL");
            if (ViewUtils.isValidTheme(data.getPathSegments().get(1).toUpperCase())) {
                getIntent().putExtra("PARAM_THEME", data.getPathSegments().get(1).toUpperCase());
            } else {
                showInvalidParameters();
            }
        }
    }

    /**
     * Shows the invalid-parameters message and finishes, so an unsupported theme in the link
     * closes the screen.
     */
    protected void showInvalidParameters() {
        Toaster.makeText(this, getString(R.string.invalid_parameters), 0).show();
        finish();
    }


    public abstract String getScreenId();

    private class ScreenLoadTask extends ResultTask<Void, Void, SonComplexScreen> {

        @Override
        protected SonComplexScreen doInBackground(Void... params) {
            JHubApi serviceClient = JHubServiceClient.parsePublicKey();
            SonComplexScreen result = serviceClient
                    .getComplexScreenByName(getScreenId());
            return result;
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonComplexScreen result) {

            if (isFinishing()) {
                return;
            }

            showProgress(false);

            showError(result);

            // Error code 98 calls the onSessionInvalid hook, which does nothing unless a subclass
            // overrides it.
            if (result.getErrorCode().equals(98)) {
                onSessionInvalid();
            }
        }

        @Override
        protected void onSuccess(SonComplexScreen result) {
            if (isFinishing()) {
                return;
            }

            showProgress(false);
            setScreen(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

    }

    /**
     * Each call re-sets the strip's click listener, so tapping the strip retries through
     * loadScreen.
     */
    public void showError(SonSuccess result) {
        setRetryStripVisible(true, result);
        findViewById(R.id.linRetryStrip).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadScreen();
                    }
                });

    }

    public void setRetryStripVisible(boolean b, SonSuccess result) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), b, result);
    }

    public void showProgress(boolean b) {
        findViewById(R.id.progressOnscreen_circle).setVisibility(
                (b ? View.VISIBLE : View.GONE));
    }

    protected void updateFragmentSelection(int position) {
        BaseFragment.reloadAt(getSupportFragmentManager(), position);
    }

    /**
     * Example: with 3 pages the tabs show, the coordinator may scroll and there is no bottom
     * padding; with 1 page the tabs hide, scrolling is off and 50 dp padding is added.
     */
    protected void setPagerVisible(boolean b) {
        if (b) {

            findViewById(R.id.linSlidingContainer).setVisibility(
                    (getPager().getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE));
            ((DisableAbleCoordinatorLayout) findViewById(R.id.coordinator))
                    .setAllowForScroll(getPager().getAdapter().getCount() > 1);

            getPager().setPadding(0, 0, 0,
                    getPager().getAdapter().getCount() > 1 ? 0 : ViewUtils.dpToPx(50));
            getPager().setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linSlidingContainer).setVisibility(View.GONE);
            ((DisableAbleCoordinatorLayout) findViewById(R.id.coordinator))
                    .setAllowForScroll(false);

            getPager().setVisibility(View.GONE);
        }
    }

    private class RowPagerAdapter extends FragmentStatePagerAdapter {

        RowPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return screen.getRows().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: with 3 rows, page 0 shows row 2 and page 2 shows row 0.
            int currPosition = screen.getRows().size() - position - 1;
            SonComplexRow row = screen.getRows().get(currPosition);

            if (row.getVitrinRow() != null) {
                return row.getVitrinRow().getTitle();
            }

            if (row.getCategoryRow() != null) {
                return row.getCategoryRow().getTitle();
            }

            if (row.getAccountRow() != null) {
                return row.getAccountRow().getTitle();
            }

            return "none";

        }

        @Override
        public Fragment getItem(int position) {
            // Fragments receive the page position, not the row index; vitrin is checked first,
            // then account, then category, and a row of none of these yields null.
            int currPosition = screen.getRows().size() - position - 1;

            SonComplexRow row = screen.getRows().get(currPosition);
            if (row.getVitrinRow() != null) {
                return ShopFragment.newInstanceAtPage(
                        position,
                        row.getVitrinRow().getIdent(),
                        row.getVitrinRow().getSonComplexScreen(),
                        themeHelper.getTheme()
                );
            } else if (row.getAccountRow() != null) {
                return AccountListFragment.newInstance(position,
                        row.getAccountRow().getTitle(), row.getAccountRow()
                                .getSort());
            } else if (row.getCategoryRow() != null) {
                return ItemListFragment.newInstance(position, row
                        .getCategoryRow().getType(), row.getCategoryRow()
                        .getTitle(), row.getCategoryRow().getCatId(), row
                        .getCategoryRow().getPvideo(), row.getCategoryRow()
                        .getFilterMask(), row.getCategoryRow().getSort(), row
                        .getCategoryRow().getFilterPayment(), row
                        .getCategoryRow().getFilterNationality(), row
                        .getCategoryRow().getBoundary());

            }

            return null;
        }
    }

    /**
     * On a down press the current page's fragment is looked up before the event goes on to normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        ViewPager pager = getPager();
        if (pager.getAdapter() != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BaseFragment fragment = BaseFragment
                        .findByPosition(getSupportFragmentManager(),
                                pager.getCurrentItem());
                if (fragment != null) {
                    fragment.isKeepAlive();
                }

            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called by the ConnectivityWatcher on reconnect: with no adapter the screen is loaded again,
     * otherwise only the current page is reloaded.
     */
    @Override
    public void refresh() {
        ViewPager pager = getPager();
        if (pager.getAdapter() == null) {
            loadScreen();
        } else {
            updateFragmentSelection(pager
                    .getCurrentItem());
        }

    }


    /**
     * loadScreen cancels this task before starting another.
     */
    private ScreenLoadTask task;

    /**
     * When rows are already present only the retry strip is hidden; otherwise the pager loses its
     * adapter and is hidden, and a new ScreenLoadTask starts.
     */
    protected void loadScreen() {

        setRetryStripVisible(false, null);
        // if we don't have screen anymore
        if (screen.getRows() == null || screen.getRows().size() == 0) {
            getPager().setAdapter(null);
            setPagerVisible(false);
            if (task != null) {
                task.cancel(true);
            }
            task = new ScreenLoadTask();
            task.execute();

        }

    }

    /**
     * The view with id viewpager must be an XViewPager, or the cast throws ClassCastException.
     */
    @Override
    protected XViewPager getPager() {
        return ((XViewPager) findViewById(R.id.viewpager));
    }

    public PagerAdapter createPagerAdapter() {
        return new RowPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Each call installs a new adapter over the current rows. Example: 3 rows select page 2 (row
     * 0) and an offscreen limit of 3 keeps every page alive; with 1 row the pager stays at page 0.
     */
    public void setupPager() {
        XViewPager pager = getPager();
        pager.setAdapter(createPagerAdapter());
        int count = pager.getAdapter().getCount();
        if (count > 1)
            selectLastPage();
        pager.setOffscreenPageLimit(createPagerAdapter().getCount());
        pager.addOnPageChangeListener(pageListener);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateFragmentSelection(position);
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });

        getTabLayout().setupWithViewPager(pager);

        ViewUtils.styleTabs(getTabLayout());
        setPagerVisible(pager.getAdapter().getCount() > 0);

        // Swiping between pages is enabled only when Constants.TWO holds 1.
        pager.setEnabledSweeping(Constants.TWO.longValue() == 1l);

    }

    protected TabLayout getTabLayout() {
        return (TabLayout) findViewById(R.id.sliding_tabs);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSearch)
            startSearch(v);
    }


    public void startSearch(View v) {
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBar.setExpanded(true);

        searchHelper.showSearch(themeHelper.getTheme());

    }

    /**
     * The theme is read from the intent and applied before super.onCreate and setContentView; the
     * layout must exist before PlayerDecorator, setupToolbar and loadScreen use its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        themeHelper = new ActivityThemeHelper(this);
        connectivityWatcher = new ConnectivityWatcher(this);

        applyThemeFromIntent();
        initHelpers();
        super.onCreate(savedInstanceState);

        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(R.layout.intro_shop_activity);

        screenHelper = new PlayerDecorator(this);

        setupToolbar();

        loadScreen();
    }


    /**
     * Asks for a position equal to the page count; ViewPager clamps it to the last page, count
     * minus one.
     */
    public void selectLastPage() {
        getPager().setCurrentItem(getPager().getAdapter().getCount());
    }

    public void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        themeHelper.bindHeaderButtons();
    }

    public void setupToolbar() {
        addTitleSearchFragment();

        View searchBtn = findViewById(R.id.btnSearch);
        searchBtn.setOnClickListener(this);
        // The search button shows only when ContentTypeFlags.hasFlag reports flag 64 set on the
        // theme.
        searchBtn.setVisibility(ContentTypeFlags.hasFlag(themeHelper.getTheme(), 64) ? View.VISIBLE : View.GONE);

        showBackButton();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchHelper = null;
        screenHelper = null;
    }


    /**
     * Back goes first to the search bar, then to the current page's fragment, and only if neither
     * consumes it to PagedActivity, which may start the home intent.
     */
    @Override
    public void onBackPressed() {

        if (searchHelper.canHandleBack()) {
            return;
        }

        if (currentFragmentHandlesBack()) {
            return;
        }

        super.onBackPressed();

    }

    /**
     * Later getIntent calls see the new intent, but the theme is not re-applied; with a built
     * pager the last page is selected again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (getPager().getAdapter() != null) {
            selectLastPage();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.unregisterReceiverSafely(this, receiver);
        connectivityWatcher.unregister(this);
        screenHelper.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only broadcasts from senders holding the app's receiver permission are delivered.
        registerReceiver(receiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(), null);
        connectivityWatcher.register(this);
        screenHelper.registerReceivers();

        if (screen != null)
            updateFragmentSelection(getPager().getCurrentItem());

    }

    /**
     * Hook for subclasses, called when a screen load fails with error code 98.
     */
    public void onSessionInvalid() {
    }

    /**
     * Runs in onCreate after applyThemeFromIntent and before super.onCreate, so PARAM_THEME is
     * already set when the theme is applied.
     */
    public void initHelpers() {
        themeHelper.applyTheme();
    }
}
