/*
 * Drives the social screens of the app under Robolectric: each test builds an activity, acts on
 * its views, and polls with Wait.until, because the server's answers arrive on other threads.
 * Sign-in state lives in AccountUtil and is shared between tests. For that reason most tests first
 * remove any account, and then either sign in through signIn, which calls the client's token and
 * sign requests directly, or go through the sign-in screen. The static helpers type, text, texts,
 * likes and shows walk view trees to enter text and to read what is on screen.
 */
package net.melsafen.jhub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.service.PushMessageHandler;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.activity.AccountListActivity;
import net.melsafen.jhub.jstore.activity.CloudMessageActivity;
import net.melsafen.jhub.jstore.activity.DWallActivity;
import net.melsafen.jhub.jstore.activity.MessageDisplayActivity;
import net.melsafen.jhub.jstore.activity.PushedViewActivity;
import net.melsafen.jhub.jstore.activity.LeaderboardListActivity;
import net.melsafen.jhub.jstore.activity.OtherProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Sign-in, profiles, following, the wall, chat and messages, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Runs before every test, handing StartApp.serve the Robolectric application in which every
     * screen below is also built.
     */
    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills the EditText with the given id and then clicks the screen's btnNext, so each call
     * submits one step of the sign-in flow; the activity must contain a btnNext view.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        a.findViewById(R.id.btnNext).performClick();
    }

    /** A new phone: code, a new user name, and the account with its ticket; then sign-out. */
    @Test
    public void signUpWithPhoneCodeAndUserName() {
        Activity a = Robolectric.buildActivity(SignInUpActivity.class).setup().get();
        type(a, R.id.mobileNo, "09121234567");
        // Waits both for a code to exist for this phone and for the code step to be on screen; the
        // request runs off the main thread, so reading the code earlier could give null.
        Wait.until(() -> StubServer.sms("09121234567") != null && a.findViewById(R.id.state_otp).isShown());
        type(a, R.id.otpNo, StubServer.sms("09121234567"));
        Wait.until(() -> a.findViewById(R.id.state_chose_username).isShown());
        type(a, R.id.userName, "newuser1");
        // The activity finishing itself is the sign that the user name was accepted and the
        // account added.
        Wait.until(a::isFinishing);
        assertEquals("newuser1", AccountUtil.getAccount().name);
        assertNotNull(AccountUtil.getTicket());
        // The account is removed again so it does not carry into later tests; the wait below
        // covers a removal that completes after the call returns.
        AccountUtil.removeAccountAndLogout(a, null, AccountUtil.getTicket());
        Wait.until(() -> AccountUtil.getAccount() == null);
    }

    /** A bad number and a wrong code show errors and keep the step; a known phone picks one of its user names. */
    @Test
    public void signInRules() {
        // Clears any account left by an earlier test, so the screen starts at the phone step.
        AccountUtil.removeAccount2(RuntimeEnvironment.getApplication(), null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        Activity a = Robolectric.buildActivity(SignInUpActivity.class).setup().get();
        // A three-digit number is rejected while the phone step stays, and the check needs no
        // wait, since the error shows at once.
        type(a, R.id.mobileNo, "123");
        assertTrue(a.findViewById(R.id.textError).isShown() && a.findViewById(R.id.state_phone).isShown());
        type(a, R.id.mobileNo, "09120000001");
        Wait.until(() -> a.findViewById(R.id.state_otp).isShown());
        String code = StubServer.sms("09120000001");
        // Chooses a code that surely differs from the one sent: 11111 if the sent code is 00000,
        // otherwise 00000.
        type(a, R.id.otpNo, code.equals("00000") ? "11111" : "00000");
        Wait.until(() -> a.findViewById(R.id.textError).isShown());
        assertTrue(a.findViewById(R.id.state_otp).isShown());
        type(a, R.id.otpNo, code);
        // A phone that already has accounts shows a user-name choice; the first cardSelector found
        // is clicked, then confirmed, and reader1 is expected to be the account signed in.
        Wait.until(() -> a.findViewById(R.id.state_username).isShown() && a.findViewById(R.id.cardSelector) != null);
        a.findViewById(R.id.cardSelector).performClick();
        a.findViewById(R.id.btnNext).performClick();
        Wait.until(a::isFinishing);
        assertEquals("reader1", AccountUtil.getAccount().name);
    }

    /** Signs in (or up) through the server as SignInUpActivity does, and adds the account. */
    public static void signIn(String phone, String name) {
        // Removes the current account first and waits, so AccountUtil.signIn never finds an older
        // one; getSignByToken asks the server to send a code, which StubServer.sms reads back for
        // signRequest along with the name.
        AccountUtil.removeAccount2(RuntimeEnvironment.getApplication(), null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        JHubApi client = JHubServiceClient.parsePublicKey();
        client.getSignByToken(phone);
        SonSign sign = client.signRequest(phone, StubServer.sms(phone), name, null, null);
        AccountUtil.signIn(sign, null);
    }

    /**
     * Reads a view's current text; the id must name a TextView, or the cast throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Own profile from the drawer's row: the server's account, its follower and following counts. */
    @Test
    public void ownProfileShowsAccount() {
        signIn("09120000001", "reader1");
        Activity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        Wait.until(() -> "reader1".equals(text(a, R.id.profileUserName)));
        // The expected count is asked of the server with the same ticket and formatted as the
        // screen formats numbers, so the assertion holds whatever the count is.
        int followers = JHubServiceClient.parsePublicKey().getAccountById(AccountUtil.getTicket(), null).getFlwrCount();
        assertEquals(TextFormatter.formatNumber(String.valueOf(followers)), text(a, R.id.follower_num));
    }

    /** Another user's profile: follow, then unfollow after the confirmation. */
    @Test
    public void otherProfileFollowAndUnfollow() {
        signIn("09125550000", "follower9");
        // Builds the profile intent for account id 7, which the test expects to show as writer2
        // with no followers yet.
        Intent intent = ViewUtils.createProfileIntent(RuntimeEnvironment.getApplication(), 7L);
        Activity a = Robolectric.buildActivity(OtherProfileSlidingTabsActivity.class, intent).setup().get();
        Wait.until(() -> "writer2".equals(text(a, R.id.profileUserName)) && a.findViewById(R.id.btnOtherFollow).isShown());
        assertEquals(TextFormatter.formatNumber("0"), text(a, R.id.follower_num));
        a.findViewById(R.id.btnOtherFollow).performClick();
        // After the follow, the count goes from 0 to 1 and btnOtherDelete replaces the follow
        // button.
        Wait.until(() -> TextFormatter.formatNumber("1").equals(text(a, R.id.follower_num)) && a.findViewById(R.id.btnOtherDelete).isShown());
        a.findViewById(R.id.btnOtherDelete).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // button1 is the dialog's positive button; only this confirmation unfollows, bringing the
        // count back to 0.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Wait.until(() -> TextFormatter.formatNumber("0").equals(text(a, R.id.follower_num)));
    }

    /**
     * Joins, depth first, the text of every TextView under view, one per line; a view that is not
     * a ViewGroup adds only its own text.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The like and dislike buttons' texts of the row under view that shows the comment, "ups downs". */
    static String likes(View view, String comment) {
        // Matches the first TextView in depth-first order whose whole text equals the comment,
        // then climbs parents until one contains btnLike, the row holding the comment; such a row
        // must sit above the comment's text.
        if (view instanceof TextView && comment.contentEquals(((TextView) view).getText())) {
            while (view.findViewById(R.id.btnLike) == null)
                view = (View) view.getParent();
            return ((TextView) view.findViewById(R.id.btnLike)).getText() + " " + ((TextView) view.findViewById(R.id.btnDislike)).getText();
        }
        // Returns null when no view below this one shows the comment.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = likes(((ViewGroup) view).getChildAt(i), comment);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A substring match over all the window's texts, so searching for writer would also match
     * writer2.
     */
    static boolean shows(Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /** The wall shows what the followed users wrote, with its likes; people search, the account list and a quest's board list users. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void wallSearchListsAndLeaderboard() {
        // Signs in as a fresh account, then calls unlinkItem with its ticket for item 1 before the
        // wall is built, so the wall loads after that change.
        signIn("09127770000", "wallreader7");
        JHubServiceClient.parsePublicKey().unlinkItem(AccountUtil.getTicket(), 1L);
        Activity wall = Robolectric.buildActivity(DWallActivity.class).setup().get();
        RecyclerView rows = wall.findViewById(R.id.recycler_view);
        // More than one row is awaited before scrolling, so the scroll targets the last loaded
        // row.
        Wait.until(() -> rows.getAdapter().getItemCount() > 1);
        // Scrolling to the last row gets its views, including the comment's text, laid out and
        // bound.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Wait.until(() -> shows(wall, "A good read."));
        // The comment's likes and dislikes, as the server counts them.
        assertEquals(TextFormatter.format("2 0"), likes(rows, "A good read."));

        Activity search = Robolectric.buildActivity(SearchUserSlidingTabsActivity.class).setup().get();
        // The search box is waited for, since it may not be found right after setup.
        Wait.until(() -> search.findViewById(R.id.editSearch) != null);
        ((EditText) search.findViewById(R.id.editSearch)).setText("writer");
        search.findViewById(R.id.btnSendSearch).performClick();
        Wait.until(() -> shows(search, "writer2"));

        // The list screen reads PARAM_THEME and PARAM_SORT from its intent; the assertion only
        // needs reader1 to appear.
        Intent list = new Intent().putExtra("PARAM_THEME", "GLOBAL").putExtra("PARAM_SORT", "x");
        Activity accounts = Robolectric.buildActivity(AccountListActivity.class, list).setup().get();
        Wait.until(() -> shows(accounts, "reader1"));

        // The board for quest 1 is expected to list both writer2 and reader1.
        Intent board = new Intent().putExtra("PARAM_THEME", "GLOBAL").putExtra("PARAM_QUEST_ID", 1L);
        Activity leaders = Robolectric.buildActivity(LeaderboardListActivity.class, board).setup().get();
        Wait.until(() -> shows(leaders, "writer2") && shows(leaders, "reader1"));
    }

    /** A pushed message lands in the inbox; its card opens the message's view; a message dialog closes its screen. */
    @Test
    public void inboxAndMessageScreens() {
        // Builds a push payload with id 77 and kind MESG and runs PushMessageHandler on this
        // thread, which puts it into the inbox that CloudMessageActivity then shows.
        SonGcmData m = new SonGcmData("77", false, "MESG", "A message for you", "Hello there", "Hello", null, null, null);
        new PushMessageHandler(RuntimeEnvironment.getApplication(), m).run();
        Activity inbox = Robolectric.buildActivity(CloudMessageActivity.class).setup().get();
        Wait.until(() -> shows(inbox, "Hello there"));
        // The card's click only records a started intent; that intent is taken from the shadow and
        // used to build PushedViewActivity by hand.
        inbox.findViewById(R.id.cardSelector).performClick();
        Intent open = shadowOf(inbox).getNextStartedActivity();
        Activity view = Robolectric.buildActivity(PushedViewActivity.class, open).setup().get();
        Wait.until(() -> shows(view, "A message for you"));
        // A message whose picture is a plain image address opens as well.
        SonGcmData pictured = new SonGcmData("78", false, "MESG", "A pictured message", "Look", "Look", "https://charkhune.example/p.png", null, null);
        // PARAM_MESSAGE carries the payload itself, picture address included, straight to the view
        // screen without going through the inbox.
        Activity withPicture = Robolectric.buildActivity(PushedViewActivity.class, new Intent().putExtra("PARAM_MESSAGE", pictured)).setup().get();
        Wait.until(() -> shows(withPicture, "A pictured message"));

        // With typeDialog, the screen shows its text in a dialog, and pressing that dialog's
        // positive button finishes the activity, which is checked right after the click with no
        // wait.
        Activity shown = Robolectric.buildActivity(MessageDisplayActivity.class, MessageDisplayActivity.createIntent(
                RuntimeEnvironment.getApplication(), "Note", "Saved", MessageDisplayActivity.typeDialog)).setup().get();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Saved"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(shown.isFinishing());
        // Empties the stored cloud messages so the pushed ones do not show in later tests.
        AppService.getInstance().clearCloudMessages();
    }
}
