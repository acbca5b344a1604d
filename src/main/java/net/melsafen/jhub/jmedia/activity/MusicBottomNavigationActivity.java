/*
 * Hosts the music section as a four-page pager driven by a bottom navigation bar: page 0 is the
 * album list, 1 the album details, 2 the sliding playlist and 3 the player. Selecting a tab moves
 * the pager and reorders the inherited back stack, and onBackPressed pops that stack to reselect
 * the previous tab. Broadcast receivers fetch pages through the adapter's instantiateItem and
 * forward playback, download and icon events to them. The playback receivers live from onResume to
 * onPause, the other two from onCreate to onDestroy. Launch intents, new intents and deep links
 * choose the starting page and may load an album into page 1.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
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
import net.melsafen.jhub.jmedia.fragment.AlbumDetailsFragment;
import net.melsafen.jhub.jmedia.fragment.AlbumListFragment;
import net.melsafen.jhub.jmedia.fragment.PlayListFragment;
import net.melsafen.jhub.jmedia.fragment.PlayerFragment;
import net.melsafen.jhub.jmedia.fragment.SlidingPlayListFragment;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.XViewPager;

public class MusicBottomNavigationActivity extends BaseMusicActivity {

    /**
     * Drops the album with the broadcast's PARAM_UUID from page 0's list and reloads page 1's
     * cover; a missing UUID reads as 0 through getLong.
     */
    private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long albumUuid = intent.getExtras().getLong("PARAM_UUID");
            ((AlbumListFragment) viewPager.getAdapter().instantiateItem(viewPager, 0))
                    .removeItemById(albumUuid);
            ((AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).loadCover();
        }
    };

    private BroadcastReceiver downloadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent eventType = (InstallStateEvent) intent.getExtras().getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
            // The UUID arrives as a string and is parsed here, so it must hold a decimal long.
            // Only a track row found on page 1 receives the new install state.
            long uuid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));

            AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            PlaybackItem item = currentFragment.findTrackRow(uuid);
            if (item != null) {
                currentFragment.onDownloadStateChanged(item, eventType);
            }
        }
    };

    private BroadcastReceiver playerStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every playback receiver follows one pattern: it fetches page 1 and, for most events,
            // page 3 from the adapter, then hands the same intent to each PlayListFragment the
            // fragment manager currently holds.
            AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            currentFragment.handlePlaybackPaused(intent);
            PlayerFragment playerFragment = (PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            playerFragment.handleResume(intent);

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof PlayListFragment) {
                    ((PlayListFragment) frag).onPlaybackStart(intent);
                }
            }
        }

    };

    private BroadcastReceiver playerPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            currentFragment.handlePlaybackStarted(intent);
            PlayerFragment playerFragment = (PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            playerFragment.resetPlayButton();

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof PlayListFragment) {
                    ((PlayListFragment) frag).onPlaybackPause(intent);
                }
            }
        }

    };

    private BroadcastReceiver playerStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            currentFragment.handlePlaybackStopped(intent);
            PlayerFragment playerFragment = (PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            playerFragment.showStopped();

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof PlayListFragment) {
                    ((PlayListFragment) frag).onPlaybackStop(intent);
                }
            }
        }

    };

    private BroadcastReceiver playerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Errors go to page 1 and to the playlist fragments only; page 3 gets no call.
            AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            currentFragment.handlePlaybackError(intent);

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof PlayListFragment) {
                    ((PlayListFragment) frag).onPlaybackError(intent);
                }
            }
        }

    };

    private BroadcastReceiver playerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            currentFragment.handlePlaybackUpdate(intent);
            PlayerFragment playerFragment = (PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            playerFragment.updateFromBroadcast(intent);

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof PlayListFragment) {
                    ((PlayListFragment) frag).onPlaybackUpdate(intent);
                }
            }
        }

    };

    private BroadcastReceiver refreshTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes 0 to page 2's refreshAndShow, where the playlist tab passes null.
            SlidingPlayListFragment f = (SlidingPlayListFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
            f.refreshAndShow(0);
        }
    };

    private BottomNavigationView.OnNavigationItemSelectedListener navigationItemListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // Each tab case moves the pager, then removes and re-pushes the page index so that it
            // is on top of the back stack exactly once; for example, stack [0, 2] plus selecting
            // tab 0 gives [2, 0]. Every case except the player tab first hides the player page's
            // popups. Returning true lets the bar show the item as selected.
            switch (item.getItemId()) {
                case R.id.navigation_albums: {
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).hidePopups();
                    viewPager.setCurrentItem(0);
                    removeFromBackStack(0);
                    pushBackStack(0);
                    return true;
                }
                case R.id.navigation_album: {
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).hidePopups();
                    viewPager.setCurrentItem(1);
                    removeFromBackStack(1);
                    pushBackStack(1);
                    return true;
                }
                case R.id.navigation_playlist: {
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).hidePopups();
                    viewPager.setCurrentItem(2);
                    removeFromBackStack(2);
                    pushBackStack(2);
                    ((SlidingPlayListFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).refreshAndShow(null);
                    return true;
                }
                case R.id.navigation_player: {
                    viewPager.setCurrentItem(3);
                    removeFromBackStack(3);
                    pushBackStack(3);
                    return true;
                }
            }
            // Unknown ids are refused and leave the pager and the back stack unchanged.
            return false;
        }
    };

    /**
     * Menu items are addressed by position 0 to 3, so menu_music must list them in tab order.
     * Below API 21 the icons are reloaded through AppCompatResources, which can inflate vector
     * drawables on those versions.
     */
    private void initMenuIcons(BottomNavigationView nv) {
        nv.inflateMenu(R.menu.menu_music);
        if (Build.VERSION.SDK_INT < 21) {
            Menu menu = nv.getMenu();
            Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_album_black);
            menu.getItem(0).setIcon(icon);
            icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_audiotrack_black);
            menu.getItem(1).setIcon(icon);
            icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_playlist_play_black);
            menu.getItem(2).setIcon(icon);
            icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_play_circle_outline_black);
            menu.getItem(3).setIcon(icon);
        }
    }

    /**
     * loadContent enables the album tab before selectTab picks it, so the selection reaches
     * navigationItemListener through setSelectedItemId.
     */
    private void showContent(Content content, String action) {
        loadContent(content, action);
        selectTab(1);
    }

    private void loadContent(Content content, String action) {
        AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        // Null content disables the album tab, drops page 1 from the back stack so that back never
        // returns to an empty album, and clears page 1.
        if (content == null) {
            setAlbumEnabled(false);
            removeFromBackStack(1);
            currentFragment.clearAlbum();
        } else {
            setAlbumEnabled(true);
            currentFragment.setContentForPlayback(content, action);
        }
    }

    protected void handleLaunchIntent(int position, long uuid, String action) {
        // Page 1 opens only when MediaService finds the UUID; otherwise nothing changes. Any other
        // position goes to selectTab, which ignores values outside 0 to 3.
        if (position == 1) {
            Content content = MediaService.getInstance().findContent(uuid);
            if (content != null) {
                showContent(content, action);
            }
        } else {
            this.selectTab(position);
        }
    }

    public void onContentRemoved(Content c) {
        AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        Content currentPlaying = currentFragment.getContent();
        if (currentPlaying != null) {
            // The album is unloaded and the album list shown only when both UUID and install date
            // match what page 1 holds.
            if (currentPlaying.getUuid().equals(c.getUuid()) && currentPlaying.getInstallDate().equals(c.getInstallDate())) {
                loadContent(null, null);
                selectTab(0);
            }
        }
    }

    public void onContentUpdated(Content c) {
        // Reloads and selects page 1 with the new content, then redraws it.
        showContent(c, null);
        AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        currentFragment.refreshView();
    }

    @Override
    public void setAlbumEnabled(boolean yes) {
        bottomNavigation.getMenu().findItem(R.id.navigation_album).setEnabled(yes);
    }

    public void selectTab(int position) {
        switch (position) {
            case 0:
                bottomNavigation.setSelectedItemId(R.id.navigation_albums);
                break;
            case 1:
                bottomNavigation.setSelectedItemId(R.id.navigation_album);
                break;
            case 2:
                bottomNavigation.setSelectedItemId(R.id.navigation_playlist);
                break;
            case 3:
                bottomNavigation.setSelectedItemId(R.id.navigation_player);
                break;
            default:
                break;
        }
    }

    @Override
    protected XViewPager getPager() {
        // Looks up the pager in the inflated layout, so it returns a view only after
        // setContentView; onCreate stores the result in viewPager.
        return (XViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void onBackPressed() {
        try {
            // Pages 2 and 3 consume back when their isRefreshable returns true. Otherwise the
            // first pop drops the current tab, the second yields the previous one, and selectTab
            // re-pushes it through the listener. With stack [0, 1], back leaves [0] and shows page
            // 0; the next back empties the stack, pop throws, and default back handling runs.
            if (((SlidingPlayListFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).isRefreshable())
                return;
            if (((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).isRefreshable())
                return;
            this.popBackStack();
            int index = this.popBackStack();
            this.selectTab(index);
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            // Tells BaseFragment to reload the page that has just become current.
            BaseFragment.reloadAt(MusicBottomNavigationActivity.this.getSupportFragmentManager(), arg0);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated below use it.
        setTheme(net.melsafen.jhub.charkhune.R.style.jmedia);
        super.onCreate(savedInstanceState);
        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(R.layout.bottom_nav_activity);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        initMenuIcons(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemListener);
        // The album tab stays disabled until content is loaded into page 1.
        setAlbumEnabled(false);

        viewPager = getPager();
        // This page order is the index contract behind every instantiateItem cast in this class.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return AlbumListFragment.newInstance(0);
                    case 1:
                        return AlbumDetailsFragment.newInstance(1);
                    case 2:
                        return SlidingPlayListFragment.newInstance(2);
                    case 3:
                        return PlayerFragment.newInstance(3);
                }
                return null;
            }
        });
        // With four pages and a limit of 4, no page is destroyed when off screen, so
        // instantiateItem returns the existing fragments.
        viewPager.setOffscreenPageLimit(4);

        // the deep link's last path segment picks the initial page
        Uri dataUri = ViewUtils.normalizeUri(getIntent().getData());
        if (dataUri != null) {
            int pos;
            // The segment is lower-cased and mapped through pos: "album" gives pos 0 and page 1,
            // "playlist" page 2, "player" page 3, while "albumlist" (pos 3) and any other segment
            // open page 0.
            switch (dataUri.getLastPathSegment().toLowerCase()) {
                case "albumlist":
                    pos = 3;
                    break;

                case "album":
                    pos = 0;
                    break;

                case "playlist":
                    pos = 1;
                    break;

                case "player":
                    pos = 2;
                    break;

                default:
                    pos = -1;
                    break;
            }
            if (pos == 0)
                viewPager.setCurrentItem(1);
            else if (pos == 1)
                viewPager.setCurrentItem(2);
            else if (pos == 2)
                viewPager.setCurrentItem(3);
            else
                viewPager.setCurrentItem(0);
        } else
            viewPager.setCurrentItem(0);

        // Added after the initial setCurrentItem, so that first selection does not reach
        // BaseFragment.reloadAt.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // These two receivers stay registered while the activity exists, paused or not, and
        // senders must hold the app's receiver permission.
        registerReceiver(uiUpdateReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(downloadChangedReceiver, new IntentFilter(
                        "net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(), null);

        // A missing extra keeps the page that the link chose.
        handleLaunchIntent(getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", viewPager.getCurrentItem()),
                getIntent().getLongExtra("PARAM_ALBUM_UUID", 0),
                getIntent().getStringExtra("PARAM_ACTION"));
    }

    @Override
    protected void onDestroy() {
        // Undoes the two registrations made in onCreate; the playback receivers are removed in
        // onPause.
        super.onDestroy();

        ViewUtils.unregisterReceiverSafely(this, uiUpdateReceiver);
        ViewUtils.unregisterReceiverSafely(this, downloadChangedReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.getPager().getCurrentItem() == 3) { // volume keys go to the player page
            // Both volume keys call adjustVolume, scheduleHide and setUserInteracting(0) on page 3
            // and are consumed; other keys, and every key on other pages, go to the default
            // handling.
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).adjustVolume(keyCode, AudioManager.ADJUST_RAISE);
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).scheduleHide();
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).setUserInteracting(0);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).adjustVolume(keyCode, AudioManager.ADJUST_LOWER);
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).scheduleHide();
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).setUserInteracting(0);
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with extras are acted on. A missing PARAM_GOTO_ACTIVITY means page 0 here,
        // whereas onCreate keeps the current page.
        Bundle extra = intent.getExtras();
        if (extra != null) {
            handleLaunchIntent(extra.getInt("PARAM_GOTO_ACTIVITY", 0),
                    extra.getLong("PARAM_ALBUM_UUID", 0),
                    extra.getString("PARAM_ACTION"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the six receivers registered in onResume, so playback events sent while paused
        // are not delivered to the pages.
        ViewUtils.unregisterReceiverSafely(this, playerStartReceiver);
        ViewUtils.unregisterReceiverSafely(this, playerPauseReceiver);
        ViewUtils.unregisterReceiverSafely(this, playerUpdateReceiver);
        ViewUtils.unregisterReceiverSafely(this, playerStopReceiver);
        ViewUtils.unregisterReceiverSafely(this, playerErrorReceiver);
        ViewUtils.unregisterReceiverSafely(this, refreshTabReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause; each one requires its sender to
        // hold the app's receiver permission.
        registerReceiver(playerUpdateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playerStartReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playerPauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playerStopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playerErrorReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.ERROR"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(refreshTabReceiver, new IntentFilter("refreshSlidingTabView"),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    public void onPermissionGranted() {
        // Called by the base class after a grant or an empty result array; reloads page 1's tracks
        // and its select-all state.
        AlbumDetailsFragment currentFragment = (AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (currentFragment != null) {
            currentFragment.loadTracks();
            currentFragment.updateSelectAllState();
        }
    }

}
