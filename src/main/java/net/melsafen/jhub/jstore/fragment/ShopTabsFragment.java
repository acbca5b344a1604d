/*
 * Builds a tabbed pager for one theme type. It fetches a complex screen named after the theme and
 * turns it into a list of rows, one page per row, with a local-content tab and/or a categories tab
 * in front. loadScreen starts ScreenLoadTask only while no rows are held. The result goes through
 * applyScreen, which rebuilds screen and calls setupPager to install a TabsPagerAdapter, pick the
 * start page and style the tabs. Page selections and reloads go through notifyPageSelected, which
 * addresses child pages by ids that computePageId derives from this fragment's position.
 */
package net.melsafen.jhub.jstore.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.DisableAbleCoordinatorLayout;
import net.melsafen.jhub.views.XViewPager;

public class ShopTabsFragment extends BaseFragment {

    /**
     * Holds the rows the pager shows. It starts with no rows, and applyScreen replaces the whole
     * object instead of editing it.
     */
    protected SonComplexScreen screen = new SonComplexScreen();

    /**
     * Random id given to the inflated pager in onCreateView; getPager() finds the pager by this
     * id, so it works only after the view exists.
     */
    private int pagerId;

    /**
     * Stays false until the first adapter is set; onAttachFragment(Fragment) ignores attaching children until
     * then.
     */
    private boolean pagesReady = false;

    /**
     * The scope is the theme type from the arguments, for example "GAME" for GameVitrinFragment.
     */
    @Override
    public String getScope() {
        return getThemeType();
    }

