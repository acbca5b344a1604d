package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The start chain: launcher → dashboard with the server's rows, first run → intro, a link → dispatch. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    static Intent next(Activity activity) {
        Intent intent = null;
        for (int i = 0; i < 50 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void launcherOpensDashboardWithServerRows() throws InterruptedException {
        PreferenceStore.putBooleanPref(RuntimeEnvironment.getApplication(), "PREFS_FIRST_TIME", false);
        Intent intent = next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        assertEquals(CharkhonehDashboardActivity.class.getName(), intent.getComponent().getClassName());
        Activity dashboard = Robolectric.buildActivity(CharkhonehDashboardActivity.class, intent).setup().get();
        // The server answers on real threads: the looper runs until the rows show.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 200 && !shown.toString().contains("The Long Road"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            shown.setLength(0);
            texts(dashboard.getWindow().getDecorView(), shown);
        }
        assertTrue(shown.toString(), shown.toString().contains("New books") && shown.toString().contains("The Long Road"));
    }

    @Test
    public void firstRunOpensIntro() {
        Intent intent = next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        assertEquals(IntroSlidingActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void schemeLinkIsDispatched() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("charkhoneh://jhub/vitrin/BOOK/1"));
        Intent sent = next(Robolectric.buildActivity(DispatcherActivity.class, link).setup().get());
        assertEquals("net.melsafen.jhub.DISPATCH_VIEW", sent.getAction());
        assertEquals("jhub://jhub/vitrin/BOOK/1", sent.getDataString());
    }
}
