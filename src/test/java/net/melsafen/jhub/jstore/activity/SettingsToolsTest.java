/*
 * Opens the settings, about and QR activities in turn for a signed-in user and checks each one's
 * visible result. The first two are read through StoreBrowseTest.shown, which waits until the
 * given text appears. The QR activity gets a market details link and must start another activity
 * whose PARAM_UUID extra is 101.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.melsafen.jhub.host.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings and about screens My Hub opens, and the QR screen an installed app's row opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {

    @Test
    public void settingsAboutAndQrOpen() throws Exception {
        BuyContentTest.signIn("09120000009", "setter1");
        String settings = StoreBrowseTest.shown(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "Settings");
        String about = StoreBrowseTest.shown(Robolectric.buildActivity(AboutSlidingActivity.class).setup().get(), "A store of apps");
        Intent qr = new Intent(RuntimeEnvironment.getApplication(), QrActivity.class).setData(Uri.parse("market://details?id=example.notes"));
        Activity market = Robolectric.buildActivity(QrActivity.class, qr).setup().get();
        // The QR activity starts its follow-up screen later, so the test polls for a pending
        // started activity before taking it.
        Wait.until(() -> org.robolectric.Shadows.shadowOf(market).peekNextStartedActivity() != null);
        Intent content = org.robolectric.Shadows.shadowOf(market).getNextStartedActivity();
        assertTrue(settings, settings.contains("Settings"));
        assertTrue(about, about.contains("A store of apps"));
        // getLongExtra falls back to 0 here, so a missing PARAM_UUID fails this check rather than
        // passing it.
        assertEquals(101L, content.getLongExtra("PARAM_UUID", 0));
    }
}
