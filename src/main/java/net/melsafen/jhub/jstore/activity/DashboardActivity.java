/*
 * Hosts the main store screen: a one-page pager holding a dashboard fragment, a title search bar
 * placed into a placeholder, and a side drawer from the parent activity. onCreate builds the views
 * in a fixed order and sets a ready flag last. onResume then starts a single campaign fetch,
 * refreshes the updates badge and the force-update dialog, and registers broadcast receivers that
 * onPause removes again. Sign-in, download and update-data broadcasts refresh the token and
 * reload, show or hide fragments through BaseFragment. Fetched campaigns appear as a chain of
 * dialogs, one after another, while this screen is the top activity of the top task.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.TimeZone;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonCampaignList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.DashboardFragment;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.service.PushMessageHandler;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.jhub.views.XViewPager;

@ScreenName("Dashboard")
public abstract class DashboardActivity extends DrawerActivity implements View.OnClickListener, ReconnectListener {
    protected LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DashboardActivity");

    protected SearchBarController titleSearch;

    private PlayerDecorator receiverManager;
    protected XViewPager viewPager;
    private ConnectivityWatcher tracker;

    protected Toast exitToast;
    /**
     * Any download-change broadcast makes every BaseFragment in the support fragment manager show
     * itself again; it is only registered between onResume and onPause.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseFragment.showAll(getSupportFragmentManager());
        }
    };

    /**
     * Holds the running campaign fetch so that a new check, or onDestroy, can cancel the previous
     * one.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> campaignTask;

    /**
     * Serves both sign-in and sign-out broadcasts: with an account present it fetches a fresh
     * token, otherwise it clears the stored token, and in both cases it reloads the fragments.
     */
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AccountUtil.getAccount() != null) {
                refreshAccount();
            } else {
                authFetcher.setAuthToken(null);
            }
            refreshCurrentFragment();
        }
    };

    /**
     * When update data is refreshed, the badge and the force-update check run again before the
     * fragments are hidden.
     */
    private BroadcastReceiver updateDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUpdatesBadge();
            checkAppUpdate();
            BaseFragment.hideAll(getSupportFragmentManager());
        }
    };
    /**
     * True from the end of onCreate until the first campaign check starts; startCampaignCheck
     * clears it and nothing in this class sets it again, so each activity instance fetches
     * campaigns at most once.
     */
    private boolean ready;

    /**
     * Must run after setContentView, because the fragment replaces the view with id
     * linTitleSearchFragmentPlaceholder; the controller wraps that same fragment instance so that
     * later search and back calls reach it.
     */
    private void setupSearchFragment() {
        TitleSearchFragment titleFragment = TitleSearchFragment.newInstance(R.layout.dashboard_title_search_fragment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.linTitleSearchFragmentPlaceholder, titleFragment);
        fragmentTransaction.commit();
        titleSearch = new SearchBarController(titleFragment);
    }

    /**
     * Starts the campaign fetch only if no check has run yet, so repeated callbacks cannot restart
     * it.
     */
    @Override
    public void onTextReceived(String text) {
        if (ready) {
            startCampaignCheck();
        }
    }

    @Override
    public void refresh() {
        refreshCurrentFragment();
    }

    @Override
    protected ViewPager getPager() {
        return viewPager;
    }

    /**
     * Back presses are consumed in order: first by the search bar, then by an open drawer;
     * otherwise the first press shows a press-again toast and a second press within 2500 ms exits
     * through the parent chain.
     */
    @Override
    public void onBackPressed() {
        if (titleSearch.canHandleBack())
            return;
        if (getDrawerLayout().isDrawerOpen(5)) {
            toggleDrawer();
        } else {
            if (exitToast == null) {
                exitToast = Toaster.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
                exitToast.show();

                // Clearing exitToast after 2500 ms closes the window, so a later press starts over
                // with a new toast instead of exiting.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (exitToast != null)
                            exitToast.cancel();
                        exitToast = null;
                    }
                }, 2500);
            } else {
                if (exitToast != null)
                    exitToast.cancel();
                // A press while exitToast is still set counts as the second press; super runs
                // DrawerActivity's back handling, which checks the drawer again before going
                // further up.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The cardView case has no break: it swaps v for the search button and falls through, so
        // it acts like a click on btnSearch.
        switch (v.getId()) {
            case R.id.cardView:
                v = findViewById(R.id.btnSearch);
            case R.id.l_imgTitle:
            case R.id.btnSearch:
                startSearch(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the process-wide default time zone first, so date handling after this point uses
        // the "Iran" zone id unless something changes it again.
        TimeZone.setDefault(TimeZone.getTimeZone("Iran"));

        // The connectivity watcher is created before super.onCreate so it already exists during
        // parent setup; it is only registered in onResume.
        tracker = new ConnectivityWatcher(this);
        super.onCreate(savedInstanceState);

        resetAlwaysFinish();
        setTheme(R.style.dashboard);
        ActivityThemeHelper.applyTranslucentStatus(this);
        // The layout must be set before the search fragment, drawer and pager setup below, because
        // all of them look up views or fragments by id in it.
        setContentView(getLayoutResId());

        setupSearchFragment();

        receiverManager = new PlayerDecorator(this);

        findViewById(R.id.btnUser).setOnClickListener(userClickListener);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.l_imgTitle).setOnClickListener(this);

        setupDrawer();

        // The subclass's initContent runs before setupViewPager, which then installs its own
        // one-page adapter.
        initContent();

        setupViewPager();

        // The preference key joins the package name with its version code (or the content type
        // with its uuid) and defaults to true, so the prompt shows until false is stored under
        // that exact key; a new version code forms a new key and prompts again. An APK bundle
        // takes precedence when both are set.
        if (JHubApp.bundlePackageName != null &&
                PreferenceStore.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET" + JHubApp.bundlePackageName + JHubApp.bundleVersionCode, true)) {
            ViewUtils.promptInstallAssetApk(this, JHubApp.assetApkPath, JHubApp.bundlePackageName, JHubApp.bundleVersionCode);
        } else if (JHubApp.uuid != null && JHubApp.contentType != null &&
                PreferenceStore.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET" + JHubApp.contentType + JHubApp.uuid, true)) {
            ViewUtils.promptInstallAssetContent(this, JHubApp.contentType, JHubApp.uuid);
        }

        CloudMessagingHelper.broadcastSource(CloudMessagingHelper.SOURCE_UNREGISTERED);

        // Set last, so that the following onResume or a text callback can start the first campaign
        // check only once the views above exist.
        ready = true;
    }

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnUser)
                toggleDrawer();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleSearch = null;
        receiverManager = null;
        viewPager = null;
        // Asks an in-flight campaign fetch to stop; onSuccess also returns early once the activity
        // is finishing.
        if (campaignTask != null) {
            campaignTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the three broadcast receivers, the player receivers and the
        // connectivity watcher are all released here and registered again on the next resume.
        ViewUtils.unregisterReceiverSafely(this, signInReceiver);
        ViewUtils.unregisterReceiverSafely(this, downloadReceiver);
        ViewUtils.unregisterReceiverSafely(this, updateDataReceiver);

        receiverManager.unregisterReceivers();

        tracker.unregister(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With an account but no token yet, the token is fetched first and the campaign check
        // waits; otherwise the check runs only while ready is still true.
        if (AccountUtil.getAccount() != null && getAuthToken() == null) {
            refreshAccount();
        } else if (ready) {
            startCampaignCheck();
        }

        updateUpdatesBadge();
        checkAppUpdate();

        receiverManager.registerReceivers();

        tracker.register(this);

        // The sign-in receiver gets one registration per action, SIGNIN and SIGNOUT, and senders
        // must hold the app's receiver permission.
        registerReceiver(signInReceiver, new IntentFilter("net.melsafen.jhub.SIGNIN"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(signInReceiver, new IntentFilter("net.melsafen.jhub.SIGNOUT"), JHubApp.me.getReceiverPermission(), null);

        registerReceiver(downloadReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getReceiverPermission(), null);

        registerReceiver(updateDataReceiver, new IntentFilter("ACTION_UPDATE_DATA_DONE"), JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart already runs on the UI thread, so runOnUiThread executes checkVersionChange
        // right away.
        CloudMessagingHelper.initCloudMessaging();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkVersionChange();
            }
        });
    }

    /**
     * instantiateItem returns the fragment already attached at the current position, so the search
     * opens in the scope of the visible page; the app bar is expanded first so the search bar can
     * be seen.
     */
    public void startSearch(View v) {
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
        BaseFragment fragment = (BaseFragment) viewPager.getAdapter().instantiateItem(getPager(), getPager().getCurrentItem());
        titleSearch.showSearch(fragment.getScope());
    }

    public abstract int getLayoutResId();

    public TabLayout getTabLayout() {
        return (TabLayout) findViewById(R.id.sliding_tabs);
    }

    /**
     * Position 0 is a DashboardFragment titled with the vitrin string and any other position
     * yields null; the tab strip is hidden because a single page needs no switching.
     */
    public void setupViewPager() {
        viewPager = (XViewPager) findViewById(R.id.viewpager);

        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                if (position != 0)
                    return null;

                return getString(R.string.vitrin);
            }

            @Override
            public Fragment getItem(int position) {
                if (position != 0)
                    return null;
                return DashboardFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);
        getTabLayout().setVisibility(View.GONE);
    }

    /**
     * Clearing ready first stops onResume and onTextReceived from starting another fetch; any
     * earlier task is cancelled before the new one replaces it.
     */
    private void startCampaignCheck() {
        ready = false;
        if (campaignTask != null)
            campaignTask.cancel(true);
        campaignTask = new CampaignTask();
        campaignTask.execute();
    }

    public abstract void initContent();

    public void refreshCurrentFragment() {
        BaseFragment.reloadAll(getSupportFragmentManager());
    }

    /**
     * Example: a count of 3 is formatted through TextFormatter and shown, while 0 hides the badge.
     */
    private void updateUpdatesBadge() {
        TextView tvUpdateCount = (TextView) findViewById(R.id.textTitleUpdatesAvailableCount);
        int updateCount = JHubApp.me.getUpdateCount(true);
        if (updateCount == 0) {
            tvUpdateCount.setVisibility(View.GONE);
        } else {
            tvUpdateCount.setText(TextFormatter.formatNumber(String.valueOf(updateCount)));
            tvUpdateCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes 0 to the always-finish-activities setting only when the app may write system
     * settings, checked with canWrite from Android M on and with the WRITE_SETTINGS permission
     * before that. Any failure is logged so startup continues.
     */
    private void resetAlwaysFinish() {
        boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;

        if (canWriteSettings) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            } catch (Throwable e) {
                logger.error("failed setting config.", e);
            }
        }
    }

    /**
     * Shows campaigns[index] and moves to index + 1 when it closes, so dialogs appear one at a
     * time in list order. A campaign that is null, has no message, is already stored under its
     * PREFS_CAMPAIGN_ key or is currently shown is skipped by recursing straight to the next
     * index.
     */
    private void showCampaign(final List<SonCampaign> campaigns, final int index) {
        try {
            final ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
            // Only the top task is fetched; its topActivity is compared with this class, and on a
            // mismatch the remaining campaigns are dropped.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            // campaigns are shown only while this screen is in front
            if (!getClass().getName().equals(taskInfo.get(0).topActivity.getClassName()))
                return;

            final SonCampaign campaign = campaigns.get(index);
            if (campaign == null || campaign.getMessage() == null ||
                    campaign.getMessage().isEmpty() ||
                    PreferenceStore.getBooleanPref(this, "PREFS_CAMPAIGN_" + campaign.getId(), false)
                            || DialogHelper.isShown(campaign.getId())) {
                showCampaign(campaigns, index + 1);
                return;
            }


            // The skip check above reads the same preference key passed here. Dismissing opens the
            // campaign's button link before moving on, while cancelling moves on without opening
            // it.
            DialogHelper.showCampaign(this, campaign, campaign.getBtnName(),
                    "PREFS_CAMPAIGN_" + campaign.getId(),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ViewUtils.openLink(DashboardActivity.this, campaign.getBtnIntent());
                            showCampaign(campaigns, index + 1);
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showCampaign(campaigns, index + 1);
                        }
                    });
        } catch (Exception ignored) {
            // also ends the chain once the index runs past the list
        }
    }

    /**
     * Requests the campaign list off the UI thread with the current auth token and the app's
     * campaign id; warnings and failures are ignored, so a failed fetch shows nothing.
     */
    private class CampaignTask extends ResultTask<Void, Void, SonCampaignList> {
        @Override
        protected SonCampaignList doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().listCampaigns(getAuthToken(), JHubApp.campaignId);
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonCampaignList result) {

        }

        /**
         * Stops if the activity is finishing or the response has no list; otherwise starts the
         * dialog chain at index 0.
         */
        @Override
        protected void onSuccess(SonCampaignList campaignList) {
            if (isFinishing())
                return;

            if (campaignList == null || campaignList.getCampaigns() == null)
                return;

            showCampaign(campaignList.getCampaigns(), 0);
        }
    }

    /**
     * A force update applies only when the stored update record has a version above the hard-coded
     * threshold and a version name ending in ".f", e.g. "2.1.f" qualifies and "2.1" does not;
     * otherwise an open force-update dialog is dismissed. Dismissing the dialog starts the notify
     * service and shows progress, and cancelling it finishes the activity. Progress is reset on
     * every call from whether a download exists for the same id.
     */
    private void checkAppUpdate() {
        UpdateData updateData = AppService.getInstance().updateDao.findByUuid(Constants.TWO);
        if (updateData != null && updateData.getVersion() > 43401L && updateData.getVersionName() != null && updateData.getVersionName().endsWith(".f")) {
            if (!DialogHelper.isForceUpdateShowing())
                DialogHelper.showForceUpdate(this,
                        getString(R.string.update), getString(R.string.update_market_f), getString(R.string.update), getString(R.string.exit),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                startService(PushMessageHandler.createNotifyIntent(DashboardActivity.this));
                                DialogHelper.setForceUpdateProgress(DashboardActivity.this, true);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }
                );
            DialogHelper.setForceUpdateProgress(this, DownloadManager.getInstance().findDownload(Constants.TWO.longValue()) != null);
        } else if (DialogHelper.isForceUpdateShowing())
            DialogHelper.dismissForceUpdate(this);
    }

    /**
     * The stored versionCode decides what happens: 0 means nothing was stored, so the installed
     * code is saved quietly; a different non-zero value saves the new code, shows the changelog
     * and returns without the storage scan. Example: stored 110 and installed 120 shows the
     * changelog once, and the next start sees 120 and scans.
     */
    private void checkVersionChange() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int exVersion = PreferenceStore.getIntPref(this, "versionCode", 0);

        if (pInfo != null && pInfo.versionCode != exVersion && exVersion != 0) {
            PreferenceStore.putIntPref(this, "versionCode", pInfo.versionCode);
            DialogHelper.showHtmlHintMessage(this, getString(R.string.changes), ViewUtils.readAssetText(this, "html/update_log.html"));
            return;
        } else if (pInfo != null && pInfo.versionCode != exVersion)
            PreferenceStore.putIntPref(this, "versionCode", pInfo.versionCode);

        // The storage scan runs on a new thread so that it does not block onStart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ObbFileHelper.FileStorage.scan(false);
            }
        }).start();
    }
}
