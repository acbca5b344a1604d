/*
 * Drives the app's path from a finished download to installation under Robolectric, against the
 * stub server. Each test signs in (or only serves the stub) and downloads content through
 * DownloadManager and the AppDownloadService it starts, then checks where the finished file goes.
 * ApplicationLifecycleObserver's foreground or background state decides whether an install starts
 * at once or waits in AppService's download queue. Split sets go through ApkInstallerActivity and
 * a PackageInstaller session whose remote side is a do-nothing proxy. Package-added broadcasts are
 * handed straight to PCRReceiver, and @After puts the process back in the background.
 */
package net.melsafen.jhub.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;


import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.ApplicationLifecycleObserver;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.broadcast.PCRReceiver;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.ApkInstallerActivity;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppDownloadService;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.PushNotifier;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.widgets.UpdateWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/** A finished app download goes to the installer: the system's for one apk, an installer session for a split set. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /** Downloads a content's apk and obb as the content page's download does, until each ends. */
    static List<Dwn> download(Application app, long uuid) throws Exception {
        // Fetches the content record for uuid through the service client and turns it into one Dwn
        // per file of kind "APP", as the content page's download does; all of them are enqueued
        // together.
        List<Dwn> downloads = ViewUtils.createDownloads(JHubServiceClient.parsePublicKey().getContent(null, uuid, null), "APP");
        DownloadManager.getInstance().enqueueAll(app, downloads);
        for (Dwn d : downloads)
            Wait.until(() -> {
                // Robolectric only records service starts, so each recorded start of
                // AppDownloadService is built and given its start command here.
                // getNextStartedService removes entries as it reads them, so starts of any other
                // service are dropped.
                for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
                    if (start.getComponent().getClassName().equals(AppDownloadService.class.getName()))
                        Robolectric.buildService(AppDownloadService.class, start).create().startCommand(0, 1);
                // Done once the status's ordinal is past PROGRESS, so any later state (DONE or
                // FAILED in these tests) ends the wait; this depends on the enum's declaration
                // order.
                return AppService.getInstance().getDownload(d.getId()).getStatus().ordinal() > Dwn.DownloadStatus.PROGRESS.ordinal();
            });
        return downloads;
    }

    /**
     * Gathers the activity's visible texts through BuyContentTestAccess into one string for
     * contains-checks.
     */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        BuyContentTestAccess.texts(activity, out);
        return out.toString();
    }

    /** The process goes to the background when a test ends, as the other tests expect it. */
    @After
    public void background() {
        ApplicationLifecycleObserver.getInstance().onEnterBackground();
    }

    @Test
    public void downloadedApkIsInstalledWhenTheAppComesToForeground() throws Exception {
        BuyContentTestAccess.signIn("09120000018", "installer1");
        Application app = RuntimeEnvironment.getApplication();
        // Going to the background before the download makes the finished apk wait in the queue
        // instead of reaching the installer.
        ApplicationLifecycleObserver.getInstance().onEnterBackground();
        // Content 101 is the stub server's single-apk app; the install's data later names
        // example.notes.
        download(app, 101);
        // In the background the install waits in the queue; it goes to the system installer once the app is in front.
        assertEquals(1, AppService.getInstance().getDownloadQueue().size());
        ApplicationLifecycleObserver.getInstance().onEnterForeground();
        // The foreground switch starts the installer through the main looper, so the looper is
        // stepped until an activity start is recorded.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent's data points at the downloaded apk, whose path contains the package
        // name.
        assertTrue(install.getData().toString(), install.getData().toString().contains("example.notes"));
    }

    @Test
    public void splitSetIsInstalledInOneSessionAndItsObbMovedOnceInstalled() throws Exception {
        BuyContentTestAccess.signIn("09120000014", "installer2");
        Application app = RuntimeEnvironment.getApplication();
        // In the foreground a finished split set starts ApkInstallerActivity at once; that is the
        // first recorded activity start read below.
        ApplicationLifecycleObserver.getInstance().onEnterForeground();
        // Content 201 is a split set: every one of its downloads must end DONE, and both split
        // files of version "12" must be on disk.
        for (Dwn d : download(app, 201))
            assertEquals(Dwn.DownloadStatus.DONE, AppService.getInstance().getDownload(d.getId()).getStatus());
        assertTrue(FileStorage.getSplitFile("example.blocks", "12", 2011L).exists() && FileStorage.getSplitFile("example.blocks", "12", 2012L).exists());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ApkInstallerActivity.class.getName(), start.getComponent().getClassName());
        List<Runnable> writer = new ArrayList<>();
        // The writer list collects the installer's background task instead of running it, so its
        // session exists before anything is written to it.
        ApkInstallerActivity installer = startInstaller(start, writer);
        // Runs the held writer on the test thread; its result is then posted to the main looper.
        writer.forEach(Runnable::run);
        // The written session is committed as the writer's result reaches the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        PackageInstaller packages = app.getPackageManager().getPackageInstaller();
        // The host's installer never completes a session by itself, so the first session is marked
        // as succeeded, which lets the installer screen finish.
        shadowOf(packages).setSessionSucceeds(packages.getAllSessions().get(0).getSessionId());
        Wait.until(installer::isFinishing);
        assertTrue(installer.isFinishing());

        // The system reports the package added: the obb goes where the game reads it.
        File obb = FileStorage.getObbFile("example.blocks", "main.12.example.blocks.obb");
        // Finishing the install does not move the obb; only the package-added report below does.
        assertFalse(obb.exists());
        // Version 12 matches the split set's version code.
        added(app, "example.blocks", 12);
        Wait.until(obb::exists);
        assertTrue(obb.exists());
    }

    @Test
    public void openDownloadsTabShowsTheFinishedDownload() throws Exception {
        BuyContentTestAccess.signIn("09120000017", "installer5");
        Application app = RuntimeEnvironment.getApplication();
        // Opens the downloads list on tab 0 before anything is downloaded, so the empty text "No
        // downloads" is seen first.
        Activity list = Robolectric.buildActivity(DownloadListActivity.class,
                new Intent(app, DownloadListActivity.class).putExtra("default_tab_index", 0)).setup().get();
        Wait.until(() -> texts(list).contains("No downloads"));
        // In the background the finished download stays queued, so it shows as a row with an
        // install button instead of launching the installer.
        ApplicationLifecycleObserver.getInstance().onEnterBackground();
        download(app, 101);
        // The download's broadcasts reload the open tab.
        Wait.until(() -> texts(list).contains("Notes\n"));
        String shown = texts(list);
        assertTrue(shown, shown.contains("Notes\n"));
        // Its install button hands it to the system installer.
        ApplicationLifecycleObserver.getInstance().onEnterForeground();
        // Back in the foreground, the row's install button goes straight to
        // ACTION_INSTALL_PACKAGE.
        list.findViewById(R.id.btnInstall).performClick();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelWhileTheSessionIsWrittenDropsTheQueuedInstall() throws Exception {
        BuyContentTestAccess.signIn("09120000016", "installer4");
        Application app = RuntimeEnvironment.getApplication();
        // In the background the downloaded split set stays in the queue.
        ApplicationLifecycleObserver.getInstance().onEnterBackground();
        download(app, 201);
        assertFalse(AppService.getInstance().getDownloadQueue().isEmpty());
        // The installer is started by hand and its writer list is never run, so the session stays
        // unwritten while cancel is tapped.
        ApkInstallerActivity installer = startInstaller(new Intent(app, ApkInstallerActivity.class), new ArrayList<>());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog names the content being installed.
        assertTrue(((TextView) progress.findViewById(R.id.dialogpal_message)).getText().toString().contains("Blocks"));
        // button2 is the dialog's negative button: it must end the installer screen and empty the
        // queue.
        progress.findViewById(android.R.id.button2).performClick();
        Wait.until(() -> installer.isFinishing() && AppService.getInstance().getDownloadQueue().isEmpty());
        assertTrue(installer.isFinishing());
        assertTrue(AppService.getInstance().getDownloadQueue().isEmpty());
    }

    @Test
    public void patchOfTheInstalledApkGivesTheNewApkAndOneFailingItsCrcIsRefused() throws Exception {
        BuyContentTestAccess.signIn("09120000015", "installer3");
        Application app = RuntimeEnvironment.getApplication();
        ApplicationLifecycleObserver.getInstance().onEnterForeground();
        // Registers example.notes version 2 as installed, with its sourceDir at a file in the
        // app's files dir, so a patch download reads that file as the base apk.
        File installed = new File(app.getFilesDir(), "base.apk");
        PackageInfo notes = new PackageInfo();
        notes.packageName = "example.notes";
        notes.versionCode = 2;
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = installed.getPath();
        shadowOf(app.getPackageManager()).installPackage(notes);
        // Where the patched version 3 apk is written if the patch passes.
        File apk = FileStorage.getApkFile("example.notes", "3");

        // The installed apk is not the server's version 2: the patched apk fails the apk-crc check.
        Files.write(installed.toPath(), StubServer.apk(102, 2));
        Dwn download = download(app, 101).get(0);
        // The failed check marks the download FAILED, leaves no apk file and posts a notification
        // with the patch-crc error; the loop joins every notification's text so any one of them
        // can match.
        assertEquals(Dwn.DownloadStatus.FAILED, AppService.getInstance().getDownload(download.getId()).getStatus());
        assertFalse(apk.exists());
        String shown = "";
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            shown += n.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(shown, shown.contains(app.getString(R.string.error_crc_patch)));

        // With the base apk the server patches from, the result equals the stub's version 3 bytes
        // and the install starts.
        Files.write(installed.toPath(), StubServer.apk(101, 2));
        download = download(app, 101).get(0);
        assertEquals(Dwn.DownloadStatus.DONE, AppService.getInstance().getDownload(download.getId()).getStatus());
        assertArrayEquals(StubServer.apk(101, 3), Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void updateSyncRefreshesTheWidgetAndAnAddedPackageIsReported() throws Exception {
        // No sign-in here: serve alone starts the stub server and creates the providers.
        Application app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        PackageInfo calc = new PackageInfo();
        calc.packageName = "example.calc";
        calc.versionCode = 5; // the server has 7
        shadowOf(app.getPackageManager()).installPackage(calc);
        // Starts the updates sync the way a push aimed at the update fragment does.
        PushNotifier.notifyUser(app, PushNotifier.Trigger.UPDATE_FRAGMENT);
        // The sync's end reaches the update widget (the host's widget manager can't show what it sets).
        Wait.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_UPDATE_DATA_DONE".equals(i.getAction())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_UPDATE_DATA_DONE".equals(i.getAction())));
        // One update is counted: calc installed at 5 against the server's 7.
        assertEquals(1, JHubApp.me.getUpdateCount(false));
        // The first receiver registered for the sync's end broadcast is the update widget, which
        // is checked here because the widget's content can't be read.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("ACTION_UPDATE_DATA_DONE")).get(0) instanceof UpdateWidgetProvider);

        // The update is installed: it leaves the updates list and the server hears of it.
        added(app, "example.calc", 7);
        // Both the count and the server's change log are awaited, since the list update and the
        // report to the server may land at different looper steps.
        Wait.until(() -> JHubApp.me.getUpdateCount(false) == 0 && StubServer.packageChanges().toString().contains("example.calc"));
        assertEquals(0, JHubApp.me.getUpdateCount(false));
        String changes = StubServer.packageChanges().toString();
        // Checks the change's JSON as far as the version; the trailing comma leaves the fields
        // after it unchecked.
        assertTrue(changes, changes.contains("{\"action\":\"ADD\",\"packageName\":\"example.calc\",\"versionCode\":7,"));
    }

    /**
     * Starts the installer screen with its session writer held back, and gives the host's session
     * (which lacks the system's) the progress call the writer makes.
     */
    static ApkInstallerActivity startInstaller(Intent start, List<Runnable> writer) throws Exception {
        // While the activity starts, AsyncTask work goes into writer instead of an executor, so
        // the session writer is held back.
        ShadowPausedAsyncTask.overrideExecutor(writer::add);
        ApkInstallerActivity installer = Robolectric.buildActivity(ApkInstallerActivity.class, start).setup().get();
        PackageInstaller packages = installer.getPackageManager().getPackageInstaller();
        // Waits until the activity has created its session, then restores the normal executor so
        // later tasks run.
        Wait.until(() -> !packages.getAllSessions().isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Replaces the session's mSession field with a proxy that answers every method with null,
        // so the writer's calls on the session don't fail on the host; a method returning a
        // primitive could not be answered this way.
        Object session = packages.openSession(packages.getAllSessions().get(0).getSessionId());
        Field remote = PackageInstaller.Session.class.getDeclaredField("mSession");
        remote.setAccessible(true);
        Class<?> type = Class.forName("android.content.pm.IPackageInstallerSession");
        remote.set(session, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null));
        return installer;
    }

    /** The system installs a package and broadcasts it. */
    static void added(Application app, String packageName, int versionCode) throws Exception {
        // The package is registered with the shadow package manager before the broadcast, so the
        // receiver finds it installed at the given version.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The host registers manifest receivers without their data filter: the broadcast goes to the receiver as the system delivers it.
        new PCRReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_UID, 10200));
    }
}
