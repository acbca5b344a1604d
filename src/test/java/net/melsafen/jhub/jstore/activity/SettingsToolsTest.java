package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings and about screens My Hub opens, and the QR screen an installed app's row opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {

    static String shown(Activity activity) {
        BuyContentTest.idle();
        StringBuilder out = new StringBuilder();
        StartChainTest.texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    @Test
    public void settingsAboutAndQrOpen() throws Exception {
        BuyContentTest.signIn("09120000009", "setter1");
        String settings = shown(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        String about = shown(Robolectric.buildActivity(AboutSlidingActivity.class).setup().get());
        Intent qr = new Intent(RuntimeEnvironment.getApplication(), QrActivity.class).setData(Uri.parse("market://details?id=example.notes"));
        Activity market = Robolectric.buildActivity(QrActivity.class, qr).setup().get();
        BuyContentTest.idle();
        Intent content = org.robolectric.Shadows.shadowOf(market).getNextStartedActivity();
        assertTrue(settings, settings.contains("Settings"));
        assertTrue(about, about.contains("A store of apps"));
        assertEquals(101L, content.getLongExtra("PARAM_UUID", 0));
    }
}
