/*
 * Robolectric tests of the store page's action button for apps and games, run against the stub
 * server's content. Each test first shapes the device through shadow package installs with a
 * version code and signing certificate. Empty files placed at storage paths mark downloads as
 * finished. A test then opens a page with ContentPagesTest.open and waits until the button's text
 * matches the expected string. Download starts are read from the shadow's started-service queue,
 * one "versionCode obbData split" entry per intent. The queue is cleared first so only the page's
 * own starts remain. Sending BROADCAST_DOWNLOAD_CHANGED tells an open page to look at the state
 * again. Every file made is deleted after each test.
 */
package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.jstore.activity.ContentPagesTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.Screen;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.viewholder.ContentActionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app and game page's button: install, launch, update, versions, OBB and split downloads, the signing check. */
@RunWith(RobolectricTestRunner.class)
public class AppPageTest {

    Application app = RuntimeEnvironment.getApplication();
    List<File> made = new ArrayList<>();

    @Before
    public void server() throws Exception {
        StartApp.serve(app);
        // Granted before any page opens, so the page's storage permission checks pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app is in the foreground while its page shows; the process lifecycle, bound to the first
        // test's Application under Robolectric, is told so.
        ((androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle())
                .handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START);
    }

    @After
    public void clean() {
        // Files that never appeared are skipped quietly, as File.delete just returns false for
        // them.
        for (File file : made)
            file.delete();
    }

