/*
 * Builds a tabbed catalog screen for one content theme. The page order depends on
 * addTitleSearchFragment: for book, MOVIE, MUSIC and ABOOK themes, page 0 is a downloaded-items
 * list and page 1 is categories; otherwise page 0 is categories. The remaining pages map the
 * screen's rows in reverse, so the last page shows row 0. selectLastPage reads the intent URI to
 * pick the starting page and otherwise lands on the last page.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.jstore.fragment.AccountListFragment;
import net.melsafen.jhub.jstore.fragment.CategoriesFragment;
import net.melsafen.jhub.jstore.fragment.DownloadedBookListFragment;
import net.melsafen.jhub.jstore.fragment.DownloadedMediaListFragment;
import net.melsafen.jhub.jstore.fragment.ItemListFragment;
import net.melsafen.jhub.jstore.fragment.ShopFragment;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("Intro")
public class IntroActivity extends VitrinActivity {
    public IntroActivity() {
        LoggerFactory.getInstance().getLogger("IntroShopActivity");
    }

    /**
     * Selects the highest page index, which holds the first screen row when rows exist.
     */
    private void currentFragmentHandlesBack() {
        getPager().setCurrentItem(getPager().getAdapter().getCount() - 1);
    }

    /**
     * When true, one extra leading page is added, so every row page index shifts by 2 instead of
     * 1.
     */
    private boolean addTitleSearchFragment() {
        return ContentCatalog.isBookType(themeHelper.getTheme()) || themeHelper.getTheme().equals("MOVIE")
                || themeHelper.getTheme().equals("MUSIC")
                || themeHelper.getTheme().equals("ABOOK");
    }

    /**
     * Returns a downloaded-books list for book themes, a downloaded-media list for music,
     * audio-book and movie themes, and null for any other theme.
     */
    private Fragment createFragment(final int position) {
        if (ContentCatalog.isBookType(themeHelper.getTheme())) {
            return DownloadedBookListFragment.newInstance(position, themeHelper.getTheme(), true);
        } else if (ContentCatalog.isMusicType(themeHelper.getTheme()) ||
                ContentCatalog.isAudioBookType(themeHelper.getTheme()) ||
                ContentCatalog.isMovieType(themeHelper.getTheme())) {
            return DownloadedMediaListFragment.newInstance(position, themeHelper.getTheme(), true);
        }
        return null;
    }

    /**
     * Wraps the given screen in a vitrin row titled with the theme name and identified by
     * getScreenId.
     */
    @Override
    public SonComplexRow createScreenRow(SonComplexScreen value) {
        SonComplexRow item = new SonComplexRow();
        SonVitrinRow vitrinRow = new SonVitrinRow();
        vitrinRow.setTitle(themeHelper.getTheme());
        vitrinRow.setIdent(getScreenId());
        vitrinRow.setSonComplexScreen(value);
        item.setVitrinRow(vitrinRow);
        return item;
    }

    private class IntroPagerAdapter extends FragmentStatePagerAdapter {

        IntroPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * With no rows, only one page exists: the downloaded list when that page applies,
         * otherwise categories. Example: 3 rows with the downloaded-list page gives 3 + 2 = 5
         * pages, and 4 pages without it.
         */
        @Override
        public int getCount() {
            int count = screen.getRows().size();
            if (count > 0)
                return count + (addTitleSearchFragment() ? 2 : 1);
            else
                return 1;
        }

        /**
         * Titles come from theme attributes: getResourceId(0, 0) reads the string resource id that
         * the current theme assigns to my_lib or category_title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (getCount() == 1 && addTitleSearchFragment()) {
                int resId = getTheme().obtainStyledAttributes(R.style.my_lib, new int[]{R.attr.my_lib}).getResourceId(0, 0);

                return getString(resId);
            }

            if (position == 0) {
                if (addTitleSearchFragment()) {
                    int resId = getTheme().obtainStyledAttributes(R.style.my_lib, new int[]{R.attr.my_lib}).getResourceId(0, 0);
                    //noinspection UnnecessaryLocalVariable
                    String title = getString(resId);
                    return title;
                } else
                    return getString(getTheme().obtainStyledAttributes(R.style.category_title, new int[]{R.attr.category_title}).getResourceId(0, 0));
            }

            if (position == 1 && addTitleSearchFragment()) {
                return getString(getTheme().obtainStyledAttributes(R.style.category_title, new int[]{R.attr.category_title}).getResourceId(0, 0));
            }

            // Example: with 3 rows and the downloaded-list page, position 4 becomes 2 and maps to
            // rows[3 - 2 - 1] = rows[0], while position 2 maps to rows[2]. A row with none of the
            // three row kinds is titled "none".
            position -= addTitleSearchFragment() ? 2 : 1;

            // rows are shown in reverse order
            SonComplexRow son = screen.getRows().get(screen.getRows().size() - position - 1);
            if (son.getVitrinRow() != null) {
                return son.getVitrinRow().getTitle();
            } else if (son.getCategoryRow() != null) {
                return son.getCategoryRow().getTitle();
            } else if (son.getAccountRow() != null) {
                return son.getAccountRow().getTitle();
            } else
                return "none";
        }

        @Override
        public Fragment getItem(int position) {
            if (getCount() == 1 && addTitleSearchFragment()) {
                return createFragment(position);
            }

            if (position == 0) {
                if (addTitleSearchFragment())
                    return createFragment(position);
                else
                    return CategoriesFragment.newInstance(position, themeHelper.getTheme());
            }

            if (position == 1 && addTitleSearchFragment()) {
                return CategoriesFragment.newInstance(position, themeHelper.getTheme());
            }

            // Uses the same index mapping as getPageTitle; the created fragments receive the pager
            // position rather than the row index, and a row with none of the three kinds yields
            // null.
            int rowPosition = position - (addTitleSearchFragment() ? 2 : 1);

            SonComplexRow son = screen.getRows().get(screen.getRows().size() - rowPosition - 1);

            if (son.getVitrinRow() != null)
                return ShopFragment.newInstanceAtPage(position, son.getVitrinRow().getIdent(), son.getVitrinRow().getSonComplexScreen(), themeHelper.getTheme());
            else if (son.getAccountRow() != null) {
                return AccountListFragment.newInstance(position, son.getAccountRow().getTitle(), son.getAccountRow().getSort());
            } else if (son.getCategoryRow() != null) {
                return ItemListFragment.newInstance(position, son.getCategoryRow().getType(), son.getCategoryRow().getTitle(),
                        son.getCategoryRow().getCatId(), son.getCategoryRow().getPvideo(),
                        son.getCategoryRow().getFilterMask(), son.getCategoryRow().getSort(),
                        son.getCategoryRow().getFilterPayment(), son.getCategoryRow().getFilterNationality(), son.getCategoryRow().getBoundary());
            }
            return null;
        }
    }

    @Override
    public PagerAdapter createPagerAdapter() {
        return new IntroPagerAdapter(getSupportFragmentManager());
    }

    @Override
    public SonComplexRow createDefaultRow() {
        return null;
    }

    /**
     * Example: theme MOVIE gives "tabsmovie", which createScreenRow also uses as the vitrin row
     * ident.
     */
    @Override
    public String getScreenId() {
        return "tabs" + themeHelper.getTheme().toLowerCase();
    }

    /**
     * The third path segment picks the page: "category" opens the categories page, "local" opens
     * page 0 only when the downloaded list exists, and "vitrin" with a numeric fourth segment
     * opens a row page counted from the end. Anything else, including an out-of-range row id,
     * falls back to the last page.
     */
    @Override
    public void selectLastPage() {
        Uri data = ViewUtils.normalizeUri(getIntent().getData());
        if (data != null && data.getPathSegments().size() > 2) {
            switch (data.getPathSegments().get(2).toLowerCase()) {
                case "category":
                    getPager().setCurrentItem(addTitleSearchFragment() ? 1 : 0);
                    return;
                case "local":
                    if (addTitleSearchFragment()) {
                        getPager().setCurrentItem(0);
                        return;
                    }
                    break;
                case "vitrin":
                    if (data.getPathSegments().size() > 3 && ViewUtils.isNumeric(data.getPathSegments().get(3))) {
                        // Example: with 3 rows and 5 pages, rowId 1 opens page 3, which maps to
                        // rows[1]; the id must lie between 1 and count - 1, so 0 is rejected.
                        int rowId = Integer.parseInt(data.getPathSegments().get(3).toLowerCase());
                        if (rowId > 0 && rowId <= (getPager().getAdapter().getCount() - 1)) {
                            getPager().setCurrentItem(getPager().getAdapter().getCount() - 1 - rowId);
                            return;
                        }
                    }
                    break;
            }
        }
        currentFragmentHandlesBack();
    }

    /**
     * For a "local" link on a theme that has the downloaded-list page, shows the local-library
     * hint anchored to the title text view; other links show nothing.
     */
    @Override
    public void onSessionInvalid() {
        Uri data = ViewUtils.normalizeUri(getIntent().getData());
        if (data != null && data.getPathSegments().size() > 2 && data.getPathSegments().get(2).toLowerCase().equals("local")) {
            if (addTitleSearchFragment()) {
                String msg = ViewUtils.getLocalLibraryHint(this, themeHelper.getTheme(), true);
                ViewUtils.showHint(this, msg, findViewById(R.id.textTitle));
            }
        }
    }
}
