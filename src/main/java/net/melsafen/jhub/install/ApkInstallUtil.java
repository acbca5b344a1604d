/*
 * Hands downloaded APK files to the Android package installer. installContent and installDownload
 * take title, package name and version from a SonContent or Dwn and call installPackage, which
 * records the download through AppService. Only while the app is in the foreground does it then
 * open the system installer for one file, or start ApkInstallerActivity for several. In the
 * background it shows a download-complete notification instead.
 */
package net.melsafen.jhub.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.ApplicationLifecycleObserver;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.exception.ServiceException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.activity.ApkInstallerActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.PreferenceStore;

public class ApkInstallUtil {

    static Logger logger = LoggerFactory.getFactory().getLogger("ApkInstallUtil");

    public static void installApkFile(Context context, File file) {
        Intent promptInstall;

        if (Build.VERSION.SDK_INT >= 24) {

            // This call sits outside the try, so a file outside the provider's configured paths
            // throws IllegalArgumentException to the caller and never reaches the fallback.
            Uri fromFile = FileProvider.getUriForFile(context,
                    context.getString(R.string.file_provider_authority), file);
            try {
                promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                promptInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "net.melsafen.jhub.charkhune");
                promptInstall.setData(fromFile);
                promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(promptInstall);
                return;
            } catch (Exception ex) {
                promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                promptInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "net.melsafen.jhub.charkhune");
                promptInstall.setDataAndType(fromFile, "application/vnd.android.package-archive");
                promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

        } else {
            // Below API 24 a plain file URI is accepted, so no grant flag is set.
            Uri fromFile = Uri.fromFile(file);
            promptInstall = new Intent(Intent.ACTION_VIEW);
            promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            promptInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "net.melsafen.jhub.charkhune");
            promptInstall.setDataAndType(fromFile, "application/vnd.android.package-archive");
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(promptInstall);
    }

    public static void installPackage(Context context, String title, String packageName,
                                      Long versionCode, final List<File> files, final InstallCallback installCallback) {

        try {
            // onComplete runs first, before the record is written or any installer starts, and it
            // runs even when a later step fails.
            if (installCallback != null)
                installCallback.onComplete();

            // mark packages that are not installed yet
            if (!packageName.equals("net.melsafen.jhub.charkhune")
                    && PreferenceStore.getStringPref(JHubApp.me,
                    "PREFS_SHORTCUT_D").equals("true")) {
                // NameNotFoundException means the package is absent. Only then is the flag named
                // PREFS_SHORTCUT_D_ plus the package name set; the app's own package never gets
                // it.
                try {
                    context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    PreferenceStore.putBooleanPref(context,
                            "PREFS_SHORTCUT_D_" + packageName, true);
                }
            }

            Integer downloadId = AppService.getInstance().addDownloadRecord(packageName, versionCode,
                    true);

            if (ApplicationLifecycleObserver.getInstance().isInForeground()) {
                // Exactly one file goes straight to the system installer. An empty list or several
                // files take the split-package path.
                if (files.size() == 1) {
                    // only single apk file
                    AppService.getInstance().updateDownloadState(packageName, versionCode, false);
                    installApkFile(context, files.get(0));
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 21) {

                        // split packages are installed from api 21 on

                        Intent installerActivity = new Intent(context, ApkInstallerActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an ApkInstallerActivity already on top
                        // rather than stacking a new one. NEW_TASK is required when context is not
                        // an Activity.
                        installerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        installerActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        installerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(installerActivity);

                    } else {
                        logger.warn("Can't install split apks in devices bellow api 21");
                        // Below API 21 the download is marked, the files are deleted, and the
                        // package-changed broadcast is sent with no installer opened.
                        AppService.getInstance().updateDownloadState(packageName, versionCode, false);
                        ObbFileHelper.FileStorage.deleteFiles(files, true);
                        BroadcastHelper.sendBroadcast("net.melsafen.jhub.BROADCAST_PACKAGE_CHANGED", null);
                    }
                }
            } else {
                // The notification carries the id returned by addDownloadRecord above.
                NotificationHelper.showDownloadCompleteNotification(title, downloadId);
            }
        } catch (ServiceException e) {
            // A ServiceException from the record or state calls still lets a single APK reach the
            // installer. Several files are deleted instead.
            logger.error("download data lost!", e);
            if (files.size() == 1) {
                installApkFile(context, files.get(0));
            } else {
                ObbFileHelper.FileStorage.deleteFiles(files, true);
                BroadcastHelper.sendBroadcast("net.melsafen.jhub.BROADCAST_PACKAGE_CHANGED", null);
            }
        }
    }

    /**
     * Both wrappers pass a null callback, so installPackage skips onComplete for them.
     */
    public static void installContent(Context context, SonContent sonContent,
                                      List<File> downloadedFiles) {
        installPackage(context, sonContent.getTitle(), sonContent.getPackageName(),
                sonContent.getVersionCode(), downloadedFiles, null);
    }

    public static void installDownload(Context context, Dwn download,
                                       List<File> downloadedFiles) {
        installPackage(context, download.getTitle(), download.getPackageName(),
                download.getVersionCode(), downloadedFiles, null);
    }
}
