package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.tv.activity.TvContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Links as the system sends them: a VIEW or SEND intent that the package manager resolves to one
 * activity of the app, started, and each screen it starts followed to the one the link names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LinksTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        StartApp.serve(app);
    }

    /**
     * Resolves the intent (exactly one activity takes it), starts that activity as Android does (one
     * that finishes in onCreate goes no further) and follows what it starts, until the screen of the
     * given class, or one that finishes having started nothing.
     */
    Activity follow(Intent intent, Class<? extends Activity> screen) throws Exception {
        while (true) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            assertEquals(intent.toString(), 1, found.size());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent).create();
            Activity activity = controller.get();
            if (!activity.isFinishing())
                controller.start().postCreate(null).resume().visible();
            if (activity.getClass() == screen)
                return activity;
            Wait.until(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null)
                return activity;
        }
    }

    Activity view(String link, Class<? extends Activity> screen) throws Exception {
        return follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), screen);
    }

    /** The page once it shows the content's title. */
    static Activity titled(Activity page, String title) {
        Wait.until(() -> {
            TextView shown = page.findViewById(R.id.textTitle);
            return shown != null && shown.isShown() && title.contentEquals(shown.getText());
        });
        return page;
    }

    Activity page(String link, Class<? extends Activity> screen, String title) throws Exception {
        return titled(view(link, screen), title);
    }

    /** The texts on screen: of shown views that have a size. */
    static String texts(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0)
            return "";
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void menuCollectionAndProfileLinksOpenTheirScreens() throws Exception {
        BuyContentTest.signIn("09120000240", "linker1");
        Activity coupons = view("charkhoneh://menu/coupons?walletTypeId=1", ChooseCouponActivity.class);
        Wait.until(() -> texts(coupons).contains("50,000 toman credit"));
        Activity collection = view("charkhoneh://collection?id=32&type=abook", ProducerSlidingTabsActivity.class);
        Wait.until(() -> texts(collection).contains("Evening Stories"));
        assertEquals(1, ((ProducerSlidingTabsActivity) collection).getPager().getCurrentItem());
        // A web link to a profile, re-sent by DispatcherActivity with its host.
        Activity profile = view("https://charkhune.example/profile/reader1", OtherProfileSlidingTabsActivity.class);
        Wait.until(() -> texts(profile).contains("User profile reader1"));
    }

    @Test
    public void contentLinksOpenTheContentPage() throws Exception {
        // Both forms the app builds, and a web link (re-sent by DispatcherActivity with its host).
        page("charkhoneh://MOVIE?uuidString=603&playImmediately=true", MovieNContentActivity.class, "Night Train");
        page("melsafen://jhub?uuid=301", BookNContentActivity.class, "The Long Road");
        page("https://charkhune.example/content/101", AppNContentActivity.class, "Notes");
    }

    @Test
    public void marketLinkAndSharedStoreLinkOpenTheAppsPage() throws Exception {
        page("market://details?id=example.calc", AppNContentActivity.class, "Calculator");
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Try this:\nhttps://play.google.com/store/apps/details?id=example.notes.");
        titled(follow(shared, AppNContentActivity.class), "Notes");
    }

    @Test
    public void malformedLinksSayInvalidParameters() throws Exception {
        for (String link : new String[] {"charkhoneh://jhub?id=301", "charkhoneh://APP?downloadImmediately=true",
                "https://charkhune.example/content/", "market://details?package=example.calc"}) {
            ShadowToast.reset();
            Activity qr = view(link, null);
            assertTrue(link, qr instanceof QrActivity && qr.isFinishing());
            assertEquals(link, "Invalid parameters", ShadowToast.getTextOfLatestToast());
        }
        // Shared text with no link in it.
        ShadowToast.reset();
        Activity shared = follow(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A good read"), null);
        assertTrue(shared instanceof QrActivity && shared.isFinishing());
        assertEquals("Invalid parameters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void contentLinkOnTvOpensTheTvContentPage() throws Exception {
        Activity page = view("charkhoneh://MOVIE?uuidString=603", TvContentActivity.class);
        Wait.until(() -> texts(page).contains("Night Train"));
    }
}