    /** Puts the package on the device, signed with the hex certificate, with a launcher activity. */
    void install(String pkg, int versionCode, String cert) {
        // Tests call this again for the same package to change its version or certificate between
        // steps.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // Signature(String) parses its argument as hex, so "cafe01" and "beef02" give two
        // different three-byte certificates.
        info.signatures = new Signature[]{new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The ".Main" activity, with the MAIN/LAUNCHER filter added below, is what a launch intent
        // for the package resolves to; the launch assertions check this class name.
        android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    File downloaded(File file) throws Exception {
        // Parent folders are created first since storage folders may not exist yet; the file stays
        // empty, and the tests rely only on its presence at the path.
        file.getParentFile().mkdirs();
        file.createNewFile();
        made.add(file);
        return file;
    }

    /** The page's action button once the page shows it. */
    Button action(Activity page) {
        return (Button) ContentPagesTest.view(page, R.id.btnAction);
    }

    /** The page's action button once it offers the action (the page follows the package's and download's state). */
    Button action(Activity page, int text) {
        // Checking the id alone is not enough: the page changes the button's text as the package
        // and download state change, so the text must equal the resource string.
        Wait.until(() -> page.findViewById(R.id.btnAction) instanceof Button && page.findViewById(R.id.btnAction).isShown()
                && page.getString(text).contentEquals(((Button) page.findViewById(R.id.btnAction)).getText()));
        return page.findViewById(R.id.btnAction);
    }

    /** As startedDownloads, once the services were started. */
    List<String> downloadsStarted() {
        // Only the first start is awaited; startedDownloads then drains whatever the queue holds
        // at that moment.
        Wait.until(() -> !shadowOf(app).getAllStartedServices().isEmpty());
        return startedDownloads();
    }

    /** The downloads the services were started for, as "versionCode obb split". */
    List<String> startedDownloads() {
        List<String> out = new ArrayList<>();
        // Missing extras read as 0, null and false, so "3 null false" is version 3 with no OBB and
        // no split; every queued intent is listed, not only downloads.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            out.add(i.getLongExtra("versionCode", 0) + " " + i.getStringExtra("obbData") + " " + i.getBooleanExtra("split", false));
        return out;
    }

    @Test
    public void aDownloadedAppInstallsAndAnInstalledOneLaunches() throws Exception {
        // The apk for version "3" exists before the page opens, so the page offers to install it.
        downloaded(FileStorage.getApkFile("example.notes", "3"));
        Activity page = open("APP", 101);
        Button button = action(page, R.string.install_apk);
        assertEquals(page.getString(R.string.install_apk), button.getText().toString());
        button.performClick();
        // The install button starts an activity, the package installer, rather than a service.
        Intent installer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());

        // Back from the installer, the installed app launches.
        install("example.notes", 3, "cafe01");
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The pause and resume stand for the return from the installer; the wait below expects the
        // launch text after it.
        host.callActivityOnPause(page);
        host.callActivityOnResume(page);
        button = action(page, R.string.lunch);
        assertEquals(page.getString(R.string.lunch), button.getText().toString());
        button.performClick();
        // Launching resolves to the ".Main" activity that install() registered.
        assertEquals("example.notes.Main", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderInstalledAppUpdates() throws Exception {
        // Version 2 is installed, below the version 3 the download list below shows the server
        // offering.
        install("example.notes", 2, "cafe01");
        // Cleared so the started-downloads check sees only what the page starts.
        shadowOf(app).clearStartedServices();
        Activity page = open("APP", 101);
        Button button = action(page, R.string.update);
        assertEquals(page.getString(R.string.update), button.getText().toString());
        button.performClick();
        // One start: version 3, no OBB, not split.
        assertEquals("[3 null false]", downloadsStarted().toString());
        // The hint shown beside it is in the app's regular face, not bold.
        String hint = lib.common.text.TextFormatter.format(page.getString(R.string.update_des_1));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && Screen.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), hint) != null);
        TextView line = (TextView) Screen.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), hint);
        // Both a fake-bold paint and a bold typeface style count as bold here.
        assertFalse(line.getPaint().isFakeBoldText() || (line.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0);
        // Its download done, the page offers to install it.
        downloaded(FileStorage.getApkFile("example.notes", "3"));
        // With the apk now present, the broadcast makes the open page check its state again.
        net.melsafen.jhub.util.BroadcastHelper.sendBroadcast("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED");
        assertEquals(page.getString(R.string.install_apk), action(page, R.string.install_apk).getText().toString());
    }

    @Test
    public void aDownloadIsScheduledFromThePage() throws Exception {
        shadowOf(app).clearStartedServices();
        Activity page = open("APP", 101);
        // The secondary button opens the scheduling dialog, and button1 confirms it.
        ContentPagesTest.view(page, R.id.btnSecondary).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Queued for its window, it does not start: ScheduleService looks whether the window has come.
        Wait.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("net.melsafen.jhub.jstore.service.ScheduleService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        // startedDownloads drains the rest of the queue: nothing else was started, so no download
        // began.
        assertEquals("[]", startedDownloads().toString());
        // The queued download is found by content 101 and version 3.
        net.melsafen.jhub.jstore.model.Dwn dwn = net.melsafen.jhub.jstore.service.DownloadManager.getInstance().findDownload(101L, 3L);
        // Times are minutes from midnight: 120 / 60 = 2 and 420 / 60 = 7, the 02:00 to 07:00
        // window the downloads list must show below.
        assertEquals("120-420", dwn.getStartTimeMin() + "-" + dwn.getEndTimeMin());
        // The downloads screen shows its window.
        Activity list = org.robolectric.Robolectric.buildActivity(DownloadListActivity.class,
                new Intent(app, DownloadListActivity.class).putExtra("default_tab_index", 0)).setup().get();
        // Both times go through TextFormatter, as the screen renders them.
        String window = "scheduled from " + lib.common.text.TextFormatter.format("02:00") + " to " + lib.common.text.TextFormatter.format("07:00");
        Wait.until(() -> Screen.seen(list.getWindow().getDecorView()).contains(window));
    }

    @Test
    public void anotherVersionIsChosenFromTheVersionsList() throws Exception {
        Activity page = open("APP", 103);
        TextView version = (TextView) ContentPagesTest.view(page, R.id.textVersion);
        // The page first shows version 2.0.
        assertEquals("2.0", version.getText().toString());
        version.performClick();
        // The server's versions fill the dialog's list.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter().getCount() > 0);
        ListView versions = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, versions.getAdapter().getCount());
        // Position 1 with id 1 is the second of the two versions, which the page must then show as
        // 1.9.
        versions.performItemClick(null, 1, 1);
        Wait.until(() -> page.findViewById(R.id.textVersion) instanceof TextView
                && "1.9".contentEquals(((TextView) page.findViewById(R.id.textVersion)).getText()));
        assertEquals("1.9", ((TextView) page.findViewById(R.id.textVersion)).getText().toString());
    }

    /**
     * A depth-first search that returns the first ListView; a view that is not a ViewGroup fails
     * the loop's instanceof check at once, and null comes back when none is found.
     */
    static ListView find(android.view.View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void aGameDownloadsItsObbsAndAnAppItsSplits() throws Exception {
        shadowOf(app).clearStartedServices();
        Activity page = open("GAME", 202);
        Button button = action(page, R.string.do_download_plus_obb);
        assertEquals(page.getString(R.string.do_download_plus_obb), button.getText().toString());
        button.performClick();
        // A game with OBBs starts three downloads of version 5: the apk, then the main and patch
        // OBB files, none split.
        assertEquals("[5 null false, 5 main.5.example.cave.obb false, 5 patch.5.example.cave.obb false]", downloadsStarted().toString());
        // Downloaded: the obbs move to the game's obb folder, and its apk installs.
        downloaded(FileStorage.getApkFile("example.cave", "5"));
        for (String obb : new String[]{"main.5.example.cave.obb", "patch.5.example.cave.obb"}) {
            // Each OBB lands where a finished download leaves it; its path in the game's OBB
            // folder is also recorded for cleanup, since the page is expected to move it there.
            downloaded(FileStorage.getDownloadedObbFile(obb));
            made.add(FileStorage.getObbFile("example.cave", obb));
        }
        net.melsafen.jhub.util.BroadcastHelper.sendBroadcast("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED");
        button = action(page, R.string.install_apk);
        // Once the page has handled the broadcast, the patch OBB must sit in the game's OBB
        // folder.
        assertTrue(FileStorage.isObbInstalled("example.cave", "patch.5.example.cave.obb"));
        assertEquals(page.getString(R.string.install_apk), button.getText().toString());
        button.performClick();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(page).getNextStartedActivity().getAction());

        page = open("APP", 103);
        // The button is clicked as soon as it shows, without waiting for a given text.
        action(page).performClick();
        // App 103 starts one split download of version 9, with no OBB.
        assertEquals("[9 null true]", startedDownloads().toString());
        // The recorded download of version 9 carries two splits, which the split files numbered 1
        // and 2 below cover.
        assertEquals(2, net.melsafen.jhub.jstore.service.DownloadManager.getInstance().findDownload(103L, 9L, null).getSplits().size());
        // Downloaded, the apk and its splits go to the installer's screen together.
        downloaded(FileStorage.getApkFile("example.maps", "9"));
        downloaded(FileStorage.getSplitApkFile("example.maps", "9", 1L));
        downloaded(FileStorage.getSplitApkFile("example.maps", "9", 2L));
        net.melsafen.jhub.util.BroadcastHelper.sendBroadcast("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED");
        action(page, R.string.install_apk).performClick();
        // With splits present, the page opens ApkInstallerActivity instead of the plain install
        // intent.
        assertEquals(ApkInstallerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAppSignedOtherwiseIsNotUpdatedOver() throws Exception {
        // Version 8 is installed with the beef02 certificate; the same package reinstalled with
        // cafe01 further down does update.
        install("example.maps", 8, "beef02");
        shadowOf(app).clearStartedServices();
        Activity page = open("APP", 103);
        action(page).performClick();
        // The signatures' alert, and no download.
        Wait.until(() -> StartChainTest.texts(ShadowDialog.getLatestDialog()).contains(page.getString(R.string.error_mismatching_signatures)));
        // The mismatch alert appears and no download starts.
        assertEquals("[]", startedDownloads().toString());
        StringBuilder alert = new StringBuilder();
        StartChainTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), alert);
        // The alert's collected text is used as the failure message, so a miss shows everything
        // the alert said.
        assertTrue(alert.toString(), alert.toString().contains(page.getString(R.string.error_mismatching_signatures)));

        // Reinstalled with cafe01, the installed package now passes the signing check.
        install("example.maps", 8, "cafe01");
        action(open("APP", 103)).performClick();
        // The update now proceeds as a version 9 split download.
        assertEquals("[9 null true]", startedDownloads().toString());
    }

    @Test
    public void aPricedAppIsBoughtUntilOwnedAndAnInstalledNewerOneLaunches() throws Exception {
        // The page: owned downloads; a newer one installed launches, though not bought.
        net.melsafen.jhub.util.AccountUtil.signIn(new com.google.gson.Gson().fromJson("{userName: appowner, ticket: '"
                + stubs.server.StubServer.ticketOf("appowner") + "'}", net.melsafen.jhub.json.SonSign.class), null);
        // Cleared after sign-in so the list below holds only the priced page's download start.
        shadowOf(app).clearStartedServices();
        Activity priced = open("APP", 102);
        Button button = action(priced, R.string.download);
        assertEquals(app.getString(R.string.download), button.getText().toString());
        button.performClick();
        // Signed in, the priced page's button starts the version 7 download without a purchase.
        assertEquals("[7 null false]", startedDownloads().toString());

        // The helper (rows, ads): priced and not bought buys; bought downloads.
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        // The helper gets hand-built content: version 7, price 20000, not paid.
        SonContent calc = new SonContent();
        calc.setUuid(102L);
        calc.setPackageName("example.calc");
        calc.setVersionCode(7L);
        calc.setCost(20000L);
        calc.setPaid(false);
        SonItem item = new SonItem();
        item.setUuid(102L);
        item.setContentType("APP");
        item.setCost(20000L);
        ContentActionHelper.create(host, calc, item, host).processRequest();
        // Priced and not paid, processRequest opens the buy link built from the schemeName
        // resource, the content type and the uuid.
        assertEquals(app.getString(R.string.schemeName) + "://menu/buycontent/APP/102", shadowOf(host).getNextStartedActivity().getDataString());
        calc.setPaid(true);
        // Marked paid, the same request starts the version 7 download instead.
        ContentActionHelper.create(host, calc, item, host).processRequest();
        assertEquals("[7 null false]", startedDownloads().toString());
        // Installed older with the new apk downloaded: installs; installed newer: launches.
        calc.setPaid(false);
        // Version 6 installed with the version 7 apk present makes the helper open the installer,
        // though the content is unpaid.
        install("example.calc", 6, "cafe01");
        downloaded(FileStorage.getApkFile("example.calc", "7"));
        ContentActionHelper.create(host, calc, item, host).processRequest();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(host).getNextStartedActivity().getAction());
        // Installed version 8 is newer than the content's 7, so the helper launches the app.
        install("example.calc", 8, "cafe01");
        ContentActionHelper.create(host, calc, item, host).processRequest();
        assertEquals("example.calc.Main", shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        Activity page = open("APP", 102);
        // The page agrees with the helper: a newer installed version launches.
        assertEquals(app.getString(R.string.lunch), action(page, R.string.lunch).getText().toString());
    }
}
