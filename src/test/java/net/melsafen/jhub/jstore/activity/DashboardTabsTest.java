package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Issue 23: the dashboard's bottom tabs switch pages and show the server's rows, also after a sign-in and a sign-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class DashboardTabsTest {

    /** The texts of the views a user sees (shown and of some size), one a line. */
    static String seen(View view) {
        StringBuilder out = new StringBuilder();
        seen(view, out);
        return out.toString();
    }

    static void seen(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                seen(((ViewGroup) view).getChildAt(i), out);
    }

    static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean drawn(Activity activity) {
        return draw(activity) != null;
    }

    /** Draws the screen into target/name.png. */
    static void png(Activity activity, String name) throws Exception {
        Bitmap bitmap = draw(activity);
        try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A user's tap: only on a view that is shown and has a size. */
    static boolean sized(View view) {
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    static void tap(View view) {
        assertTrue(view + " is not shown with a size", sized(view));
        view.performClick();
    }

    /** A user's tap on a shown text: it reaches the nearest view around the text that takes clicks. */
    static void tapOn(View text) {
        View target = text;
        while (target != null && !target.isClickable())
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        assertTrue(text + " is in no view that takes a tap", target != null);
        tap(target);
    }

    @Test
    public void tabsShowTheirRowsAlsoAfterSignInAndOut() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        PreferenceStore.putBooleanPref(RuntimeEnvironment.getApplication(), "PREFS_FIRST_TIME", false);
        Intent intent = StartChainTest.next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        Activity dashboard = Robolectric.buildActivity(CharkhonehDashboardActivity.class, intent).setup().visible().get();
        View root = dashboard.getWindow().getDecorView();
        Wait.until(() -> drawn(dashboard) && seen(root).contains("The Long Road"));
        tap(dashboard.findViewById(R.id.tab_two));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Ad Journal"));
        png(dashboard, "dashboard-album");

        // Signed in from the drawer's sign-in row, the open pages reload and the book tabs show their rows.
        tap(dashboard.findViewById(R.id.btnUser));
        ExpandableListView drawer = dashboard.findViewById(R.id.listDrawer);
        // The drawer slides in as the screen is drawn.
        Wait.until(() -> drawn(dashboard) && drawer(dashboard).isDrawerOpen(5) && shown(drawer, "Sign in up") != null);
        pick(drawer, shown(drawer, "Sign in up"));
        Activity sign = Robolectric.buildActivity(SignInUpActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().visible().get();
        type(sign, R.id.mobileNo, "09122300001");
        Wait.until(() -> StubServer.sms("09122300001") != null && sign.findViewById(R.id.state_otp).isShown());
        type(sign, R.id.otpNo, StubServer.sms("09122300001"));
        Wait.until(() -> sign.findViewById(R.id.state_chose_username).isShown());
        type(sign, R.id.userName, "tabber1");
        Wait.until(() -> sign.isFinishing() && drawn(dashboard) && !drawer(dashboard).isDrawerVisible(5));
        tap(dashboard.findViewById(R.id.tab_zero_b));
        Wait.until(() -> drawn(dashboard) && sized(dashboard.findViewById(R.id.tab_zero)));
        tap(dashboard.findViewById(R.id.tab_zero));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Book fair"));
        png(dashboard, "dashboard-book");

        // Signed out from the drawer's account group, the pages reload again and the album tab shows its rows.
        tap(dashboard.findViewById(R.id.btnUser));
        Wait.until(() -> drawn(dashboard) && drawer(dashboard).isDrawerOpen(5) && shown(drawer, "User account") != null);
        pick(drawer, shown(drawer, "User account"));
        Wait.until(() -> drawn(dashboard) && shown(drawer, "Sign Out System") != null);
        pick(drawer, shown(drawer, "Sign Out System"));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && sized(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes")));
        tap(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes"));
        Wait.until(() -> AccountUtil.getAccount() == null && drawn(dashboard) && shown(drawer, "Sign in up") != null);
        tap(dashboard.findViewById(R.id.btnUser));
        Wait.until(() -> drawn(dashboard) && !drawer(dashboard).isDrawerVisible(5));
        tap(dashboard.findViewById(R.id.tab_back));
        Wait.until(() -> drawn(dashboard) && sized(dashboard.findViewById(R.id.tab_two)));
        tap(dashboard.findViewById(R.id.tab_two));
        Wait.until(() -> drawn(dashboard) && seen(root).contains("Ad Journal"));
        png(dashboard, "dashboard-signed-out");
    }

    static DrawerLayout drawer(Activity activity) {
        return activity.findViewById(R.id.drawer);
    }

    static View shown(View view, String text) {
        if (view.isShown() && view.getHeight() > 0 && view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A tap on the list's row that holds the view. */
    static void pick(AdapterView<?> list, View inRow) {
        int position = list.getPositionForView(inRow);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row.isShown() && row.getHeight() > 0);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        tap(a.findViewById(R.id.btnNext));
    }
}
