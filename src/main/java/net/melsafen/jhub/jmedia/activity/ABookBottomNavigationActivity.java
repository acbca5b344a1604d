/*
 * Hosts the audiobook screens as three pager pages, a book list (0), a book's details (1) and the
 * player (2), chosen through a bottom navigation bar whose listener moves the pager and records
 * each visit on the inherited page back stack that Back walks. The details tab stays disabled
 * until a book is set on the details page. Intent extras and the data URI pick the starting page
 * or open a book. Broadcast receivers forward cover, download and playback events to the page
 * fragments, which are always reached through instantiateItem on the pager adapter.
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
import net.melsafen.jhub.jmedia.fragment.ABookPlayerFragment;
import net.melsafen.jhub.jmedia.fragment.AlbumDetailsFragment;
import net.melsafen.jhub.jmedia.fragment.AudioBookDetailsFragment;
import net.melsafen.jhub.jmedia.fragment.AudioBookListFragment;
import net.melsafen.jhub.jmedia.fragment.PlayListFragment;
import net.melsafen.jhub.jmedia.fragment.PlayerFragment;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.XViewPager;

public class ABookBottomNavigationActivity extends BaseMusicActivity {

    /**
     * Maps a page index to its menu item and selects it; the selection runs navigationListener,
     * which does the actual page change and back-stack update. Indexes other than 0 to 2 are
     * ignored.
     */
    public void selectTab(int group) {
        switch (group) {
            case 0:
                bottomNavigation.setSelectedItemId(R.id.navigation_albums);
                return;
            case 1:
                bottomNavigation.setSelectedItemId(R.id.navigation_album);
                return;
            case 2:
                bottomNavigation.setSelectedItemId(R.id.navigation_player);
                return;
        }
    }

    private void setupMenuIcons(final BottomNavigationView menu) {
        menu.inflateMenu(R.menu.menu_audio);
        // Only on devices older than Lollipop are the icons of menu items 0, 1 and 2 replaced, in
        // that order, with the album, audiotrack and play drawables loaded through
        // AppCompatResources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Menu mMenu = menu.getMenu();
            Drawable drawable0 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_album_black);
            mMenu.getItem(0).setIcon(drawable0);

            Drawable drawable1 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_audiotrack_black);
            mMenu.getItem(1).setIcon(drawable1);

            Drawable drawable2 = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_play_circle_outline_black);
            mMenu.getItem(2).setIcon(drawable2);
        }
    }

    /**
     * Page 1 is reached only by opening a book: the uuid is looked up and, if no Content exists
     * for it, nothing changes. Any other value goes to selectTab. For example, onCreate with a
     * data URI ending in player and no extras passes 2, which selects the player tab and pushes 2
     * on the back stack.
     */
    private void navigateTo(final int intent, final long albumUuid, final String action) {
        if (intent == 1) {
            Content album = MediaService.getInstance().findContent(albumUuid);
            if (album != null)
                openAlbumContent(album, action);
        } else
            selectTab(intent);
    }

    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int pos) {
            BaseFragment.reloadAt(getSupportFragmentManager(), pos);
        }
    };

    /**
     * Clears the details page and returns to the list when it shows the given book. Both uuid and
     * install date must match, so an entry with the same uuid but a different install date leaves
     * the page alone; a details page holding no book returns at once.
     */
    public void resetAlbumIfCurrent(Content content) {
        // instantiateItem returns the fragment the adapter already holds for position 1, creating
        // it through getItem only if none exists; with all three pages kept alive this is the live
        // details page.
        AudioBookDetailsFragment albumDetailsActivity = (AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager,
                1);

        Content currentAlbum = albumDetailsActivity.getContent();
        if (currentAlbum == null)
            return;

        if (currentAlbum.getUuid().equals(content.getUuid())
                && (currentAlbum.getInstallDate().equals(content.getInstallDate()))) {
            setAlbumContent(null, null);
            selectTab(0);
        }
    }

    /**
     * Content must be set on the details page before it is refreshed: its tracks load, then the
     * pending play runs on them.
     */
    public void playContent(Content content) {
        openAlbumContent(content, "net.melsafen.jhub.jmediahub.PLAY");
        ((AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).refreshView();
    }

    /**
     * setAlbumContent enables the album item before selectTab(1) runs; a disabled menu item is not
     * performed, so reversing the order would leave the pager where it was.
     */
    private void openAlbumContent(Content album, String action) {
        setAlbumContent(album, action);
        selectTab(1);
    }

    private void setAlbumContent(Content content, String action) {
        AudioBookDetailsFragment albumDetailsActivity = (AudioBookDetailsFragment) viewPager.getAdapter()
                .instantiateItem(viewPager, 1);

        // Clearing disables the album tab and drops page 1 from the back stack, so Back can no
        // longer return to an empty details page.
        if (content == null) {
            setAlbumEnabled(false);
            removeFromBackStack(1);
            albumDetailsActivity.clearAlbum();
        } else {
            setAlbumEnabled(true);

            // The action, such as the PLAY string from playContent or PARAM_ACTION from an intent,
            // may be null and goes to the details page together with the book.
            albumDetailsActivity.setContentForPlayback(content, action);
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each branch removes the page from the back stack before pushing it, so the newly
            // selected page becomes the latest entry. Leaving for the list or details page hides
            // the player's popups first; returning false for an unknown id leaves the selection
            // unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_albums:
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).hidePopups();
                    viewPager.setCurrentItem(0);
                    removeFromBackStack(0);
                    pushBackStack(0);
                    return true;
                case R.id.navigation_album:
                    ((PlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).hidePopups();
                    viewPager.setCurrentItem(1);
                    removeFromBackStack(1);
                    pushBackStack(1);
                    return true;
                case R.id.navigation_player:
                    viewPager.setCurrentItem(2);
                    removeFromBackStack(2);
                    pushBackStack(2);
                    return true;
            }
            return false;
        }

    };

    @Override
    public void setAlbumEnabled(boolean albumEnabled) {
        // Disabled in onCreate and whenever the details page is cleared, enabled whenever a book
        // is set on it.
        bottomNavigation.getMenu().findItem(R.id.navigation_album).setEnabled(albumEnabled);
    }

    @Override
    protected XViewPager getPager() {
        return (XViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void onBackPressed() {
        // While the player page reports isRefreshable, Back is consumed and does nothing.
        // Otherwise the first pop drops the current entry, and selecting the tab from the second
        // pop runs navigationListener, which pushes that page onto the stack again. Any exception,
        // such as a failed cast or a failure while popping, falls back to the default Back
        // handling.
        try {
            ABookPlayerFragment playerActivity = (ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
            if (playerActivity.isRefreshable()) {
                return;
            }

            // pop back stack
            popBackStack();
            // go to the last entry
            selectTab(popBackStack());
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so cover updates reach the list and details
     * pages even while the activity is paused. The uuid extra is read as a primitive long, so a
     * missing value arrives as 0 before it is boxed.
     */
    private BroadcastReceiver iconUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Long coverUuid = intent.getExtras().getLong("PARAM_UUID");
            AudioBookListFragment contentListFragment = (AudioBookListFragment) viewPager.getAdapter().instantiateItem(
                    viewPager, 0);
            contentListFragment.updateCover(coverUuid);

            AudioBookDetailsFragment albumDetailsActivity = (AudioBookDetailsFragment) viewPager.getAdapter()
                    .instantiateItem(viewPager, 1);
            albumDetailsActivity.loadCover();

        }

    };
    /**
     * Also lives from onCreate to onDestroy. The uuid travels as a string and is parsed with
     * Long.valueOf, which throws NumberFormatException if it is missing or not numeric; only a
     * track row found on the details page receives the state change.
     */
    private BroadcastReceiver downloadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent event = (InstallStateEvent) intent.getExtras().getSerializable(
                    "BROADCAST_PARAM_DOWNLOAD_EVENT");
            long uuid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));

            AlbumDetailsFragment detailFrag = (AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager,
                    1);
            PlaybackItem item = detailFrag.findTrackRow(Long.valueOf(uuid));
            if (item != null)
                detailFrag.onDownloadStateChanged(item, event);
        }
    };
    /**
     * This and the following playback receivers are registered in onResume and removed in onPause,
     * so they act only while the activity is in the foreground. Each passes the same intent to the
     * pages and to every PlayListFragment the fragment manager currently holds.
     */
    private BroadcastReceiver playStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).handlePlaybackStarted(intent);
            ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).handleResume(intent);
            // Any PlayListFragment among getSupportFragmentManager().getFragments() gets the same event as the pages.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackStart(intent);
            }

        }

    };
    private BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).handlePlaybackPaused(intent);
            ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).resetPlayButton();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackPause(intent);
            }

        }

    };
    private BroadcastReceiver playStopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).handlePlaybackStopped(intent);
            ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).showStopped();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackStop(intent);
            }

        }

    };
    /**
     * Errors go to the details page and to any PlayListFragment; the player page receives no call.
     */
    private BroadcastReceiver playErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((AlbumDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).handlePlaybackError(intent);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackError(intent);
            }

        }

    };
    private BroadcastReceiver playUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).handlePlaybackUpdate(intent);
            ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).updateFromBroadcast(intent);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackUpdate(intent);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate and setContentView so the audiobook style applies to
        // the views inflated below.
        setTheme(R.style.audiobook);
        super.onCreate(savedInstanceState);

        ActivityThemeHelper.applyTranslucentStatus(this);

        setContentView(R.layout.bottom_nav_activity);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        setupMenuIcons(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        setAlbumEnabled(false);

        viewPager = this.getPager();
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // getCount fixes the pages at three, so getItem is only asked for 0 to 2 and its
                // null default is not reached.
                return 3;
            }

            @Override
            public Fragment getItem(int frag) {
                Fragment fragment;
                switch (frag) {
                    case 0:
                        fragment = AudioBookListFragment.newInstance(frag);
                        break;
                    case 1:
                        fragment = AudioBookDetailsFragment.newInstance(frag);
                        break;
                    case 2:
                        fragment = ABookPlayerFragment.newInstance(frag);
                        break;
                    default:
                        fragment = null;
                        break;
                }
                return fragment;
            }
        });
        // A limit of 3 exceeds the two neighbours any page can have, so all three fragments stay
        // created and the instantiateItem lookups elsewhere find the live pages.
        viewPager.setOffscreenPageLimit(3);

        Uri intentData = ViewUtils.normalizeUri(getIntent().getData());

        // The URI only chooses the starting page: a last path segment of album, compared in lower
        // case, gives 1, player gives 2, and anything else or a missing URI gives 0. Choosing
        // album this way sets no book.
        if (intentData != null) {
            switch (intentData.getLastPathSegment().toLowerCase()) {
                case "album":
                    viewPager.setCurrentItem(1);
                    break;
                case "player":
                    viewPager.setCurrentItem(2);
                    break;
                default:
                    viewPager.setCurrentItem(0);
                    break;
            }
        } else
            viewPager.setCurrentItem(0);

        // Added after the starting page is set, so those setCurrentItem calls trigger no reload;
        // the navigateTo call below goes through selectTab and can.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Both receivers are registered with the app's receiver permission, so only broadcasters
        // holding it are delivered.
        registerReceiver(iconUpdateReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(downloadChangedReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(), null);

        // Runs after the URI-based page choice. A missing extra keeps the page that choice made, and
        // a missing album uuid defaults to 0.
        navigateTo(getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", viewPager.getCurrentItem()), getIntent().getLongExtra("PARAM_ALBUM_UUID", 0), getIntent().getStringExtra("PARAM_ACTION"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the two receivers registered in onCreate are removed here; the playback receivers
        // are paired with onResume and onPause.
        ViewUtils.unregisterReceiverSafely(this, iconUpdateReceiver);
        ViewUtils.unregisterReceiverSafely(this, downloadChangedReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are taken over only while the player page shows: down passes -1 and up
        // passes 1, then the player's hide is rescheduled and its interaction state set to 0.
        // Returning true keeps the key from the default handling in super.onKeyDown.
        if (getPager().getCurrentItem() == 2) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).adjustVolume(keyCode, -1);
                else
                    ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).adjustVolume(keyCode, 1);
				((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).scheduleHide();
				((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).setUserInteracting(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unlike onCreate, a missing PARAM_GOTO_ACTIVITY here defaults to 0, so an intent carrying
        // only other extras returns to the list tab; an intent with no extras changes nothing.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            navigateTo(extras.getInt("PARAM_GOTO_ACTIVITY", 0), extras.getLong("PARAM_ALBUM_UUID", 0), extras.getString("PARAM_ACTION"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.unregisterReceiverSafely(this, playStartReceiver);
        ViewUtils.unregisterReceiverSafely(this, playPauseReceiver);
        ViewUtils.unregisterReceiverSafely(this, playUpdateReceiver);
        ViewUtils.unregisterReceiverSafely(this, playStopReceiver);
        ViewUtils.unregisterReceiverSafely(this, playErrorReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(playUpdateReceiver,
                new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playStartReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playPauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playStopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(playErrorReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.ERROR"), JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    public void onPermissionGranted() {
        // After a permission grant the details page reloads its tracks and then redraws, in that
        // order, so the refresh shows the loaded tracks.
        AudioBookDetailsFragment albumDetailsActivity = (AudioBookDetailsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (albumDetailsActivity != null) {
            albumDetailsActivity.loadTracks();
            albumDetailsActivity.refreshView();
        }
    }

}
