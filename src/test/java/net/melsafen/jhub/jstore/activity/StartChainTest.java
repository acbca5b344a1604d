/*
 * Checks the app's entry points against the stub server that StartApp.serve starts before each
 * test. The splash screen routes to the dashboard or to the intro, depending on the first-run
 * preference, and a custom-scheme link goes through the dispatcher. StoreBrowseTest and others
 * share its static helpers: next waits for and takes the next started activity, and texts flattens
 * every TextView under a view into newline-separated lines.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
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
        // Runs before every test, so each screen built afterwards has a server to load from.
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /**
     * peek polls without consuming anything; only once an intent is pending is it taken with get,
     * which removes it so that a second call sees the next one.
     */
    static Intent next(Activity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first walk: each TextView's text is appended with a newline, and ViewGroups recurse
     * into their children in index order. The output therefore follows the view tree's order and
     * includes EditTexts and Buttons, which are TextViews too.
     */
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The texts of the dialog, if there is one. */
    static String texts(android.app.Dialog dialog) {
        StringBuilder out = new StringBuilder();
        // A null dialog yields an empty string, so callers can test contains without a null check.
        if (dialog != null)
            texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    @Test
    public void launcherOpensDashboardWithServerRows() throws InterruptedException {
        // Setting PREFS_FIRST_TIME to false is what routes the splash to the dashboard; without it
        // the splash opens the intro, as firstRunOpensIntro expects.
        PreferenceStore.putBooleanPref(RuntimeEnvironment.getApplication(), "PREFS_FIRST_TIME", false);
        Intent intent = next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        assertEquals(CharkhonehDashboardActivity.class.getName(), intent.getComponent().getClassName());
        Activity dashboard = Robolectric.buildActivity(CharkhonehDashboardActivity.class, intent).setup().get();
        // The server answers on real threads: the looper runs until the rows show.
        String shown = StoreBrowseTest.shown(dashboard, "New books", "The Long Road");
        assertTrue(shown, shown.contains("New books") && shown.contains("The Long Road"));
    }

    @Test
    public void firstRunOpensIntro() {
        // No preference is set here, and Robolectric resets app state between tests, so this run
        // counts as a first run.
        Intent intent = next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        assertEquals(IntroSlidingActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void schemeLinkIsDispatched() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("charkhoneh://jhub/vitrin/BOOK/1"));
        Intent sent = next(Robolectric.buildActivity(DispatcherActivity.class, link).setup().get());
        assertEquals("net.melsafen.jhub.DISPATCH_VIEW", sent.getAction());
        assertEquals("jhub://jhub/vitrin/BOOK/1", sent.getDataString());
        // The dashboard opens on the book tab that the link names.
        Activity dashboard = Robolectric.buildActivity(CharkhonehDashboardActivity.class, sent).setup().get();
        assertEquals(R.id.tab_zero, ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).getSelectedItemId());
    }
}
