/*
 * The application class, whose onCreate builds global state that other classes read through its
 * static fields, above all me. The order is: load the native library, assign me and logging, load
 * server hosts and the key, register the lifecycle observer, read the bundle parameters from
 * assets, then set up storage, cache, SDK and the crash handler. After that it prepares the native
 * tools with the app's own APK path, readies the database, resumes pending downloads, sets the
 * update alarm, runs version-change cleanup and starts the schedule service. The class also offers
 * small helpers: a file CRC32, a capped update count for badges, and toasts posted to the main
 * thread.
 */
package net.melsafen.jhub;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.download.analytics.App;
import app.download.http.CacheUtils;
import app.download.logging.LoggerFactory;

import common.app.BaseApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.ScheduleService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.FileCrashLogger;
import net.melsafen.jhub.util.MelsafenNativeTools;
import net.melsafen.jhub.util.UpdateAlarmHelper;
import net.melsafen.jhub.views.Toaster;

import vendor.sdk.core.client.api.session.SdkSession;
import vendor.sdk.core.client.api.setup.SdkSetup;

public class JHubApp extends BaseApplication {

    public static String bundlePackageName;
    public static int bundleVersionCode;
    public static Long uuid;
    public static String contentType;

    public static Long campaignId;
    public static Long hostId;
    public static String analyticTag;
    public static String analyticTag2;
    public static String analyticTag3;

    public static JHubApp me;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    static LoggerFactory.Logger logger;
    /**
     * The map starts empty and nothing in this class fills it.
     */
    public static HashMap<String, String> referrerHashMap = new HashMap<>();;
    public static String assetApkPath = "apk/bundle.apk";

    /**
     * The file is read in 10 KB chunks, and the result is the CRC32 as a non-negative value below
     * 2^32. Any error, such as a missing file, is logged and gives null.
     */
    public static Long computeFileCrc32(String file) {
        try {
            Checksum checksum = new CRC32();
            FileInputStream in = new FileInputStream(file);
            int streamLengthCount = 0;
            byte[] buff = new byte[10240];
            while (-1 != (streamLengthCount = in.read(buff, 0, buff.length))) {
                checksum.update(buff, 0, streamLengthCount);
            }
            in.close();
            return checksum.getValue();
        } catch (Exception e) {
            logger.error("Could not analyze file for CRC32", e);
            return null;
        }
    }

    /**
     * The count is the pending updates plus, when asked, the unread cloud messages, capped at 99.
     * For example, 95 updates and 10 unread messages give 99, and any Throwable gives 0.
     */
    public int getUpdateCount(boolean showCloudMessageUnread) {
        int count = 0;
        try {
            List<UpdateData> updates;
            // The updates are read while holding the lock of the updateDao object, so this read
            // waits for any other code synchronized on that same object.
            synchronized (AppService.getInstance().updateDao) {
                updates = AppService.getInstance().getUpdates(false);
            }

            if (showCloudMessageUnread) {
                count += AppService.getInstance().countUnreadCloudMessages();
            }
            if (updates != null) {
                count += updates.size();
            }
        } catch (Throwable e) {
            logger.error("failed setting updatenumber", e);
            return 0;
        }
        return count > 99 ? 99 : count;
    }

    public String getReceiverPermission() {
        // The permission name is built from the runtime package name. For example, a package "a.b"
        // gives "a.b.permission.BroadcastReceiver".
        return getPackageName() + ".permission.BroadcastReceiver";
    }

