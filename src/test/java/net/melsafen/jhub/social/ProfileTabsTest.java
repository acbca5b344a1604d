/*
 * Robolectric tests of ProfileSlidingTabsActivity for the signed-in account, each test signing in
 * as its own user after the app is served. Actions go through the views, and results are checked
 * on screen and against the server through JHubServiceClient.parsePublicKey(). Loads and saves
 * finish later, so every check waits with Wait.until. dialog idles the main looper before reading
 * the latest dialog, so dialogs posted there are seen. status and avatarState are probes for the
 * avatar test: the HTTP code of a URL and the state of the thumbnail's picture source.
 */
package net.melsafen.jhub.social;

import static net.melsafen.jhub.social.SocialTest.signIn;
import static net.melsafen.jhub.social.SocialTest.texts;
import static org.junit.Assert.assertTrue;

import static net.melsafen.jhub.social.SocialTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.json.SonConfig;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;

/** The own profile's tabs and the profile's rules, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /**
     * The view of the fragment at a pager position, or null while the page has no fragment or view
     * yet.
     */
    static View tab(ProfileSlidingTabsActivity a, int position) {
        Fragment f = BaseFragment.findByPosition(a.getSupportFragmentManager(), position);
        return f == null ? null : f.getView();
    }

    /** Signed in, the own profile's tabs each show the server's rows; a privacy level is saved (PurchasesTest cancels a renewal). */
    @Test
    @Config(qualifiers = "h2000dp")
    public void eachTabShowsItsRows() {
        // Checks the tabs as profiler9, the account whose levels OtherProfileTest also changes.
        signIn("09129990009", "profiler9");
        ProfileSlidingTabsActivity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        Wait.until(() -> pager.getAdapter() != null);
        // Eleven expected texts for pager positions 0 to 10; each page is selected and polled in
        // turn so its fragment gets created.
        String[] rows = {"Calculator", "The Long Road", "Music for a month", "Quiet Strings", "Tales for the bus ride.",
                "Short and sweet.", "Read three books", "reader1", "bookworm", "Everyone", "Pari"};
        for (int i = 0; i < rows.length; i++) {
            pager.setCurrentItem(i);
            int position = i;
            Wait.until(() -> tab(a, position) != null && texts(tab(a, position)).contains(rows[position]));
        }
        ((Spinner) tab(a, 9).findViewById(R.id.spinBuy)).setSelection(1);
        Wait.until(() -> JHubServiceClient.parsePublicKey().getAccessLevel(AccountUtil.getTicket()).getLevelBought() == 1);
        // My comments: each comment with its likes and dislikes.
        pager.setCurrentItem(5);
        // The expected "0 1" goes through TextFormatter.format because it is compared with the
        // counts on screen, which SocialTest.likes reads from that comment's row.
        Wait.until(() -> tab(a, 5) != null && TextFormatter.format("0 1").equals(SocialTest.likes(tab(a, 5), "Short and sweet.")));
    }

    /**
     * Idles the main looper first so dialogs posted to it are shown; returns the latest dialog
     * shown, or null if none was.
     */
    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The profile tab saves the edited profile and shows the server's copy back; its notification
     * switches are saved; the user name changes once (then the account signs out) and not again.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void editProfileSettingsAndOneNameChange() {
        signIn("09129990010", "editor10");
        ProfileSlidingTabsActivity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        // The profile tab is ready once its save button is shown.
        Wait.until(() -> a.findViewById(R.id.btnSave) != null && a.findViewById(R.id.btnSave).isShown());
        ((EditText) a.findViewById(R.id.editName)).setText("Elham");
        ((EditText) a.findViewById(R.id.editEmail)).setText("elham@example.com");
        ((Spinner) a.findViewById(R.id.spinSex)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spinEducation)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spinIntroduction)).setSelection(2);
        a.findViewById(R.id.btnSave).performClick();
        // Saving ends with a confirmation dialog; its positive button is pressed next.
        Wait.until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(a.getString(R.string.save_profile_done)));
        dialog().findViewById(android.R.id.button1).performClick();
        // After the confirmation the form shows the server's copy: the name and sex selection come
        // back as entered, and introduction item 2 is stored as "web".
        Wait.until(() -> a.findViewById(R.id.btnSave).isShown() && "Elham".equals(((EditText) a.findViewById(R.id.editName)).getText().toString()));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinSex)).getSelectedItemPosition());
        assertEquals("web", JHubServiceClient.parsePublicKey().getSignOf(AccountUtil.getTicket()).getIntroduction());

        a.findViewById(R.id.imgUserNameSetting).performClick();
        // The settings dialog lists two switches; clicking row 1 toggles the second, and OK saves
        // both to the "cloud" configs.
        Wait.until(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView().getCount() == 2);
        AlertDialog settings = (AlertDialog) dialog();
        settings.getListView().performItemClick(settings.getListView().getChildAt(1), 1, 1);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> ShadowToast.showedToast(a.getString(R.string.save_profile_done)));
        List<SonConfig> configs = JHubServiceClient.parsePublicKey().listConfigs(AccountUtil.getTicket(), "cloud").getConfigs();
        // Read back from the server, the first switch is false and the toggled second one is true.
        assertEquals("false", configs.get(0).getValue());
        assertEquals("true", configs.get(1).getValue());

        // The name dialog; "1editor", starting with a digit, is refused at once: the error text
        // shows and the dialog stays open.
        a.findViewById(R.id.imgChangeUsername).performClick();
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.editInputText)).setText("1editor");
        input.findViewById(android.R.id.button1).performClick();
        assertTrue(input.findViewById(R.id.textError).isShown());
        ((EditText) input.findViewById(R.id.editInputText)).setText("editor10b");
        input.findViewById(android.R.id.button1).performClick();
        // A valid new name signs the account out and shows a new dialog; confirming it finishes
        // the activity.
        Wait.until(() -> AccountUtil.getAccount() == null && a.isFinishing() == false && dialog() != input);
        dialog().findViewById(android.R.id.button1).performClick();
        Wait.until(a::isFinishing);

        // Signed in again under the new name, the change button is hidden.
        signIn("09129990010", "editor10b");
        ProfileSlidingTabsActivity b = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        Wait.until(() -> b.findViewById(R.id.btnSave) != null && b.findViewById(R.id.btnSave).isShown());
        assertEquals("editor10b", text(b, R.id.profileUserName));
        assertFalse(b.findViewById(R.id.imgChangeUsername).isShown());
        ReqSign again = new ReqSign();
        again.setUserName("editor10c");
        // A second rename request is refused with error code 400.
        assertEquals(400, (int) JHubServiceClient.parsePublicKey().verifySign(AccountUtil.getTicket(), again).getErrorCode());
    }

    /**
     * HTTP status of a GET to url, or -1 when opening or reading the connection throws
     * IOException.
     */
    static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /**
     * State of the thumbnail's lazy picture source, or -1 while there is no picture or no source;
     * the avatar test waits for fixed states.
     */
    static int avatarState(ProfileSlidingTabsActivity a) {
        LazyPictureDrawable picture = ((StoreThumbView) a.findViewById(R.id.imgUserThumb)).getLazyPicture();
        return picture == null || picture.getSource() == null ? -1 : picture.getSource().getState();
    }

    /** A picture picked from the gallery is uploaded and the profile shows it; deleted, the profile loses it. */
    @Test
    public void avatarUploadAndDelete() {
        signIn("09129990011", "avatar11");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileSlidingTabsActivity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        // Waits for the thumbnail's first load to settle before the first tap.
        Wait.until(() -> avatarState(a) == 16);
        a.findViewById(R.id.imgUserThumb).performClick();
        AlertDialog options = (AlertDialog) dialog();
        // Without a stored picture the options dialog has two rows; row 1 starts the gallery pick.
        assertEquals(2, options.getListView().getCount());
        options.getListView().performItemClick(options.getListView().getChildAt(1), 1, 1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Robolectric only records the pick, so its result is delivered by hand with a 300x300
        // bitmap in the "data" extra.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        Wait.until(() -> dialog() != options && texts(dialog().getWindow().getDecorView()).contains("Your picture was stored"));
        dialog().findViewById(android.R.id.button1).performClick();

        ProfileSlidingTabsActivity b = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        Wait.until(() -> avatarState(b) == 8);
        b.findViewById(R.id.imgUserThumb).performClick();
        AlertDialog again = (AlertDialog) dialog();
        // With a picture stored the dialog gains a third row, whose click deletes it.
        assertEquals(3, again.getListView().getCount());
        again.getListView().performItemClick(again.getListView().getChildAt(2), 2, 2);
        // The server no longer has it (the app keeps the picture it loaded in memory).
        String avatar = ServerUrls.avatarUrl(JHubServiceClient.parsePublicKey().getAccountById(AccountUtil.getTicket(), null).getProfileId());
        // Polled, since the delete finishes later; once gone, activateAccount also reports 404.
        Wait.until(() -> status(avatar) == 404);
        assertEquals(404, (int) JHubServiceClient.parsePublicKey().activateAccount(AccountUtil.getTicket()).getErrorCode());
    }

    /** A quest whose win score is reached shows its gift to claim; claimed once, its credit goes to the wallet. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void questGiftClaimedOnce() {
        signIn("09120000013", "writer2");
        JHubApi client = JHubServiceClient.parsePublicKey();
        // Wallet credit before the claim, so the check below can require exactly 10000 more.
        long credit = client.getSignOf(AccountUtil.getTicket()).getWallets().get(0).getCredit();
        ProfileSlidingTabsActivity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        Wait.until(() -> pager.getAdapter() != null);
        pager.setCurrentItem(6);
        // Tab 6 lists the quests; the won quest shows a claim button and its 10,000 toman credit
        // gift.
        Wait.until(() -> tab(a, 6) != null && tab(a, 6).findViewById(R.id.btnClaimGift) != null && tab(a, 6).findViewById(R.id.btnClaimGift).isShown());
        assertTrue(texts(tab(a, 6)).contains(TextFormatter.format("10,000 toman credit")));
        // The win's id is read before claiming, so it can be tried again once claimed.
        Long win = client.listQuestUsers(AccountUtil.getTicket()).getSonWins().get(0).getQuestWinnerId();
        tab(a, 6).findViewById(R.id.btnClaimGift).performClick();
        Wait.until(() -> texts(tab(a, 6)).contains(a.getString(R.string.completed_challenge)));
        assertEquals(credit + 10000, (long) client.getSignOf(AccountUtil.getTicket()).getWallets().get(0).getCredit());
        // A second removal of the claimed win gives 409 and the win list is empty, so the gift
        // cannot be claimed twice.
        assertEquals(409, (int) client.removeFromList(AccountUtil.getTicket(), win).getErrorCode());
        assertTrue(client.listQuestUsers(AccountUtil.getTicket()).getSonWins().isEmpty());
    }
}
