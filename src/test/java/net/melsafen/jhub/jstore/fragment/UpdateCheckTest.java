/*
 * Checks for app updates from the downloads screen, which opens on tab index 1, against the server
 * started by StartApp.serve. Two packages are first registered in Robolectric's package manager.
 * The test waits for the check button, taps it, then polls the screen's texts until the app with a
 * newer server version shows, and asserts that the app whose installed version matches is not
 * listed.
 */
package net.melsafen.jhub.jstore.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The updates tab's check button: the installed apps go to the server, and its updates show in the list. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Registers a package in Robolectric's shadow package manager with only a name and version
     * code set, so the app treats it as installed at that version.
     */
    static void install(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void olderInstalledAppShowsAfterTheCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        install(app, "example.calc", 5);   // the server has 7
        install(app, "example.notes", 3);  // the server has 3
        // Tab index 1 is the tab this test then expects to show btn_update.
        Activity list = Robolectric.buildActivity(DownloadListActivity.class,
                new Intent(app, DownloadListActivity.class).putExtra("default_tab_index", 1)).setup().get();
        // The button can be missing or hidden until the tab is laid out, so the tap waits until
        // findViewById returns it and isShown is true.
        Wait.until(() -> list.findViewById(R.id.btn_update) != null && list.findViewById(R.id.btn_update).isShown());
        list.findViewById(R.id.btn_update).performClick();
        StringBuilder shown = new StringBuilder();
        Wait.until(() -> {
            // The buffer is cleared on each poll, so texts gathered on an earlier pass cannot
            // build up and give a false match.
            shown.setLength(0);
            BuyContentTestAccess.texts(list, shown);
            return shown.toString().contains("Calculator");
        });
        // The whole collected text is the assertion message, so a failure shows what the screen
        // held.
        assertTrue(shown.toString(), shown.toString().contains("Calculator"));
        assertFalse(shown.toString(), shown.toString().contains("Notes"));
    }
}
