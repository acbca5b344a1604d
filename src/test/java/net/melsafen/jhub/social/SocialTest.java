package net.melsafen.jhub.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.util.AccountUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Issue 9: sign-in, profiles, following, the wall, chat and messages, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        StubServer.pointPreferences(RuntimeEnvironment.getApplication());
        StartApp.startProviders(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and lets background tasks run) until the condition holds. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        a.findViewById(R.id.btnNext).performClick();
    }

    /** A new phone: code, a new user name, and the account with its ticket; then sign-out. */
    @Test
    public void signUpWithPhoneCodeAndUserName() {
        Activity a = Robolectric.buildActivity(SignInUpActivity.class).setup().get();
        type(a, R.id.mobileNo, "09121234567");
        until(() -> StubServer.code("09121234567") != null && a.findViewById(R.id.state_otp).isShown());
        type(a, R.id.otpNo, StubServer.code("09121234567"));
        until(() -> a.findViewById(R.id.state_chose_username).isShown());
        type(a, R.id.userName, "newuser1");
        until(a::isFinishing);
        assertEquals("newuser1", AccountUtil.getAccount().name);
        assertNotNull(AccountUtil.getTicket());
        AccountUtil.removeAccountAndLogout(a, null, AccountUtil.getTicket());
        until(() -> AccountUtil.getAccount() == null);
    }
}
