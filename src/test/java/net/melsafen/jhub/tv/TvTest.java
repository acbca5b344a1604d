/*
 * Drives the TV screens under a 960 by 540 dp landscape television configuration. Robolectric does
 * not launch the activities a screen starts, so each test builds the next screen by hand from the
 * intent the previous one recorded. The find, click and shows helpers search the window's view
 * tree for a TextView with exactly the given text, waiting for it because server answers come in
 * on threads; click climbs to the nearest clickable ancestor and returns the intent the click
 * started. signIn talks to the client directly, while the step and enter helpers drive
 * TvSignInActivity's guided steps.
 */
package net.melsafen.jhub.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.activity.CharkhonehSplash;
import net.melsafen.jhub.jstore.activity.DispatcherActivity;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tv.activity.TvCategoryActivity;
import net.melsafen.jhub.tv.activity.TvCollectionActivity;
import net.melsafen.jhub.tv.activity.TvContentActivity;
import net.melsafen.jhub.tv.activity.TvDashboardActivity;
import net.melsafen.jhub.tv.activity.TvListActivity;
import net.melsafen.jhub.tv.activity.TvSearchActivity;
import net.melsafen.jhub.tv.activity.TvSignInActivity;
import net.melsafen.jhub.tv.fragment.TvSearchFragment;
import net.melsafen.jhub.util.AccountUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The TV app: home from the splash, browse, search, a title's page and its stream, sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvTest {

    /**
     * Runs StartApp.serve with the Robolectric application before every test.
     */
    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until the activity has started another one, then takes that intent off the shadow's
     * queue, so a later call sees the intent after it.
     */
    static Intent next(Activity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Creates, starts and resumes the screen with the given intent and returns it, even if it
     * finished during setup, so callers can check isFinishing.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The view showing the text, once it shows (the server's answers come in on threads). */
    static View find(Activity activity, String text) {
        // Searches inside the wait until the text appears, then searches once more to return the
        // view it found.
        Wait.until(() -> find(activity.getWindow().getDecorView(), text) != null);
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Matches the whole text exactly, not a part of it, returning the first TextView found depth
     * first, or null if none below this view shows it.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Clicks what shows the text as a user does: the nearest view that takes the click. */
    static Intent click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text, view);
        // Climbs parents until one has a click listener, as a tap on a row's label reaches the
        // row; the text must sit under such a view.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        // Returns the intent the click started, waiting for it if it is started later.
        return next(activity);
    }

    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** Signs in on the server with the one-time code it sent, as the sign-in screen does. */
    static void signIn(String phone, String userName) {
        // getSignByToken asks the server to send a code to the phone, and StubServer.sms reads it
        // back for signRequest; unlike SocialTest.signIn, no earlier account is removed first.
        JHubServiceClient.parsePublicKey().getSignByToken(phone);
        SonSign sign = JHubServiceClient.parsePublicKey().signRequest(phone, StubServer.sms(phone), userName, null, null);
        AccountUtil.signIn(sign, null);
    }

    TvDashboardActivity home() {
        // Builds the splash and takes the screen it starts, which under this television
        // configuration must be TvDashboardActivity.
        Intent intent = next(Robolectric.buildActivity(CharkhonehSplash.class).setup().get());
        assertEquals(TvDashboardActivity.class.getName(), intent.getComponent().getClassName());
        return open(TvDashboardActivity.class, intent);
    }

    @Test
    public void splashOpensTvHomeWithServerRows() {
        TvDashboardActivity home = home();
        // Each text is one the server's answer supplies: a row's title, a title within a row, and
        // a category header.
        assertTrue(shows(home, "New movies") && shows(home, "Harbour Lights") && shows(home, "Drama"));
    }

    @Test
    public void browseCategoriesListsAndCollections() {
        TvDashboardActivity home = home();
        // A sub-category with a page of its own, one without, the end of a row and a collection ad.
        // The categories are the third row: the user selects it (its header, "Drama").
        assertTrue(shows(home, "Harbour Lights"));
        ((BrowseSupportFragment) home.getSupportFragmentManager().findFragmentById(R.id.dashboard_frame)).setSelectedPosition(2);
        // Family is a sub-category with a page of its own, so it opens TvCategoryActivity, which
        // shows its row and a title in it.
        Intent family = click(home, "Family");
        assertEquals(TvCategoryActivity.class.getName(), family.getComponent().getClassName());
        Activity category = open(TvCategoryActivity.class, family);
        assertTrue(shows(category, "Family movies") && shows(category, "Garden Days"));

        // Short films has no page of its own and opens TvListActivity instead; Garden Days is
        // checked absent with find on the decor view, which does not wait.
        Intent shorts = click(home, "Short films");
        assertEquals(TvListActivity.class.getName(), shorts.getComponent().getClassName());
        Activity list = open(TvListActivity.class, shorts);
        assertTrue(shows(list, "Night Train") && find(list.getWindow().getDecorView(), "Garden Days") == null);

        Intent link = click(home, "Studio picks");
        // Studio picks starts a link that DispatcherActivity turns into another intent; of the
        // activities that intent resolves to, the first in the tv package must be
        // TvCollectionActivity.
        Intent dispatched = next(Robolectric.buildActivity(DispatcherActivity.class, link).setup().get());
        assertEquals(TvCollectionActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(dispatched, 0).stream().filter(r -> r.activityInfo.name.startsWith("net.melsafen.jhub.tv"))
                .findFirst().get().activityInfo.name);
        Activity collection = open(TvCollectionActivity.class, dispatched);
        assertTrue(shows(collection, "Studio picks") && shows(collection, "Harbour Lights") && shows(collection, "Night Train"));
    }

    @Test
    public void searchFromHomeFindsTitles() {
        View orb = home().findViewById(androidx.leanback.R.id.title_orb);
        orb.performClick();
        // The orb's context is its activity, whose recorded intents are then read.
        Intent intent = shadowOf((Activity) orb.getContext()).getNextStartedActivity();
        assertEquals("MOVIE", intent.getStringExtra("PARAM_THEME"));
        FragmentActivity search = open(TvSearchActivity.class, intent);
        TvSearchFragment fragment = (TvSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // Passing true submits the query, as pressing search does, so the results load.
        fragment.setSearchQuery("night", true);
        Wait.until(() -> fragment.hasResults() && find(search.getWindow().getDecorView(), "Night Train") != null);
        assertTrue(fragment.hasResults() && shows(search, "Night Train") && find(search.getWindow().getDecorView(), "Garden Days") == null);
        assertEquals(TvContentActivity.class.getName(), click(search, "Night Train").getComponent().getClassName());
    }

    @Test
    public void boughtTitlePlaysOnTv() {
        signIn("09120000011", "viewer1");
        // Category 62 is expected to list Night Train, whose page should offer Play to viewer1.
        Activity list = open(TvListActivity.class, new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_CAT_ID", 62L));
        Activity content = open(TvContentActivity.class, click(list, "Night Train"));
        Intent stream = click(content, "Play");
        assertEquals("net.melsafen.jhub.tv.activity.TvStreamPlayerActivity", stream.getComponent().getClassName());
        assertEquals(603L, stream.getLongExtra("PARAM_UUID", 0));
        Activity player = open(net.melsafen.jhub.tv.activity.TvStreamPlayerActivity.class, stream);
        // The stream plays, or the player closes on a refusal.
        Wait.until(() -> player.isFinishing() || ((net.melsafen.jhub.jstore.player.ui.PlayerView) player.findViewById(R.id.player_view)).getPlayer() != null
                && ((net.melsafen.jhub.jstore.player.ui.PlayerView) player.findViewById(R.id.player_view)).getPlayer().isPlaying());
        // The wait ends on either outcome, so this tells a playing stream from a refused one.
        assertFalse(player.isFinishing());
    }

    @Test
    public void pricedTitlePlaysOnlyWhenBoughtOrSubscribed() {
        // Before anyone signs in during this test, title 603 shows no Play, and its do show action
        // leads to TvSignInActivity.
        Intent night = new Intent().putExtra("PARAM_THEME", "MOVIE").putExtra("PARAM_UUID", 603L);
        Activity content = open(TvContentActivity.class, night);
        assertEquals(TvSignInActivity.class.getName(), click(content, "do show").getComponent().getClassName());
        assertNull(find(content.getWindow().getDecorView(), "Play"));
        // A free title plays for anyone.
        assertTrue(shows(open(TvContentActivity.class, new Intent(night).putExtra("PARAM_UUID", 602L)), "Play"));
        // A subscription to movies plays a movie nobody bought.
        signIn("09120000012", "viewer2");
        // After viewer2 signs in, the same intent with uuid 604 is expected to offer Play.
        assertTrue(shows(open(TvContentActivity.class, new Intent(night).putExtra("PARAM_UUID", 604L)), "Play"));
    }

    @Test
    public void badLinksFinishTheScreens() {
        // Each malformed link finishes its screen during setup; the toast checked below is the
        // latest shown, from the collection link.
        assertTrue(open(TvContentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://abnothing?uuid=1"))).isFinishing());
        assertTrue(open(TvContentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://abmovie?uuid=x"))).isFinishing());
        assertTrue(open(TvCollectionActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://tvcollection?type=movie"))).isFinishing());
        assertEquals("Invalid parameters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInScreenClosedWhileThePhoneIsSent() {
        // The controller is kept so the screen can later be paused, stopped, destroyed and
        // recreated.
        ActivityController<TvSignInActivity> screen = Robolectric.buildActivity(TvSignInActivity.class, new Intent()).setup();
        GuidedStepSupportFragment phone = step(screen.get(), TvSignInActivity.PhoneStep.class);
        // The request is held until the user has closed the screen; its answer is then dropped.
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // Tasks run through AsyncTask go into held instead of running, so the phone request cannot
        // answer before the screen is gone.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        enter(phone, "09120000011");
        // Resets the executor as soon as the request is queued, so later tasks run normally.
        org.robolectric.shadows.ShadowPausedAsyncTask.reset();
        screen.pause().stop().destroy();
        // The held request runs only after destroy, and the main looper is then idled so any
        // answer posted to it is handled; no toast may appear.
        held.forEach(Runnable::run);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The guided step on screen once it is one of the given kind. */
    static GuidedStepSupportFragment step(FragmentActivity activity, Class<?> kind) {
        // Polls the fragment manager's current guided step until it is of the given kind, then
        // asserts it once more with the kind's name as the message.
        Wait.until(() -> kind.isInstance(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager())));
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        assertTrue(kind.getSimpleName(), kind.isInstance(step));
        return step;
    }

    /**
     * Action 0 takes the text as its title and action 1 is clicked to submit it, so every step
     * driven here must list its actions in that order.
     */
    static void enter(GuidedStepSupportFragment step, String text) {
        step.getActions().get(0).setTitle(text);
        step.onGuidedActionClicked(step.getActions().get(1));
    }

    @Test
    public void signInOnTv() {
        ActivityController<TvSignInActivity> screen = Robolectric.buildActivity(TvSignInActivity.class, new Intent()).setup();
        enter(step(screen.get(), TvSignInActivity.PhoneStep.class), "09120000011");
        step(screen.get(), TvSignInActivity.OtpStep.class);
        // Recreated by the system (a configuration change) on each later step, the screen keeps it.
        TvSignInActivity activity = screen.recreate().get();
        GuidedStepSupportFragment otp = step(activity, TvSignInActivity.OtpStep.class);
        // A wrong code: the server's message, and the code step stays.
        enter(otp, "00000".equals(StubServer.sms("09120000011")) ? "11111" : "00000");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The one-time code is wrong", ShadowToast.getTextOfLatestToast());
        enter(step(activity, TvSignInActivity.OtpStep.class), StubServer.sms("09120000011"));
        step(activity, TvSignInActivity.UserNameStep.class);
        // Recreated again on the user-name step, and the new activity's step is the one used.
        TvSignInActivity recreated = screen.recreate().get();
        GuidedStepSupportFragment names = step(recreated, TvSignInActivity.UserNameStep.class);
        // The phone has two user names: the one clicked signs in.
        assertEquals("viewer1kids", names.getActions().get(1).getTitle());
        names.onGuidedActionClicked(names.getActions().get(1));
        Wait.until(recreated::isFinishing);
        assertEquals("viewer1kids", AccountUtil.getAccount().name);
    }
}
