/*
 * Shows a three-tab pager of downloads, updatable apps and installed apps, and sends download
 * broadcasts, touches, back presses and button taps to the fragment on the current page. onCreate
 * either opens the details screen for a download passed in the intent and finishes, or builds the
 * pager. onResume registers the connectivity watcher, the status poller and two broadcast
 * receivers, and onPause unregisters them, so the receivers act only while the screen is in the
 * foreground. The adapter keeps references to the first two fragments as it creates them, the
 * download receiver calls those references directly, and onDestroy clears them.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.DownloadListFragment;
import net.melsafen.jhub.jstore.fragment.InstalledAppsFragment;
import net.melsafen.jhub.jstore.fragment.UpdateFragment;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.SVFloatingActionButton;
import app.download.logging.LoggerFactory;
import common.core.annotation.ScreenName;

@ScreenName("DownloadList")
public class DownloadListActivity extends PagedActivity implements
		ReconnectListener {

	{
		LoggerFactory.getInstance().getLogger("DownloadListActivity");
	}

	/**
	 * Created in onCreate only after setupViews. onResume and onPause register and unregister its
	 * receivers.
	 */
	protected PlayerDecorator statusPoller;

	private ConnectivityWatcher connectionMonitor;

    /**
     * Reloads the fragment on the current page. The null check covers a layout that has no pager
     * view.
     */
    @Override
    public void refresh() {
        if (getPager() != null)
            refreshPage(getPager().getCurrentItem());
    }

    /**
     * Looks the pager up on every call instead of caching it.
     */
    @Override
	protected ViewPager getPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    private DownloadListFragment downloadsFragment;
    private UpdateFragment updateableFragment;
    private SVFloatingActionButton deleteAllButton;
    private SVFloatingActionButton cancelAllButton;
    /**
     * Set in onCreate before setupViews runs, so the adapter can pass it to the UpdateFragment it
     * creates.
     */
    private boolean launchedByUpgrade = false;

    /**
     * For NEW_DOWNLOADS_ADDED, only the downloads tab reloads. For the other registered action,
     * DOWNLOAD_CHANGED, the intent carries two string extras. The database id goes to the
     * downloads tab and the UUID goes to the updates tab, and both tabs receive the same event
     * object.
     */
    private BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(downloadsFragment != null) {
                if ("net.melsafen.jhub.BROADCAST_NEW_DOWNLOADS_ADDED".equals(intent.getAction())) {
                    downloadsFragment.loadDownloads();
                } else {
                    long downloadId = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_DB_ID"));
                    InstallStateEvent message = (InstallStateEvent) intent.getExtras()
                            .getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
                    downloadsFragment.onInstallStateChanged(downloadId, message);
                }
            }
            // This block runs independently of the one above, so it has to exclude the
            // new-downloads action again.
            if(updateableFragment != null && !"net.melsafen.jhub.BROADCAST_NEW_DOWNLOADS_ADDED".equals(intent.getAction())){
                long downloadUuid = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
                InstallStateEvent message = (InstallStateEvent) intent.getExtras()
                        .getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
                updateableFragment.onInstallStateChanged(downloadUuid, message);
            }
        }
    };

    /**
     * Reloads every attached UpdateFragment once the data update is done; fragments of any
     * other type ignore it. A null list means there is nothing to reload.
     */
    private BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            if (fragments == null)
                return;

            for (Fragment fragment : fragments) {
                if (fragment instanceof UpdateFragment) {
                    UpdateFragment upt = ((UpdateFragment) fragment);
                    upt.loadUpdates(false, true);
                }
            }
        }
    };

    /**
     * Changes the cancel-all button only when the calling fragment's class matches the page being
     * shown, so a fragment on an off-screen page cannot change it. For example, page 0 calling
     * while page 2 is visible does nothing. isInstance also matches subclasses.
     */
    public  void setActiveFragment(BaseFragment f, boolean t) {
        Class<? extends BaseFragment> c = f.getClass();
        BaseFragment current = BaseFragment
                .findByPosition(getSupportFragmentManager(), getPager().getCurrentItem());

        if (c.isInstance(current)) {
            cancelAllButton.setActive(t);
        }
    }

    /**
     * Uses the same current-page check as setActiveFragment, but drives the delete-all button.
     */
    public void setInactiveFragment(BaseFragment f, boolean t) {
        Class<? extends BaseFragment> c = f.getClass();
        BaseFragment current = BaseFragment
                .findByPosition(getSupportFragmentManager(), getPager().getCurrentItem());

        if (c.isInstance(current)) {
            deleteAllButton.setActive(t);
        }
    }

    /**
     * On each finger-down, and only once the pager has an adapter, this calls isKeepAlive on the
     * current page's fragment. Every event then continues to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        ViewPager pager = getPager();

        if (pager.getAdapter() != null) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                BaseFragment f = BaseFragment.findByPosition(getSupportFragmentManager(), pager.getCurrentItem());
                if (f != null) {
                    f.isKeepAlive();
                }
            }
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * The back press is swallowed whenever consumeBackPressed returns true. Otherwise the default
     * behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (consumeBackPressed())
            return;

        super.onBackPressed();
    }

    private void refreshPage(int position) {
        BaseFragment.reloadAt(getSupportFragmentManager(), position);
    }

    /**
     * Returns the current fragment's isRefreshable result. It returns false when there is no
     * adapter yet or no fragment at that position.
     */
    private boolean consumeBackPressed() {
        ViewPager pager = getPager();

        if (pager.getAdapter() != null) {
            BaseFragment f = BaseFragment.findByPosition(getSupportFragmentManager(), pager.getCurrentItem());
            if (f != null) {
                return f.isRefreshable();
            }
        }
        return false;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme is applied before setupViews calls setContentView, so the layout is inflated
        // with it.
        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);

		connectionMonitor = new ConnectivityWatcher(this);

		// Marks a launch from "upgrade all" and clears the update notification. The flag is later
		// handed to the updates tab.
		if (getIntent().hasExtra("LAUNCHED_BY_UPGRADE_ALL")) {
            launchedByUpgrade = true;
            NotificationHelper.cancelUpdateNotification();
        }
		// A non-null download redirects to its details screen and finishes before any views or
		// poller exist.
		if (getIntent().hasExtra("PARAM_DWN")) {
			Dwn dwn = (Dwn) getIntent().getSerializableExtra(
					"PARAM_DWN");
			if (dwn != null) {
				ViewUtils.openDownloadDetails(this, dwn, null);
				finish();
				return;
			}
		}
		setupViews();

		statusPoller = new PlayerDecorator(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the fragment references the adapter stored, along with the poller.
        downloadsFragment = null;
        updateableFragment = null;

        statusPoller = null;
    }

    @Override
	protected void onPause() {
		super.onPause();

		// Undoes each registration made in onResume.
		connectionMonitor.unregister(this);

		statusPoller.unregisterReceivers();
		ViewUtils.unregisterReceiverSafely(this, downloadEventReceiver);
        ViewUtils.unregisterReceiverSafely(this, dataUpdateReceiver);
	}

	@Override
	protected void onResume() {
        super.onResume();

		connectionMonitor.register(this);
		statusPoller.registerReceivers();

		IntentFilter filter = new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED");
		filter.addAction("net.melsafen.jhub.BROADCAST_NEW_DOWNLOADS_ADDED");

		// The app's receiver permission restricts delivery to senders that hold it. The null
		// handler runs onReceive on the main thread.
		registerReceiver(downloadEventReceiver, filter,
				JHubApp.me.getReceiverPermission(), null);

        registerReceiver(dataUpdateReceiver,
                new IntentFilter("ACTION_UPDATE_DATA_DONE"),
                JHubApp.me.getReceiverPermission(), null);

        // Reloads the visible page each time the screen returns to the foreground.
        if (getPager() != null)
            refreshPage(getPager().getCurrentItem());
	}

	protected void setupViews() {
        setContentView(R.layout.download_list_activity);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.downloads_and_stuff);
        deleteAllButton = (SVFloatingActionButton) findViewById(R.id.btnDeleteAll);
        // Acts only when the current page is a DownloadListFragment. Taps on other pages are
        // ignored.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment f = BaseFragment.findByPosition(getSupportFragmentManager(), getPager().getCurrentItem());
                if (f instanceof DownloadListFragment) {
                    ((DownloadListFragment) f).restartIfFinished();
                }
            }
        });

        cancelAllButton = (SVFloatingActionButton) findViewById(R.id.btnCancelAll);
        // Uses the same page check as the delete-all button, but asks the fragment to confirm
        // cancelling all downloads.
        cancelAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment f = BaseFragment.findByPosition(getSupportFragmentManager(), getPager().getCurrentItem());
                if (f instanceof DownloadListFragment) {
                    ((DownloadListFragment) f).confirmCancelAll();
                }
            }
        });

        ViewPager pager = getPager();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // On each page switch, removeAt and then reloadAt are called for the newly
                // selected position.
                BaseFragment.removeAt(getSupportFragmentManager(), arg0);
                refreshPage(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The state adapter may call getItem again when fragments are rebuilt, so the two field
        // references always point at the most recently created instances.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must stay in step with the three cases in getItem and getPageTitle.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        downloadsFragment = DownloadListFragment.newInstance(position);
                        return downloadsFragment;
                    case 1:
                        updateableFragment = UpdateFragment.newInstance(position, launchedByUpgrade);
                        return updateableFragment;
                    case 2:
                        return InstalledAppsFragment.newInstance(position);
                    default:
                        return null;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.downloads);
                    case 1:
                        return getString(R.string.updateable);
                    case 2:
                        return getString(R.string.installed_apps);
                    default:
                        return null;
                }
            }
        };

        pager.setAdapter(adapter);

        // A limit of 3 covers both non-visible pages, so all three fragments are kept alive rather
        // than destroyed on swipe.
        pager.setOffscreenPageLimit(3);

        // A deep link's last path segment, lower-cased, picks the tab. "installed" opens page 2,
        // "ignore" or "active" opens page 1, and anything else opens page 0. For example,
        // ".../Active" opens the updates tab.
        Uri dataUri = ViewUtils.normalizeUri(getIntent().getData());
        if (dataUri != null) {
            String tab = dataUri.getLastPathSegment().toLowerCase();
            switch (tab) {
                case "installed":
                    pager.setCurrentItem(2);
                    break;
                case "ignore":
                case "active":
                    pager.setCurrentItem(1);
                    break;
                default:
                    pager.setCurrentItem(0);
            }
        } else {
            // Without a link, the default_tab_index extra chooses the tab. If that extra is
            // absent, the installed tab opens.
            if(getIntent().hasExtra("default_tab_index")){
                pager.setCurrentItem(getIntent().getIntExtra("default_tab_index", 0));
            }else{
                pager.setCurrentItem(2);
            }
        }

        TabLayout tabLayout = (TabLayout)findViewById(R.id.sliding_tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(pager);
        ViewUtils.styleTabs(tabLayout);
        pager.addOnPageChangeListener(pageListener);
	}

}
