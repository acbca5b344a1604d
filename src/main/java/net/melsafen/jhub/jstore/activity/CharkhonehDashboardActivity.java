/*
 * Runs a seven-page store dashboard whose ViewPager is paired with a BottomNavigationView that
 * swaps between three menus: a book menu for pages 0 and 1, an application menu for pages 4 and 5,
 * and a dash menu for pages 2, 3 and 6. Tab taps, swipes, deep links and Back all end in
 * selectTab, whose navigation callback moves the pager and records the page in the tabStack
 * history. Before a page from another group is selected, the current menu group is removed and the
 * matching menu is inflated. setupViewPager wires the views every other method uses, and it ends
 * by applying the launch intent.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Stack;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.AppVitrinFragment;
import net.melsafen.jhub.jstore.fragment.AudioBookVitrinFragment;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.BookVitrinFragment;
import net.melsafen.jhub.jstore.fragment.DashboardFragment;
import net.melsafen.jhub.jstore.fragment.GameVitrinFragment;
import net.melsafen.jhub.jstore.fragment.MovieVitrinFragment;
import net.melsafen.jhub.jstore.fragment.MusicFragment;
import net.melsafen.jhub.jstore.fragment.PlusFragment;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.XViewPager;

@ScreenName("CharkhonehDashboard")
public class CharkhonehDashboardActivity extends DashboardActivity {

    /**
     * Assigned in setupViewPager; every menu method dereferences it, so none of them may run
     * before that.
     */
    private BottomNavigationView bottomNav;
    /**
     * Set by Back and history navigation so that the next onPageSelected skips
     * BaseFragment.removeAt; onPageSelected clears it again.
     */
    private boolean ignorePageChange = false;

    /**
     * History of visited pager positions with the newest on top; the listener removes a position
     * before pushing it, so no position is held twice.
     */
    private Stack<Integer> tabStack = new Stack<>();


    /**
     * Returning true marks the item as selected, and ids not handled here return false. For the
     * seven page items, the pager moves and the position goes to the top of the history: history
     * [6, 4] from bottom to top plus a tap on tab_six gives [4, 6].
     */
    private BottomNavigationView.OnNavigationItemSelectedListener tabSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.tab_zero:
                    viewPager.setCurrentItem(0);
                    removeTab (0);
                    pushTab(0);
                    return true;
                case R.id.tab_one:
                    viewPager.setCurrentItem(1);
                    removeTab (1);
                    pushTab(1);
                    return true;
                case R.id.tab_two:
                    viewPager.setCurrentItem(2);
                    removeTab (2);
                    pushTab(2);
                    return true;
                case R.id.tab_three:
                    viewPager.setCurrentItem(3);
                    removeTab (3);
                    pushTab(3);
                    return true;
                case R.id.tab_four:
                    viewPager.setCurrentItem(4);
                    removeTab (4);
                    pushTab(4);
                    return true;
                case R.id.tab_five:
                    viewPager.setCurrentItem(5);
                    removeTab (5);
                    pushTab(5);
                    return true;
                case R.id.tab_six:
                    viewPager.setCurrentItem(6);
                    removeTab (6);
                    pushTab(6);
                    return true;

                // Replaces the dash group with the book menu and opens page 1 through selectTab,
                // which comes back into this listener as tab_one.
                case R.id.tab_zero_b:
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    startCampaignCheck();
                    selectTab(1);
                    return true;

                // The same switch toward the application menu, opening page 5.
                case R.id.tab_four_a:
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    setupSearchFragment();
                    selectTab(5);
                    return true;

                // Drops the other two groups, rebuilds the dash menu and returns to the newest
                // dash page in the history.
                case R.id.tab_back:
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    updateUpdatesBadge();
                    checkVersionChange();
                    return true;
            }
            return false;
        }
    };

    /**
     * Inflates the application menu into the bottom bar; callers remove the group being left
     * first. Below Lollipop, the first three items get their icons set from drawables through
     * AppCompatResources.
     */
    private void setupSearchFragment() {
        bottomNav.inflateMenu(R.menu.menu_application_nav);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Menu menu = bottomNav.getMenu();
            int buttonIconTint = R.drawable.ic_dashboard_app_gray_dis;
            Drawable dashboardIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(0).setIcon(dashboardIcon);

            buttonIconTint = R.drawable.ic_dashboard_game_gray_dis;
            Drawable dashboardIcon1 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(1).setIcon(dashboardIcon1);

            buttonIconTint = R.drawable.ic_arrow_right_gray_48px;
            Drawable dashboardIcon2 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(2).setIcon(dashboardIcon2);
        }
    }

    /**
     * Book-menu counterpart of setupSearchFragment, with the same pre-Lollipop icon handling for
     * its first three items.
     */
    private void startCampaignCheck() {
        bottomNav.inflateMenu(R.menu.menu_book_nav);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Menu menu = bottomNav.getMenu();
            int buttonIconTint = R.drawable.ic_dashboard_book_gray_dis;
            Drawable dashboardIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(0).setIcon(dashboardIcon);

            buttonIconTint = R.drawable.ic_dashboard_audio_book_gray_dis;
            Drawable dashboardIcon1 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(1).setIcon(dashboardIcon1);

            buttonIconTint = R.drawable.ic_arrow_right_gray_48px;
            Drawable dashboardIcon2 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(2).setIcon(dashboardIcon2);
        }
    }

    /**
     * Rebuilds the dash menu; an existing dash group is removed before inflating, so repeated
     * calls leave one copy. Below Lollipop, the first five items get explicit icons.
     */
    private void updateUpdatesBadge() {
        // Built once: setupViewPager and handleIntent both build it, and a sixth item throws with the nav's updates held.
        bottomNav.getMenu().removeGroup(R.id.menu_dash);
        bottomNav.inflateMenu(R.menu.menu_dash_nav);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Menu menu = bottomNav.getMenu();
            int buttonIconTint = R.drawable.ic_dashboard_audio_book_gray_dis;
            Drawable dashboardIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(0).setIcon(dashboardIcon);

            buttonIconTint = R.drawable.ic_dashboard_music_gray_dis;
            Drawable dashboardIcon1 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(1).setIcon(dashboardIcon1);

            buttonIconTint = R.drawable.ic_dashboard_movie_gray_dis;
            Drawable dashboardIcon2 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(2).setIcon(dashboardIcon2);

            buttonIconTint = R.drawable.ic_dashboard_application_gray_dis;
            Drawable dashboardIcon3 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(3).setIcon(dashboardIcon3);

            buttonIconTint = R.drawable.ic_dashboard_plus_dis;
            Drawable dashboardIcon4 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), buttonIconTint);
            menu.getItem(4).setIcon(dashboardIcon4);
        }
    }

    /**
     * Reads the intent the activity currently holds through getIntent(), not the one passed to
     * onNewIntent. A path like /x/book/1 has three segments, so its upper-cased second segment
     * BOOK is compared with prefix and the whole URI string is returned; anything else yields
     * null.
     */
    private String findDeepLink(String prefix) {
        Uri uri = ViewUtils.normalizeUri(getIntent().getData());

        if (uri != null && uri.getPathSegments().size() > 2) {
            String segment = uri.getPathSegments().get(1).toUpperCase();
            if (prefix.equals(segment)) {
                return uri.toString();
            }
        }

        return null;
    }

    /**
     * Inverse of selectTab for the page items; any other id, including tab_six and the menu-switch
     * items, maps to 6.
     */
    private int tabIdToPosition(int id) {
        switch (id) {
            case R.id.tab_zero:
                return 0;
            case R.id.tab_one:
                return 1;
            case R.id.tab_two:
                return 2;
            case R.id.tab_three:
                return 3;
            case R.id.tab_four:
                return 4;
            case R.id.tab_five:
                return 5;
            default:
                return 6;
        }
    }

    /**
     * Passes the fragment manager and the newly selected position to BaseFragment.reloadAt.
     */
    private void notifyFragmentSelected(int position) {
        BaseFragment.reloadAt(getSupportFragmentManager(), position);
    }

    /**
     * Selection goes through the navigation listener, so it also moves the pager and updates the
     * history; indexes outside 0 to 6 do nothing.
     */
    private void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                bottomNav.setSelectedItemId(R.id.tab_zero);
                break;
            case 1:
                bottomNav.setSelectedItemId(R.id.tab_one);
                break;
            case 2:
                bottomNav.setSelectedItemId(R.id.tab_two);
                break;
            case 3:
                bottomNav.setSelectedItemId(R.id.tab_three);
                break;
            case 4:
                bottomNav.setSelectedItemId(R.id.tab_four);
                break;
            case 5:
                bottomNav.setSelectedItemId(R.id.tab_five);
                break;
            case 6:
                bottomNav.setSelectedItemId(R.id.tab_six);
                break;
        }
    }

    // pops the tab history until a tab of the main dashboard menu is found
    private void checkVersionChange() {
        try {
            // Keeps the page reached from history from triggering BaseFragment.removeAt in
            // onPageSelected.
            ignorePageChange = true;

            Integer tabIndex;
            do {
                // Popped entries that are not dash pages are discarded: history [6, 0, 4] from
                // bottom to top pops 4 and 0, and 6 ends the loop. Selecting 6 pushes it back
                // through the listener.
                tabIndex = checkAppUpdate();
            } while (tabIndex != 2 && tabIndex != 3 && tabIndex != 6);
            selectTab(tabIndex);
        } catch (Exception e) {
            // pop throws EmptyStackException once no dash page is left, and page 6 is then
            // selected with the flag cleared.
            ignorePageChange = false;
            selectTab(6);
        }
    }

    /**
     * Maps the second path segment to an intermediate code, and each code branch swaps in its menu
     * and selects a pager position: APP to 4, GAME to 5, MOVIE to 3, MUSIC to 2, ABOOK to 1, BOOK
     * to 0. Unknown segments, fewer than three path segments or no data fall back to the dash menu
     * on page 6.
     */
    public void handleIntent(Intent intent) {
        Uri uri = ViewUtils.normalizeUri(intent.getData());

        if (uri != null && uri.getPathSegments().size() > 2) {
            String segment = uri.getPathSegments().get(1).toUpperCase();

            // Stays -1 for unrecognised segments, which lands in the final else branch.
            int deepLinkPage = -1;
            switch (segment) {
                case "BOOK":
                    deepLinkPage = 5;
                    break;
                case "ABOOK":
                    deepLinkPage = 4;
                    break;
                case "GAME":
                    deepLinkPage = 1;
                    break;
                case "APP":
                    deepLinkPage = 0;
                    break;
                case "MOVIE":
                    deepLinkPage = 2;
                    break;
                case "MUSIC":
                    deepLinkPage = 3;
                    break;
            }

            if (deepLinkPage == 0) {
                // Menu errors are swallowed here and in the branches below, so the page is still
                // selected afterwards.
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    setupSearchFragment();
                } catch (Exception ignored) {

                }
                selectTab(4);
                return;
            } else if (deepLinkPage == 1) {
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    setupSearchFragment();
                } catch (Exception ignored) {

                }
                selectTab(5);
                return;
            } else if (deepLinkPage == 2) {
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    updateUpdatesBadge();
                } catch (Exception ignored) {

                }
                selectTab(3);
                return;
            } else if (deepLinkPage == 3) {
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    updateUpdatesBadge();
                } catch (Exception ignored) {

                }
                selectTab(2);
                return;
            } else if (deepLinkPage == 4) {
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    startCampaignCheck();
                } catch (Exception ignored) {

                }
                selectTab(1);
                return;
            } else if (deepLinkPage == 5) {
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    startCampaignCheck();
                } catch (Exception ignored) {

                }
                selectTab(0);
                return;
            } else {
                try {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    updateUpdatesBadge();
                } catch (Exception ignored) {

                }
                selectTab(6);
                return;
            }
        } else {
            try {
                bottomNav.getMenu().removeGroup(R.id.menu_application);
                bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                updateUpdatesBadge();
            } catch (Exception ignored) {

            }
            selectTab(6);
            return;
        }
    }

    /**
     * Pushes without removing; the listener calls removeTab first so positions stay unique.
     */
    protected void pushTab (Integer tab) {
        tabStack.push(tab);
    }

    /**
     * The Integer parameter makes this Vector.remove(Object), which deletes the first entry equal
     * to tab; an int argument would remove by index instead.
     */
    protected void removeTab (Integer tab) {
        tabStack.remove(tab);
    }

    /**
     * Pops the newest entry and throws EmptyStackException on an empty history; onBackPressed and
     * checkVersionChange rely on that to fall back.
     */
    protected Integer checkAppUpdate() {
        return tabStack.pop();
    }

    /**
     * Checks the search title first, then the right-hand drawer, then the tab history; the
     * inherited Back handling runs only when the history holds fewer than two entries.
     */
    @Override
    public void onBackPressed() {
        if (titleSearch.canHandleBack()) {
            return;
        }

        if (getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
            toggleDrawer();
            return;
        }

        Integer currentTab = null;
        Integer lastTab = null;

        ignorePageChange = true;

        // go back to the previous tab, switching the menu if it belongs to another one
        try {
            // The top entry is the page being left and the one below it is the page to return to.
            // With history [6, 4], lastTab is 4 and currentTab is 6. Page 4 uses the application
            // menu and page 6 the dash menu, so the application group is swapped for the dash menu
            // and page 6 is selected, leaving [6].
            lastTab = checkAppUpdate();
            currentTab = checkAppUpdate();

            if (lastTab == 0 || lastTab == 1) {
                if (4 == currentTab || currentTab == 5) {
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    setupSearchFragment();
                } else if (currentTab == 2 || currentTab == 3 || currentTab == 6) {
                    bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                    updateUpdatesBadge();
                }
            } else if (4 == lastTab || lastTab == 5) {
                if (currentTab == 0 || currentTab == 1) {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    startCampaignCheck();
                } else if (currentTab == 2 || currentTab == 3 || currentTab == 6) {
                    bottomNav.getMenu().removeGroup(R.id.menu_application);
                    updateUpdatesBadge();
                }
            } else if (lastTab == 2 || lastTab == 3 || lastTab == 6) {
                if (currentTab == 0 || currentTab == 1) {
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    startCampaignCheck();
                } else if (4 == currentTab || currentTab == 5) {
                    bottomNav.getMenu().removeGroup(R.id.menu_dash);
                    setupSearchFragment();
                }
            }

            selectTab(currentTab);
        } catch (Exception ex) {
            ignorePageChange = false;

            if (currentTab != null) {
                pushTab(currentTab);
            }

            if (lastTab != null) {
                pushTab(lastTab);
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            handleIntent(intent);
        } catch (Exception e) {
            logger.error("unable to handle new Intent", e);
        }

    }

    @Override
    public int getLayoutResId() {
        return R.layout.ck_dashboard_activity;
    }

    /**
     * bottomNav and its listener are set before any menu is built, and the dash menu is inflated
     * before the first selection. handleIntent runs last so that selecting a tab moves a pager
     * that already has its adapter.
     */
    @Override
    public void setupViewPager() {
        bottomNav = (BottomNavigationView) findViewById(R.id.navigation);
        // A null tint list shows the item drawables in their own colours.
        bottomNav.setItemIconTintList(null);

        bottomNav.setOnNavigationItemSelectedListener(tabSelectedListener);

        viewPager = ((XViewPager) findViewById(R.id.navviewpager));
        updateUpdatesBadge();
        // These positions are the indexes used by every tab, history and deep-link mapping in this
        // class. A content page receives a deep link only when the launch URI names its section.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 7;
            }

            @Override
            public androidx.fragment.app.Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return BookVitrinFragment.newInstance(position, findDeepLink("BOOK"));
                    case 1:
                        return AudioBookVitrinFragment.newInstance(position, findDeepLink("ABOOK"));
                    case 2:
                        return MusicFragment.newInstance(position, findDeepLink("MUSIC"));
                    case 3:
                        return MovieVitrinFragment.newInstance(position, findDeepLink("MOVIE"));
                    case 4:
                        return AppVitrinFragment.newInstance(position, findDeepLink("APP"));
                    case 5:
                        return GameVitrinFragment.newInstance(position, findDeepLink("GAME"));
                    case 6:
                        return PlusFragment.newInstance(position);
                    default:
                        return DashboardFragment.newInstance(position);
                }
            }
        });
        // A limit of 7 keeps all seven page fragments alive around the current one, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(7);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs once a swipe settles: page is the position of the still-selected nav item,
                // and selectedPosition is the page now shown. Swiping from 1 to 2 crosses from the
                // book menu to the dash menu, so the ebook group is replaced before page 2 is
                // selected.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int selectedPosition = viewPager.getCurrentItem();
                    int page = tabIdToPosition(bottomNav.getSelectedItemId());

                    // switch the bottom menu when the swiped-to page belongs to another one
                    if (page == 0 || page == 1) {
                        if (4 == selectedPosition || selectedPosition == 5) {
                            bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                            setupSearchFragment();
                        } else if (selectedPosition == 2 || selectedPosition == 3 || selectedPosition == 6) {
                            bottomNav.getMenu().removeGroup(R.id.menu_ebook);
                            updateUpdatesBadge();
                        }
                    } else if (4 == page || page == 5) {
                        if (selectedPosition == 0 || selectedPosition == 1) {
                            bottomNav.getMenu().removeGroup(R.id.menu_application);
                            startCampaignCheck();
                        } else if (selectedPosition == 2 || selectedPosition == 3 || selectedPosition == 6) {
                            bottomNav.getMenu().removeGroup(R.id.menu_application);
                            updateUpdatesBadge();
                        }
                    } else if (page == 2 || page == 3 || page == 6) {
                        if (selectedPosition == 0 || selectedPosition == 1) {
                            bottomNav.getMenu().removeGroup(R.id.menu_dash);
                            startCampaignCheck();
                        } else if (4 == selectedPosition || selectedPosition == 5) {
                            bottomNav.getMenu().removeGroup(R.id.menu_dash);
                            setupSearchFragment();
                        }
                    }

                    // Syncs the nav selection and moves the position to the top of the history.
                    selectTab(selectedPosition);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // User-driven page changes call BaseFragment.removeAt, and history-driven ones
                // skip it once before the flag is cleared.
                if (!ignorePageChange) {
                    BaseFragment.removeAt(getSupportFragmentManager(), position);
                }

                ignorePageChange = false;
                notifyFragmentSelected(position);
            }
        });

        // Applies the launch deep link, or the default page 6, once everything above is wired.
        handleIntent(getIntent());
    }

    @Override
    public void initContent() {
        // Clicks on cardView go to this activity's onClick.
        findViewById(R.id.cardView).setOnClickListener(this);
    }
}