    public void showMessage(Intent intent, final String message) {
        // Posting to the main looper lets callers on any thread show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toaster.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public Typeface getSansTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.sans);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The native library is loaded before anything else runs, ahead of the native tools
        // prepared later in this method.
        System.loadLibrary("jhub");
        // me is assigned early because the lifecycle observer and DeviceCapabilities reach the
        // context through it.
        me = this;
        LoggerFactory.init("JHubApp");
        logger = LoggerFactory.getInstance().getLogger("JHubApp");
        ServerUrls.loadHttpsHost();
        ServerUrls.loadResourceHost();
        JSonService.loadPublicKey();
        // From now on, each process start triggers the observer's storage check and install pass.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(ApplicationLifecycleObserver.getInstance());
        try {
            Properties prop = new Properties();
            // Every key is optional. A missing key leaves its static field at its default: null
            // for the objects and 0 for bundleVersionCode.
            InputStream inStream = getAssets().open("apk/params.properties");
            prop.load(inStream);
            if (prop.containsKey("bundle.packageName")) {
                bundlePackageName = prop.getProperty("bundle.packageName");
            }
            try {
                // uuid and versionCode share one try block. For example, "bundle.uuid=abc" throws
                // before versionCode is parsed, so bundleVersionCode stays 0.
                if (prop.containsKey("bundle.uuid")) {
                    uuid = Long.parseLong(prop.getProperty("bundle.uuid"));
                }
                if (prop.containsKey("bundle.versionCode")) {
                    bundleVersionCode = Integer.parseInt(prop.getProperty("bundle.versionCode"));
                }
            } catch (Exception e) {
            }
            if (prop.containsKey("bundle.contentType")) {
                contentType = prop.getProperty("bundle.contentType");
            }
            if (prop.containsKey("campaign.id")) {
                try {
                    campaignId = Long.parseLong(prop.getProperty("campaign.id"));
                } catch (Exception e) {
                }
            }
            if (prop.containsKey("host.id")) {
                try {
                    hostId = Long.parseLong(prop.getProperty("host.id"));
                } catch (Exception e) {
                }
            }
            if (prop.containsKey("analytic.tag")) {
                analyticTag = prop.getProperty("analytic.tag");
            }
            if (prop.containsKey("analytic.tag2")) {
                analyticTag2 = prop.getProperty("analytic.tag2");
            }
            if (prop.containsKey("analytic.tag3")) {
                analyticTag3 = prop.getProperty("analytic.tag3");
            }
            // The tags are passed on even when some of them are null because their keys were
            // absent.
            App.setAnalyticTags(analyticTag, analyticTag2, analyticTag3);

            inStream.close();
        } catch (Exception e) {
            logger.error("Unable to read properties from asset");
        }

        FileStorage.init();
        CacheUtils.init();
        CacheUtils.setEnabled(true);
        new SdkSetup();
        new SdkSession(this);
        // The crash handler is installed only at this point, so crashes earlier in onCreate do not
        // reach it.
        Thread.setDefaultUncaughtExceptionHandler(FileCrashLogger.getInstance());
        DeviceInfo.initNetworkIdent();

        ApplicationInfo appInfo = null;
        PackageManager packageManager = getPackageManager();
        try {
            // This looks up the APK path of the package net.melsafen.jhub.charkhune for the native
            // tools below.
            appInfo = packageManager.getApplicationInfo("net.melsafen.jhub.charkhune", 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        MelsafenNativeTools.prepareAndroid(appInfo.sourceDir);

        DbHelper dbHelper = new DbHelper(this);
        // A writable database is opened once and closed, so any creation or upgrade done on open
        // happens before the download manager loads its pending entries.
        dbHelper.getWritableDatabase().close();
        // Pending downloads are loaded first so that resumePending has entries to continue.
        DownloadManager.getInstance().loadPending();
        DownloadManager.getInstance().resumePending();

        UpdateAlarmHelper.ensureUpdateAlarm(this);

        // Cleanup runs only when a version code was stored before and differs from 43401. For
        // example, a stored 43300 starts it, while 0 (nothing stored) or 43401 skip it. It runs on
        // a new thread so file deletion does not block startup.
        int oldVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("versionCode", 0);
        if (43401 != oldVersionCode) {
            if (oldVersionCode != 0) {
                new Thread(new Runnable() {
                    public void run() {
                        FileStorage.removeOldVersionFiles();
                        FileStorage.clearCache(true);
                    }
                }).start();
            }
        }
        // The schedule service is started last, after storage, database and downloads are ready.
        startService(new Intent(this, ScheduleService.class));
    }
}
