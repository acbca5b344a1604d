/*
 * Hosts a two-page movie screen: page 0 lists movies and page 1 shows one movie's details,
 * switched by a bottom navigation bar. Tab changes go through selectTab, which sets the selected
 * navigation item and so fires navigationListener, which moves the pager and records the index
 * that onBackPressed later pops. The details tab stays disabled until updateAlbumFragment is given
 * content. The fragments are fetched with instantiateItem, and broadcasts, deep-link URIs and
 * intent extras act on those instances.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackItem;
import net.melsafen.jhub.jmedia.fragment.MovieDetailsFragment;
import net.melsafen.jhub.jmedia.fragment.MovieListFragment;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.XViewPager;

public class MovieBottomNavigationActivity extends BaseMusicActivity {
    /**
     * Takes the uuid from PARAM_UUID, or 0 when the extra is absent, removes that row from the
     * list page and reloads the details page cover.
     */
    private BroadcastReceiver iconUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long uuid = intent.getExtras().getLong("PARAM_UUID");
            ((MovieListFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).removeItemById(uuid);
            ((MovieDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).loadCover();
        }
    };

    /**
     * Passes an install state change to the details page, but only when that page holds a track
     * row for the uuid.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent event = (InstallStateEvent) intent.getExtras().getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
            // The uuid arrives as a string and is parsed here, so a missing or non-numeric value
            // throws NumberFormatException.
            Long uuid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
            MovieDetailsFragment fragment = (MovieDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            PlaybackItem row = fragment.findTrackRow(uuid);
            if (row != null) {
                fragment.onDownloadStateChanged(row, event);
            }
        }
    };

    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Each newly shown page is reloaded through BaseFragment.reloadAt, so a page refreshes
        // every time it comes into view.
        @Override
        public void onPageSelected(int position) {
            int pos = position;
            BaseFragment.reloadAt(getSupportFragmentManager(), pos);
        }
    };

    /**
     * Also runs when selectTab calls setSelectedItemId, so programmatic tab changes update the
     * pager and the tab history too. Unknown item ids return false, and the selection is left
     * unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_albums_movie:
                    viewPager.setCurrentItem(0);
                    // The same index is removed before it is pushed, and onBackPressed pops these
                    // indexes to find the previous tab.
                    removeFromBackStack(0);
                    pushBackStack(0);
                    return true;
                case R.id.navigation_album_movie:
                    viewPager.setCurrentItem(1);
                    removeFromBackStack(1);
                    pushBackStack(1);
                    return true;
            }
            return false;
        }
    };

    private void setupBottomMenu(BottomNavigationView bottomNavigationView) {
        bottomNavigationView.inflateMenu(R.menu.menu_movie);
        // Below API 21 both icons are set again from the app's drawables through
        // AppCompatResources.
        if (Build.VERSION.SDK_INT < 21) {
            Menu menu = bottomNavigationView.getMenu();
            Drawable icon0 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_local_movies_black);
            menu.getItem(0).setIcon(icon0);

            Drawable icon1 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_movie_black);
            menu.getItem(1).setIcon(icon1);
        }
    }

    /**
     * Index 1 opens the movie whose uuid is in PARAM_ALBUM_UUID, defaulting to 0. If no content
     * matches, nothing changes, not even the tab. Other indexes go to selectTab, which ignores
     * anything but 0 and 1.
     */
    private void gotoTab(int gotoIndex) {
        if (gotoIndex == 1) {
            long uuid = getIntent().getLongExtra("PARAM_ALBUM_UUID", 0L);
            Content content = MediaService.getInstance().findContent(uuid);
            if (content != null)
                showAlbum(content);
        } else {
            selectTab(gotoIndex);
        }
    }

    /**
     * The fragment gets the content and the tab is enabled first, so that selecting tab 1
     * afterwards lands on a filled page.
     */
    private void showAlbum(Content content) {
        updateAlbumFragment(content);
        selectTab(1);
    }

    private void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                bottomNavigation.setSelectedItemId(R.id.navigation_albums_movie);
                break;
            case 1:
                bottomNavigation.setSelectedItemId(R.id.navigation_album_movie);
                break;
        }
    }

    /**
     * Null clears the details page, disables its tab and drops index 1 from the tab history, so
     * back presses cannot return to an empty page.
     */
    private void updateAlbumFragment(Content content) {
        MovieDetailsFragment fragment = (MovieDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (content == null) {
            setAlbumEnabled(false);
            removeFromBackStack(1);
            fragment.clearAlbum();
        } else {
            setAlbumEnabled(true);
            fragment.setContent(content);
        }
    }

    /**
     * Clears the details page and returns to the list only if the removed content matches the
     * shown one on both uuid and install date. The same uuid with a different install date is
     * ignored.
     */
    public void onContentRemoved(Content content) {
        MovieDetailsFragment fragment = (MovieDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        Content playingContent = fragment.getContent();
        if ((playingContent != null) && (playingContent.getUuid().equals(content.getUuid())) && (playingContent.getInstallDate().equals(content.getInstallDate()))) {
            updateAlbumFragment(null);
            selectTab(0);
        }
    }

    /**
     * Shows the installed content, then refreshes the details page view.
     */
    public void onContentInstalled(Content content) {
        showAlbum(content);
        MovieDetailsFragment fragment = (MovieDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        fragment.refreshView();
    }

    @Override
    public void setAlbumEnabled(boolean enabled) {
        bottomNavigation.getMenu().findItem(R.id.navigation_album_movie).setEnabled(enabled);
    }

    @Override
    protected XViewPager getPager() {
        return (XViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void onBackPressed() {
        // Two pops are needed because the top entry is the tab now showing. If either pop or
        // selectTab throws, the default back handling runs instead.
        try {
            // drop the current tab, then return to the previous one
            popBackStack();
            int backStack = popBackStack();
            selectTab(backStack);
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the movie style is in place before any view is
        // inflated.
        setTheme(R.style.movie);
        super.onCreate(savedInstanceState);
        ActivityThemeHelper.applyTranslucentStatus(this);

        setContentView(R.layout.bottom_nav_activity);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        setupBottomMenu(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // The details tab starts disabled, because no movie has been chosen yet.
        setAlbumEnabled(false);

        viewPager = getPager();
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int i) {
                switch (i) {
                    case 0:
                        return MovieListFragment.newInstance(0);
                    case 1:
                        return MovieDetailsFragment.newInstance(1);
                }
                return null;
            }
        });
        // The limit of 4 exceeds the two pages, so both fragments stay alive and instantiateItem
        // returns the live instances used throughout the activity.
        viewPager.setOffscreenPageLimit(4);

        // A deep link whose last path segment is "album", in any letter case, opens page 1. Any
        // other segment, or no URI, opens page 0.
        Uri u = ViewUtils.normalizeUri(getIntent().getData());
        if (u != null) {
            String lastSegment = u.getLastPathSegment().toLowerCase();
            switch (lastSegment) {
                case "album":
                    viewPager.setCurrentItem(1);
                    break;
                case "albumlist":
                    viewPager.setCurrentItem(0);
                    break;
                default:
                    viewPager.setCurrentItem(0);
                    break;
            }
        } else {
            viewPager.setCurrentItem(0);

        }
        // The listener is added after the first setCurrentItem, so the page chosen at start does
        // not go through reloadAt.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Both receivers are registered with the app's receiver permission, so only senders
        // holding it reach them.
        registerReceiver(iconUpdateReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(downloadReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(), null);

        Intent i = getIntent();
        // PARAM_GOTO_ACTIVITY defaults to 0, the list tab. The tab is only chosen after the pager
        // exists, because gotoTab needs it.
        gotoTab(i.getIntExtra("PARAM_GOTO_ACTIVITY", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered through the ViewUtils helper when the activity is
        // destroyed.
        ViewUtils.unregisterReceiverSafely(this, iconUpdateReceiver);
        ViewUtils.unregisterReceiverSafely(this, downloadReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        if (extra != null) {
            // A new intent without extras leaves the current tab as it is. With extras but no
            // PARAM_GOTO_ACTIVITY, the list tab is selected.
            gotoTab(extra.getInt("PARAM_GOTO_ACTIVITY", 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The icon receiver is registered again on each resume, with the same action and
        // permission as in onCreate.
        registerReceiver(iconUpdateReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    public void onPermissionGranted() {
        // After a permission is granted, the details page loads its tracks again.
        MovieDetailsFragment fragment = (MovieDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (fragment != null) {
            fragment.loadTracks();
        }
    }
}