    private class TabsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        TabsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // at least one page
            int size = screen.getRows().size();
            // Row pages follow one or two front tabs, two when hasCategoryTab holds. With 3 rows
            // and a category tab that makes 5 pages; with no rows it is 1.
            return size > 0 ? size + (hasCategoryTab() ? 2 : 1) : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A single page together with a category tab only happens with no rows, and that page
            // is the local one.
            if (getCount() == 1 && hasCategoryTab()) {
                return ShopTabsFragment.this.getString(ViewUtils.localTabTitle(getThemeType()));
            }
            if (position == 0) {
                if (hasCategoryTab()) {
                    return ShopTabsFragment.this.getString(ViewUtils.localTabTitle(getThemeType()));
                } else {
                    return ShopTabsFragment.this.getString(ViewUtils.categoryTabTitle(getThemeType()));
                }
            } else if (position == 1 && hasCategoryTab()) {
                return ShopTabsFragment.this.getString(ViewUtils.categoryTabTitle(getThemeType()));
            } else {
                // Row pages run in reverse: pos counts from the first row page, and the row index
                // counts back from the end. With 3 rows and two front tabs, position 2 shows row 2
                // and position 4 shows row 0. A row with no vitrin, category or account part is
                // titled "none".
                int pos = position - (hasCategoryTab() ? 2 : 1);
                SonComplexRow sonComplexRow = screen.getRows().get(screen.getRows().size() - pos - 1);
                return sonComplexRow.getVitrinRow() != null
                    ? sonComplexRow.getVitrinRow().getTitle()
                    : (sonComplexRow.getCategoryRow() != null ? sonComplexRow.getCategoryRow().getTitle()
                            : (sonComplexRow.getAccountRow() != null ? sonComplexRow.getAccountRow().getTitle() : "none"));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // With no rows and a category tab, the only page is the local list; without a category
            // tab, the only page (position 0) is CategoriesFragment.
            if (getCount() == 1 && hasCategoryTab()) {

                return createPageFragment(computePageId(position));

            } else if (position == 0) {

                if (hasCategoryTab()) {
                    return createPageFragment(computePageId(position));
                } else {
                    return CategoriesFragment.newInstance(getPosition(), computePageId(position), getThemeType());
                }

            } else if (position == 1 && hasCategoryTab()) {

                return CategoriesFragment.newInstance(getPosition(), computePageId(position), getThemeType());

            } else {

                // Uses the same reversed mapping as getPageTitle, so each title matches its page.
                int pos = position - (hasCategoryTab() ? 2 : 1);
                SonComplexRow sonComplexRow = screen.getRows().get(screen.getRows().size() - pos - 1);

                // vitrin row
                if (sonComplexRow.getVitrinRow() != null) {
                    SonVitrinRow vitrinRow = sonComplexRow.getVitrinRow();

                    return ShopFragment.newInstance(getPosition(), computePageId(position), vitrinRow.getIdent(),
                        vitrinRow.getSonComplexScreen(), getThemeType());
                }

                // account row
                if (sonComplexRow.getAccountRow() != null) {
                    return AccountListFragment.newInstance(getPosition(), computePageId(position),
                        sonComplexRow.getAccountRow().getTitle(), sonComplexRow.getAccountRow().getSort());
                }

                // category row
                if (sonComplexRow.getCategoryRow() != null) {
                    return ItemListFragment.newInstance(getPosition(), computePageId(position),
                        sonComplexRow.getCategoryRow().getType(), sonComplexRow.getCategoryRow().getTitle(),
                        sonComplexRow.getCategoryRow().getCatId(), sonComplexRow.getCategoryRow().getPvideo(),
                        sonComplexRow.getCategoryRow().getFilterMask(), sonComplexRow.getCategoryRow().getSort(),
                        sonComplexRow.getCategoryRow().getFilterPayment(), sonComplexRow.getCategoryRow().getFilterNationality(),
                        sonComplexRow.getCategoryRow().getBoundary());
                }

            }
            // Reached only when the row has none of the three parts.
            return null;
        }

    }

    private TabLayout getTabLayout() {
        return (TabLayout) getView().findViewById(R.id.sliding_tabs);
    }

    private String getThemeType() {
        return getArguments().getString("themeType");
    }

    private void selectLastPage() {
        // When rows exist, the last page shows row 0, because of the reversed mapping in
        // TabsPagerAdapter.
        getPager().setCurrentItem(getPager().getAdapter().getCount() - 1);
    }

    private boolean hasCategoryTab() {
        // Book types, MOVIE, MUSIC and ABOOK get the extra local tab; other themes, such as GAME,
        // put the categories tab first.
        return ContentCatalog.isBookType(getThemeType()) || getThemeType().equals("MOVIE") || getThemeType().equals("MUSIC")
                || getThemeType().equals("ABOOK");
    }

    /**
     * Always starts from a fresh empty row list, so a null screen, or one with no rows or no type,
     * leaves no rows and the single fallback page. A VITRIN screen becomes one wrapped row. A TABS
     * screen keeps its vitrin, category and account rows in their order and drops ads rows and any
     * other rows. Any other type gives no rows.
     */
    private synchronized void applyScreen(SonComplexScreen screen) {
        synchronized (this.screen) {
            this.screen = new SonComplexScreen();
            this.screen.setRows(new ArrayList<SonComplexRow>());
            if (screen != null && screen.getRows() != null && screen.getType() != null) {
                if ("VITRIN".equals(screen.getType())) {
                    SonComplexRow vitrinRow = buildVitrinRow(screen);
                    if (vitrinRow != null) {
                        this.screen.getRows().add(vitrinRow);
                    }
                } else if ("TABS".equals(screen.getType())) {
                    for (SonComplexRow complexRow : screen.getRows()) {
                        if (complexRow.getVitrinRow() != null) {
                            this.screen.getRows().add(complexRow);
                        } else if (complexRow.getCategoryRow() != null) {
                            this.screen.getRows().add(complexRow);
                        } else if (complexRow.getAccountRow() != null) {
                            this.screen.getRows().add(complexRow);
                        } else if (complexRow.getAdsRow() != null) {

                        } else if (complexRow.getAdsRowRow() != null) {

                        }
                    }
                }
            }
            // Runs on every call, including for an empty result, so the pager always gets a new
            // adapter.
            setupPager();
        }
    }

    @Override
    public void reload() {

        // Does nothing while the fragment is not active.
        if (isActive()) {
            loadScreen();
        }
    }

    private ScreenLoadTask loadTask;

    private void loadScreen() {

        showRetry(false, null);

        // Fetches only while no rows are held, clearing the adapter and hiding the tabs during the
        // request. Once a screen is loaded, a reload only re-notifies the current page so that its
        // child refreshes.
        if (screen.getRows() == null || screen.getRows().size() == 0) {
            getPager().setAdapter(null);
            setTabsVisible(false);

            // Cancels any earlier task, so only one ScreenLoadTask at a time can apply a screen.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new ScreenLoadTask();
            loadTask.execute();

        } else {
            notifyPageSelected(getPager().getCurrentItem());
        }

    }

    /**
     * Shows the strip with the failure reason and makes a tap on it call loadScreen, which fetches
     * again while no rows are held.
     */
    private void showRetry(SonSuccess reason) {
        showRetry(true, reason);
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadScreen();
            }
        });
    }

    private class ScreenLoadTask extends ResultTask<Void, Void, SonComplexScreen> {

        @Override
        protected SonComplexScreen doInBackground(Void... params) {
            // Requests the screen named by getScreenIdent, for example "tabsgame" for theme GAME.
            return JHubServiceClient.parsePublicKey().getComplexScreenByName(getScreenIdent());
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonComplexScreen result) {
            // Results that arrive after the fragment became inactive are dropped.
            if (!isActive()) {
                return;
            }
            setProgressVisible(false);

            // Only error code 98 leads to further action. Movie, music, audio book, text book and
            // magazine themes treat it as an empty screen and show the fallback page through
            // applyScreen(null); other themes show the retry strip. Any other code only hides the
            // progress indicator.
            if (result.getErrorCode().equals(98)) {
                if (ContentCatalog.isMovieType(getThemeType())
                        || ContentCatalog.isMusicType(getThemeType())
                        || ContentCatalog.isAudioBookType(getThemeType())
                        || ContentCatalog.isTextBookType(getThemeType())
                        || ContentCatalog.isMagazineType(getThemeType())) {
                    applyScreen(null);
                } else {
                    showRetry(result);
                }
            }
        }

        @Override
        protected void onSuccess(SonComplexScreen result) {
            if (!isActive()) {
                return;
            }
            setProgressVisible(false);
            applyScreen(result);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    private String getScreenIdent() {
        // "MOVIE" gives "tabsmovie"; the same string is also the ident of the wrapped vitrin row.
        return "tabs" + getThemeType().toLowerCase();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.intro_shop_fragment, container, false);
        ViewPager pager = (ViewPager) inflated.findViewById(R.id.innerviewpager);
        Random r = new Random();
        pagerId = r.nextInt(Integer.MAX_VALUE);
        pager.setId(pagerId);

        return inflated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The screen loads here only when a parent set FRAGMENT_LOAD_ON_CREATION, as
        // onAttachFragment does for this class's own children; otherwise loading waits for
        // reload().
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            loadScreen();
        }

    }

    private void setupPager() {

        XViewPager pager = getPager();

        // Every page selection passes through notifyPageSelected, which reloads the child for that
        // page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pageNumber) {
                notifyPageSelected(pageNumber);
            }
        });
        // The adapter uses the activity's fragment manager, the same one that notifyPageSelected
        // and onAttachFragment use to find and track pages.
        pager.setAdapter(new TabsPagerAdapter(getActivity().getSupportFragmentManager()));

        // Set before a page is selected below, so the child for that page passes the check in
        // onAttachFragment(Fragment).
        pagesReady = true;

        // With a single page there is nothing to choose, and the pager stays on page 0.
        if (pager.getAdapter().getCount() > 1) {
            selectPageFromIntent();
        }

        // Keeps every page alive, so page fragments are not rebuilt when moving between tabs.
        pager.setOffscreenPageLimit(pager.getAdapter().getCount());

        getTabLayout().setupWithViewPager(pager);
        ViewUtils.styleTabs(getTabLayout());
        // The count is never below 1, so the visible branch is always taken; inside it, the tab
        // strip appears only when there is more than one page.
        setTabsVisible(pager.getAdapter().getCount() > 0);
        pager.setEnabledSweeping(false);
    }

    /**
     * Wraps the whole VITRIN screen as one row titled with the app name, so getItem shows it in a
     * single ShopFragment.
     */
    private SonComplexRow buildVitrinRow(SonComplexScreen screen) {
        SonComplexRow sonComplexRow = new SonComplexRow();
        SonVitrinRow sonVitrinRow = new SonVitrinRow();
        sonVitrinRow.setTitle(getString(R.string.app_name));
        sonVitrinRow.setIdent(getScreenIdent());
        sonVitrinRow.setSonComplexScreen(screen);

        sonComplexRow.setVitrinRow(sonVitrinRow);

        return sonComplexRow;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only the child whose position equals the page id of the current item is handled, so
        // pages attached because of the offscreen limit are neither tracked nor told to load.
        if (fragment instanceof BaseFragment && pagesReady && getPager() != null
                && (((BaseFragment) fragment).getPosition() == computePageId(getPager().getCurrentItem()))) {

            // OnceTrackedFragment children are tracked only while getActivity().getSupportFragmentManager().getFragments() is empty; others on
            // every attach.
            if (!(fragment instanceof OnceTrackedFragment) || getActivity().getSupportFragmentManager().getFragments().size() == 0)
                EventTracker.trackObject(fragment.getContext(), fragment);
            // Flags the child to load in its onViewCreated, as this class and
            // WikiesProfileFragment do when they find the flag.
            fragment.getArguments().putBoolean("FRAGMENT_LOAD_ON_CREATION", true);

        }
    }

    private void notifyPageSelected(int pageNumber) {

        // Removes and then reloads the child for the selected page, both with the same id; page 3
        // of a fragment at position 2 gives 33.
        BaseFragment.removeAt(getActivity().getSupportFragmentManager(), computePageId(pageNumber));
        BaseFragment.reloadAt(getActivity().getSupportFragmentManager(), computePageId(pageNumber));

    }

    private Uri getIntentUri() {
        String intentPath = getArguments().getString("intentPath");
        if (intentPath != null) {
            return Uri.parse(intentPath);
        } else {
            return null;
        }
    }

    protected XViewPager getPager() {
        return (XViewPager) getView().findViewById(pagerId);
    }

    @Override
    public void showRetry(boolean showHide, SonSuccess reason) {
        ViewUtils.showRetryStrip(getContext(), getView().findViewById(R.id.linRetryStrip), showHide, reason);
    }

    public void selectPageFromIntent() {
        Uri intentUri = getIntentUri();
        // The deep link is read from path segment 2. "category" opens the categories tab, "vitrin"
        // with a number in segment 3 opens a row page, and "local" opens the local tab when one
        // exists. Anything else falls through to the last page.
        if (intentUri != null && intentUri.getPathSegments().size() > 2) {
            String magicPath = intentUri.getPathSegments().get(2).toLowerCase();
            switch (magicPath) {
                case "category": {
                    getPager().setCurrentItem(hasCategoryTab() ? 1 : 0);
                    return;
                }
                case "vitrin": {
                    // vitrin pages are counted back from the last page
                    if (intentUri.getPathSegments().size() > 3 && ViewUtils.isNumeric(intentUri.getPathSegments().get(3))) {
                        // With 5 pages, n = 1 selects item 3. n must be between 1 and count − 1,
                        // so n = 5 falls back to selectLastPage.
                        int page = Integer.parseInt(intentUri.getPathSegments().get(3).toLowerCase());
                        if (page > 0 && page <= getPager().getAdapter().getCount() - 1) {
                            getPager().setCurrentItem(getPager().getAdapter().getCount() - 1 - page);
                            return;
                        }
                    }
                    break;
                }
                case "local": {
                    if (hasCategoryTab()) {
                        getPager().setCurrentItem(0);
                        return;
                    }
                    break;
                }
            }
        }
        selectLastPage();

    }

    // page ids of the children are derived from this fragment's position
    private int computePageId(int pageNumber) {
        // Each position owns ids from (position + 1) * 10 upward: position 2 with page 4 gives 34.
        return (getPosition() + 1) * 10 + pageNumber;
    }

    private void setProgressVisible(boolean b) {
        getView().findViewById(R.id.progressOnscreen_circle).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTabsVisible(boolean visible) {
        if (visible) {
            // The tab strip and coordinator scrolling are enabled only for more than one page; a
            // single page gets 50 dp of bottom padding instead.
            getView().findViewById(R.id.linSlidingContainer).setVisibility(getPager().getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
            ((DisableAbleCoordinatorLayout) getView().findViewById(R.id.coordinator)).setAllowForScroll(getPager().getAdapter().getCount() > 1);
            getPager().setPadding(0, 0, 0, getPager().getAdapter().getCount() > 1 ? 0 : ViewUtils.dpToPx(50));
            getPager().setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.linSlidingContainer).setVisibility(View.GONE);
            ((DisableAbleCoordinatorLayout) getView().findViewById(R.id.coordinator)).setAllowForScroll(false);
            getPager().setVisibility(View.GONE);
        }
    }

    private Fragment createPageFragment(int pageId) {
        // Book themes get a DownloadedBookListFragment, and music, audio book and movie themes get
        // a DownloadedMediaListFragment, both with the given page id and true; any other theme
        // gets null.
        if (ContentCatalog.isBookType(getThemeType())) {
            return DownloadedBookListFragment.newInstance(pageId, getThemeType(), true);
        }
        if (ContentCatalog.isMusicType(getThemeType()) || ContentCatalog.isAudioBookType(getThemeType()) || ContentCatalog.isMovieType(getThemeType())) {
            return DownloadedMediaListFragment.newInstance(pageId, getThemeType(), true);
        }
        return null;
    }

}
