/*
 * Reacts to the whole app process moving between foreground and background. On each start it
 * checks for writable storage; if there is none, it shows a toast and sends the user to the home
 * screen. One second later it walks the download queue, and each entry is either handed to the
 * installer or has its download state cleared. The inForeground flag is shared by the lifecycle
 * callbacks and the delayed task, so a stop within that second skips the install pass.
 */
package net.melsafen.jhub;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.SplitData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.views.Toaster;

public class ApplicationLifecycleObserver implements LifecycleObserver {

    private static ApplicationLifecycleObserver instance;

    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ApplicationLifecycleObserver");

    private boolean inForeground;

    /**
     * Any exception from the storage check counts as no writable storage. A failure to launch the
     * home screen is swallowed, so entering the foreground carries on either way.
     */
    private void ensureStorageAvailable() {
        try {
            FileStorage.checkWritableStorage();
        } catch (Exception e) {
            logger.info("No writable Storage found on device, model is " + android.os.Build.MODEL);
            Toaster.makeText(JHubApp.me.getBaseContext(), R.string.no_writable_storage, Toast.LENGTH_LONG).show();
            try {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                JHubApp.me.getBaseContext().startActivity(startMain);
            } catch (Exception e1) {
            }
        }
    }

    private void installPendingPackages() {
        // The handler is bound to the calling thread's looper, and lifecycle events arrive on the
        // main thread, so the install pass runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // The flag is checked again after the delay because the app may have gone to
                    // the background in the meantime.
                    if (!ApplicationLifecycleObserver.this.inForeground) {
                        return;
                    }
                    NotificationHelper.cancelDownloadNotification();
                    List<Dwn> dlq = AppService.getInstance().getDownloadQueue();

                    for (Dwn dwn : dlq) {
                        List<File> fileList = new ArrayList();

                        // The file list always starts with the base APK for the package and
                        // version code, then adds one file per split id stored for this download.
                        File baseFile = FileStorage.getApkFile(dwn.getPackageName(), String.valueOf(dwn.getVersionCode()));
                        fileList.add(baseFile);
                        List<SplitData> splits = AppService.getInstance().getSplits(dwn.getId());
                        if (splits != null) {
                            for (SplitData splitData : splits) {
                                fileList.add(FileStorage.getSplitApkFile(dwn.getPackageName(), String.valueOf(dwn.getVersionCode()), splitData.getSplitId()));
                            }
                        }

                        // This stops at the first missing file, so one absent split is enough to
                        // block installing the whole set.
                        boolean allFilesExist = true;
                        for (File file : fileList) {
                            allFilesExist = allFilesExist && file.exists();
                            if (!allFilesExist) {
                                break;
                            }
                        }

                        // When isVersionOlder returns false, the download state is cleared without
                        // installing. Otherwise, missing files also clear it, and only a complete
                        // set reaches the installer.
                        if (!AppService.getInstance().isVersionOlder(dwn.getPackageName(), dwn.getVersionCode())) {
                            AppService.getInstance().updateDownloadState(dwn.getPackageName(), dwn.getVersionCode(), false);
                        } else if (!allFilesExist || fileList.isEmpty()) {
                            AppService.getInstance().updateDownloadState(dwn.getPackageName(), dwn.getVersionCode(), false);
                        } else {
                            ApkInstallUtil.installDownload(JHubApp.me.getBaseContext(), dwn, fileList);
                        }
                    }
                } catch (Exception e) {
                    // One exception ends the pass, so queue entries after the failing one wait for
                    // the next foreground entry.
                    ApplicationLifecycleObserver.this.logger.error("unable to prop install", e);
                }
            }
        }, 1000);
    }

    /**
     * The instance is created lazily without locking, and JHubApp.onCreate fetches it on the main
     * thread when registering it.
     */
    public static ApplicationLifecycleObserver getInstance() {
        if (instance == null) {
            instance = new ApplicationLifecycleObserver();
        }
        return instance;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        inForeground = false;
        logger.info("background");
    }

    /**
     * The flag is set before the install pass is scheduled, so the delayed check sees true unless
     * a stop follows.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        inForeground = true;
        logger.info("foreground");
        ensureStorageAvailable();
        installPendingPackages();
    }
}
