package net.melsafen.jhub.social;

import static net.melsafen.jhub.social.SocialTest.signIn;
import static net.melsafen.jhub.social.SocialTest.texts;
import static net.melsafen.jhub.social.SocialTest.until;
import static org.junit.Assert.assertTrue;

import static net.melsafen.jhub.social.SocialTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.SonConfig;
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
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;

/** Issue 9: the own profile's tabs and the profile's rules, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    static View tab(ProfileSlidingTabsActivity a, int position) {
        Fragment f = BaseFragment.findByPosition(a.getSupportFragmentManager(), position);
        return f == null ? null : f.getView();
    }

    /** Signed in, the own profile's tabs each show the server's rows; a subscription's renewal is cancelled. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void eachTabShowsItsRows() {
        signIn("09129990009", "profiler9");
        ProfileSlidingTabsActivity a = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        until(() -> pager.getAdapter() != null);
        String[] rows = {"Calculator", "The Long Road", "Music for a month", "Quiet Strings", "Tales for the bus ride.",
                "Short and sweet.", "Read three books", "reader1", "bookworm", "Everyone", "Pari"};
        for (int i = 0; i < rows.length; i++) {
            pager.setCurrentItem(i);
            int position = i;
            until(() -> tab(a, position) != null && texts(tab(a, position)).contains(rows[position]));
        }
        pager.setCurrentItem(2);
        until(() -> tab(a, 2).findViewById(R.id.btnUnRenewal).isShown());
        tab(a, 2).findViewById(R.id.btnUnRenewal).performClick();
        until(() -> !tab(a, 2).findViewById(R.id.btnUnRenewal).isShown());
        assertFalse(JHubServiceClient.parsePublicKey().listPage(AccountUtil.getTicket(), 20, 0).getItems().get(0).getRenewable());
    }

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
        until(() -> a.findViewById(R.id.btnSave) != null && a.findViewById(R.id.btnSave).isShown());
        ((EditText) a.findViewById(R.id.editName)).setText("Elham");
        ((EditText) a.findViewById(R.id.editEmail)).setText("elham@example.com");
        ((Spinner) a.findViewById(R.id.spinSex)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spinEducation)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spinIntroduction)).setSelection(2);
        a.findViewById(R.id.btnSave).performClick();
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(a.getString(R.string.save_profile_done)));
        dialog().findViewById(android.R.id.button1).performClick();
        until(() -> a.findViewById(R.id.btnSave).isShown() && "Elham".equals(((EditText) a.findViewById(R.id.editName)).getText().toString()));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinSex)).getSelectedItemPosition());
        assertEquals("web", JHubServiceClient.parsePublicKey().getSignOf(AccountUtil.getTicket()).getIntroduction());

        a.findViewById(R.id.imgUserNameSetting).performClick();
        until(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView().getCount() == 2);
        AlertDialog settings = (AlertDialog) dialog();
        settings.getListView().performItemClick(settings.getListView().getChildAt(1), 1, 1);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast(a.getString(R.string.save_profile_done)));
        List<SonConfig> configs = JHubServiceClient.parsePublicKey().listConfigs(AccountUtil.getTicket(), "cloud").getConfigs();
        assertEquals("false", configs.get(0).getValue());
        assertEquals("true", configs.get(1).getValue());

        a.findViewById(R.id.imgChangeUsername).performClick();
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.editInputText)).setText("1editor");
        input.findViewById(android.R.id.button1).performClick();
        assertTrue(input.findViewById(R.id.textError).isShown());
        ((EditText) input.findViewById(R.id.editInputText)).setText("editor10b");
        input.findViewById(android.R.id.button1).performClick();
        until(() -> AccountUtil.getAccount() == null && a.isFinishing() == false && dialog() != input);
        dialog().findViewById(android.R.id.button1).performClick();
        until(a::isFinishing);

        signIn("09129990010", "editor10b");
        ProfileSlidingTabsActivity b = Robolectric.buildActivity(ProfileSlidingTabsActivity.class).setup().get();
        until(() -> b.findViewById(R.id.btnSave) != null && b.findViewById(R.id.btnSave).isShown());
        assertEquals("editor10b", text(b, R.id.profileUserName));
        assertFalse(b.findViewById(R.id.imgChangeUsername).isShown());
        ReqSign again = new ReqSign();
        again.setUserName("editor10c");
        assertEquals(400, (int) JHubServiceClient.parsePublicKey().verifySign(AccountUtil.getTicket(), again).getErrorCode());
    }
}
