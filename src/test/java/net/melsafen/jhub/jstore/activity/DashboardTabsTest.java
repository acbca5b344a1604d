/*
 * Drives the dashboard through the launcher path and the drawer, using the Screen helpers to tap
 * and read views and Wait.until to poll after each step. dashboard() starts the stub server,
 * clears the first-run flag, lets the splash screen start its next screen, and builds that screen
 * from the captured intent. It returns only once the first page shows its rows. The test then
 * signs in and out through the drawer, and after each change it reopens tabs and waits for their
 * text, so each step relies on the screen state the one before left.
 */
package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.pick;
import static net.melsafen.jhub.host.Screen.seen;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.sized;
import static net.melsafen.jhub.host.Screen.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.drawerlayout.widget.DrawerLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The dashboard's bottom tabs switch pages and show the server's rows, also after a sign-in and a sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DashboardTabsTest {

    /** The dashboard as the launcher opens it after the first run, once its Plus page shows the server's rows. */
    public static Activity dashboard() throws Exception {
        // The stub server is started first, so it is serving before the splash screen is created.
        StartApp.serve(RuntimeEnvironment.getApplication());
        // With the first-run flag false, the wait below keeps polling until the splash starts some
        // screen.
        PreferenceStore.putBooleanPref(RuntimeEnvironment.getApplication(), "PREFS_FIRST_TIME", false);
        Activity splash = Robolectric.buildActivity(CharkhonehSplash.class).setup().get();
        // A one-element array lets the lambda store the started intent, because a lambda cannot
        // assign a local variable.
        Intent[] intent = new Intent[1];
        Wait.until(() -> (intent[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The dashboard is built from the splash's own intent, so it gets the extras the app
        // sends, and it is made visible so its views get drawn and measured.
        Activity dashboard = Robolectric.buildActivity(CharkhonehDashboardActivity.class, intent[0]).setup().visible().get();
        // Returning before the first page's text appears would let callers tap tabs while that
        // page is still loading.
        Wait.until(() -> drawn(dashboard) && seen(dashboard.getWindow().getDecorView()).contains("The Long Road"));
        return dashboard;
    }

    @Test
    public void tabsShowTheirRowsAlsoAfterSignInAndOut() throws Exception {
        Activity dashboard = dashboard();
        View root = dashboard.getWindow().getDecorView();
        // tab_two is opened before signing in, so the later checks cover a page that is already
        // open when the account changes.
        tap(dashboard.findViewById(R.id.tab_two));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Ad Journal"));

        // Signed in from the drawer's sign-in row, the open pages reload and the book tabs show their rows.
        tap(dashboard.findViewById(R.id.btnUser));
        // The list is looked up once and read in every later wait, while the DrawerLayout is
        // looked up afresh through drawer().
        ExpandableListView drawer = dashboard.findViewById(R.id.listDrawer);
        // The drawer slides in as the screen is drawn.
        Wait.until(() -> drawn(dashboard) && drawer(dashboard).isDrawerOpen(5) && shown(drawer, "Sign in up") != null);
        pick(drawer, shown(drawer, "Sign in up"));
        // The sign-in screen is built from the intent the drawer row started, so it gets the same
        // extras.
        Activity sign = Robolectric.buildActivity(SignInUpActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().visible().get();
        // Each type call fills one field and presses btnNext, which moves the form on: number,
        // then code, then username.
        type(sign, R.id.mobileNo, "09122300001");
        // The code is read from what the stub server recorded for this number, and the wait also
        // needs the OTP state on screen before the code is typed.
        Wait.until(() -> StubServer.sms("09122300001") != null && sign.findViewById(R.id.state_otp).isShown());
        type(sign, R.id.otpNo, StubServer.sms("09122300001"));
        Wait.until(() -> sign.findViewById(R.id.state_chose_username).isShown());
        type(sign, R.id.userName, "tabber1");
        // Sign-in counts as done once the form finishes and the drawer has closed, and only then
        // are the tabs tapped.
        Wait.until(() -> sign.isFinishing() && drawn(dashboard) && !drawer(dashboard).isDrawerVisible(5));
        tap(dashboard.findViewById(R.id.tab_zero_b));
        // tab_zero is reached through tab_zero_b, so it is tapped only after sized reports it.
        Wait.until(() -> drawn(dashboard) && sized(dashboard.findViewById(R.id.tab_zero)));
        tap(dashboard.findViewById(R.id.tab_zero));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Book fair"));

        // Signed out from the drawer's account group, the pages reload again and the album tab shows its rows.
        tap(dashboard.findViewById(R.id.btnUser));
        Wait.until(() -> drawn(dashboard) && drawer(dashboard).isDrawerOpen(5) && shown(drawer, "User account") != null);
        // The account group is picked first, because the next wait looks for the sign-out row only
        // after it opens.
        pick(drawer, shown(drawer, "User account"));
        Wait.until(() -> drawn(dashboard) && shown(drawer, "Sign Out System") != null);
        pick(drawer, shown(drawer, "Sign Out System"));
        // The confirmation is found through ShadowDialog's latest dialog, and Yes is tapped only
        // once that dialog is showing and its button is sized.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && sized(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes")));
        tap(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes"));
        // Sign-out counts as done when AccountUtil holds no account and the drawer offers sign-in
        // again.
        Wait.until(() -> AccountUtil.getAccount() == null && drawn(dashboard) && shown(drawer, "Sign in up") != null);
        // This second btnUser tap closes the drawer, and the tabs are used only after it is no
        // longer visible.
        tap(dashboard.findViewById(R.id.btnUser));
        Wait.until(() -> drawn(dashboard) && !drawer(dashboard).isDrawerVisible(5));
        // tab_back leads to where tab_two can be tapped, and the last wait checks its rows again
        // after sign-out.
        tap(dashboard.findViewById(R.id.tab_back));
        Wait.until(() -> drawn(dashboard) && sized(dashboard.findViewById(R.id.tab_two)));
        tap(dashboard.findViewById(R.id.tab_two));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Ad Journal"));
    }

    /**
     * Looked up on each call, so every wait reads the layout that is currently in the activity.
     */
    static DrawerLayout drawer(Activity activity) {
        return activity.findViewById(R.id.drawer);
    }

    /**
     * Sets the text directly, without key events, then taps btnNext on the same activity.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        tap(a.findViewById(R.id.btnNext));
    }
}
