/*
 * Robolectric tests open BuyContentActivity from a buycontent link, pick a payment option by its
 * label, and then ask the server API whether the item ended up paid. signIn must run first in each
 * test, because it stores the static ticket that later getContent and listPayments calls read.
 * find walks the view tree for a text prefix. shown, dialogShown and codeAsked poll with
 * Wait.until, because screen content arrives from task threads and server answers. The wallet,
 * bank, USSD and phone-bill paths, signing in by operator number, and the version gate each get
 * their own test.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Buying one item from its buy link: the server takes the price from the wallet, or takes nothing. */
@RunWith(RobolectricTestRunner.class)
public class BuyContentTest {

    /**
     * Ticket of the most recent signIn. It is static and shared, so a test that reads it must have
     * called signIn itself, or it reads another user's ticket.
     */
    static String ticket;

    /** Signs a user in (or up) as the sign-in screen does: a one-time code by SMS, then ws/account/sign. */
    static void signIn(String phone, String name) throws Exception {
        // Runs before any client call, so the API calls below work against the served application.
        StartApp.serve(RuntimeEnvironment.getApplication());
        JHubApi api = JHubServiceClient.parsePublicKey();
        // Asking for a sign-in code comes first: StubServer.sms reads the code sent to this phone,
        // and it has nothing to return before this request.
        api.getSignByToken(phone);
        SonSign sign = api.signRequest(phone, StubServer.sms(phone), name, null, null);
        ticket = sign.getTicket();
        // Putting the account on the device is what makes BuyContentActivity see a signed-in user;
        // the ticket kept above is only for the tests' own API checks.
        AccountUtil.signIn(sign, null);
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text starts with the
     * prefix, or null. Matching by prefix lets "Pay from" find "Pay from the Charkhune wallet".
     * Callers that call performClick on the result throw NullPointerException if nothing matched.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The view showing the text, once the screen shows it (its tasks' threads and the server answer). */
    static View shown(Activity activity, String text) {
        // The lambda's result is not kept, so the view is searched again after the wait; if it
        // disappeared in between, null is returned.
        Wait.until(() -> find(activity.getWindow().getDecorView(), text) != null);
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * The link is the data of a DISPATCH_VIEW intent, and setup drives the activity through
     * create, start and resume so its loading begins.
     */
    static Activity open(String link) {
        return Robolectric.buildActivity(BuyContentActivity.class,
                new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse(link))).setup().get();
    }

    static void dialogShown() {
        // Both conditions are needed: the latest dialog can be non-null yet already dismissed.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The operator's screen once it asks for the code the server sent to the number. */
    static void codeAsked(Activity mtn, String number) {
        // Waits until the SMS code exists for the number and the dialog prompt has switched to
        // asking for it; only then can the caller read StubServer.sms and type the code.
        Wait.until(() -> StubServer.sms(number) != null && ((TextView) mtn.findViewById(R.id.dialog_message)).getText().toString()
                .startsWith(mtn.getString(R.string.enter_irancel_verify_for)));
    }

    @Test
    public void walletPaysAndTheItemIsOwned() throws Exception {
        signIn("09120000002", "buyer1");
        // Waiting for both the title and the buyer's name proves the item and the signed-in
        // account have loaded before the wallet button is clicked.
        Activity buy = open("jhub://menu/buycontent/BOOK/301");
        View root = buy.getWindow().getDecorView();
        shown(buy, "The Long Road");
        shown(buy, "buyer1");
        assertTrue(find(root, "The Long Road") != null && find(root, "buyer1") != null);
        shown(buy, "Pay from the Charkhune wallet").performClick();
        dialogShown();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Paid state is read straight from the server with the buyer's ticket, not from the
        // screen.
        assertTrue(JHubServiceClient.parsePublicKey().getContent(ticket, 301L, null).getPaid());
        // The payment is listed among the account's payments.
        assertTrue(JHubServiceClient.parsePublicKey().listPayments(ticket, 20, 0).getPayments().stream().anyMatch(p -> "The Long Road".equals(p.getArticle())));

        // Bought once: the link answers at once that it is owned.
        Activity again = open("jhub://menu/buycontent/BOOK/301");
        // Once owned, the second screen finishes by itself without offering payment.
        Wait.until(again::isFinishing);
        assertTrue(again.isFinishing());
        // The default is true, so a missing extra fails the check just as a new-purchase flag
        // would.
        assertFalse(shadowOf(again).getResultIntent().getBooleanExtra("RESPONSE_INAPP_NEW_PURCHASE", true));
    }

    @Test
    public void withoutCreditNothingIsPaid() throws Exception {
        // A new user's wallet is empty: the wallet button opens the credit coupons.
        signIn("09120000003", "buyer2");
        // A new user has no credit, so the wallet click starts the coupons link instead of paying.
        Activity buy = open("jhub://menu/buycontent/MOVIE/601");
        shown(buy, "Pay from the Charkhune wallet").performClick();
        assertEquals("jhub://menu/coupons?walletTypeId=1",
                shadowOf(buy).getNextStartedActivity().getDataString().replaceFirst("^[a-z]+", "jhub"));
        // The bank page and the operator take no money either.
        find(buy.getWindow().getDecorView(), "Pay by bank card").performClick();
        // getNextStartedActivity consumes the intent, so the later USSD check sees only what that
        // click starts.
        Intent bank = shadowOf(buy).getNextStartedActivity();
        assertEquals(BuyBankWebActivity.class.getName(), bank.getComponent().getClassName());
        // Building the bank page only checks that it sets up from the intent; no payment is made
        // through it.
        Robolectric.buildActivity(BuyBankWebActivity.class, bank).setup();
        // USSD: the factor's code goes to the dialer; paying there is the bank's business.
        androidx.recyclerview.widget.RecyclerView list = buy.findViewById(R.id.recycler_view);
        // The RecyclerView binds only the rows in view, and find sees only bound children, so the
        // list is scrolled to its last row first.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shown(buy, "Pay by USSD").performClick();
        // peek waits without consuming; the get on the next line then takes the dial intent.
        Wait.until(() -> shadowOf(buy).peekNextStartedActivity() != null);
        Intent dial = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString(), dial.getDataString().startsWith("tel:*724*"));
        // None of the three paths marked movie 601 as paid.
        assertFalse(JHubServiceClient.parsePublicKey().getContent(ticket, 601L, null).getPaid());
    }

    @Test
    public void phoneBillNeedsAVerifiedNumberAndPaysNothing() throws Exception {
        signIn("09120000006", "buyer5");
        // The permission is granted before the buy screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Activity buy = open("jhub://menu/buycontent/APP/102");
        // The label's trailing space is part of the prefix matched by find.
        shown(buy, "Pay with the phone bill ").performClick();
        // With the operator number not yet verified, the click starts VerifyMtnActivity instead of
        // paying.
        Intent verify = shadowOf(buy).getNextStartedActivity();
        Activity mtn = Robolectric.buildActivity(VerifyMtnActivity.class, verify).setup().get();
        ((android.widget.EditText) mtn.findViewById(R.id.editInputText)).setText("09350000006");
        // button1 sends the number; the code prompt and SMS must both exist before the code is
        // typed.
        mtn.findViewById(android.R.id.button1).performClick();
        codeAsked(mtn, "09350000006");
        ((android.widget.EditText) mtn.findViewById(R.id.editInputText)).setText(StubServer.sms("09350000006"));
        mtn.findViewById(android.R.id.button1).performClick();
        Wait.until(mtn::isFinishing);
        assertTrue(mtn.isFinishing());
        // The server now reports the account's operator number as verified.
        assertTrue(JHubServiceClient.parsePublicKey().getSignOf(ticket).getMtnVerify());

        // Verified: the operator is asked, and it takes no money here.
        buy = open("jhub://menu/buycontent/APP/102");
        // Verified, the same click shows a dialog instead of starting verification.
        shown(buy, "Pay with the phone bill ").performClick();
        dialogShown();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(JHubServiceClient.parsePublicKey().getContent(ticket, 102L, null).getPaid());
    }

    @Test
    public void phoneBillSignsInByTheOperatorNumber() throws Exception {
        // Signed out, the phone bill button opens the operator sign-in.
        StartApp.serve(RuntimeEnvironment.getApplication());
        // Removal is followed by a wait, so the buy screen opens only once no account is left.
        AccountUtil.removeAccount2(RuntimeEnvironment.getApplication(), null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Activity buy = open("jhub://menu/buycontent/APP/102");
        shown(buy, "Pay with the phone bill ").performClick();
        Activity mtn = Robolectric.buildActivity(VerifyMtnActivity.class, shadowOf(buy).getNextStartedActivity()).setup().get();
        android.widget.EditText input = mtn.findViewById(R.id.editInputText);
        input.setText("09350000022");
        mtn.findViewById(android.R.id.button1).performClick();
        codeAsked(mtn, "09350000022");
        // A wrong code is refused; the code of the SMS signs the number's account in.
        String code = StubServer.sms("09350000022");
        // Picks a code sure to differ from the real one: "22222" if the SMS code is "11111",
        // otherwise "11111".
        input.setText(code.equals("11111") ? "22222" : "11111");
        mtn.findViewById(android.R.id.button1).performClick();
        Wait.until(() -> ((TextView) mtn.findViewById(R.id.textError)).getText().length() > 0);
        assertEquals("The one-time code is wrong", ((TextView) mtn.findViewById(R.id.textError)).getText().toString());
        // A wrong code must neither close the screen nor sign anyone in.
        assertFalse(mtn.isFinishing() || AccountUtil.getAccount() != null);
        input.setText(code);
        mtn.findViewById(android.R.id.button1).performClick();
        Wait.until(() -> mtn.isFinishing() && AccountUtil.getAccount() != null);
        assertTrue(mtn.isFinishing());
        // The account that was signed in is the one the server holds for this operator number,
        // named "mtnuser".
        assertEquals("mtnuser", AccountUtil.getAccount().name);
        // AccountUtil.getTicket is used because this test never called signIn, so the static
        // ticket is not this account's.
        assertFalse(JHubServiceClient.parsePublicKey().getContent(AccountUtil.getTicket(), 102L, null).getPaid());
    }

    @Test
    public void anOldAppIsSentToUpdateBeforeBuying() throws Exception {
        signIn("09120000022", "buyer6");
        android.content.pm.PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The real versionCode is kept so the finally block can restore it for the rest of the
        // test and later tests.
        int current = installed.versionCode;
        // Installed below the server's latest version of the app: no payment is offered.
        installed.versionCode = JHubServiceClient.parsePublicKey().listVersions(1L).getVersions().get(0).getVersionCode().intValue() - 1;
        Activity buy;
        try {
            buy = open("jhub://menu/buycontent/BOOK/302");
            Activity shown = buy;
            // The screen settles: the upgrade notice, or (were the check broken) the payments.
            Wait.until(() -> shown.findViewById(R.id.linAlertVersionUpgrade).isShown() || find(shown.getWindow().getDecorView(), "Pay from") != null);
        } finally {
            // Restored as soon as the screen has settled, so the second open below sees the real
            // version.
            installed.versionCode = current;
        }
        assertTrue(buy.findViewById(R.id.linAlertVersionUpgrade).isShown());
        assertTrue(find(buy.getWindow().getDecorView(), "Pay from") == null);
        // The button opens the app's own page and closes the buy screen.
        buy.findViewById(R.id.btnGotoParshubContent).performClick();
        assertTrue(buy.isFinishing());
        // The default of 0 makes a missing extra fail; 1 is the uuid whose versions were read
        // above.
        assertEquals(1L, shadowOf(buy).getNextStartedActivity().getLongExtra("PARAM_UUID", 0));
        // The current version pays as usual.
        buy = open("jhub://menu/buycontent/BOOK/302");
        // With the real version restored, the payment options appear.
        shown(buy, "Pay from");
        assertFalse(buy.findViewById(R.id.linAlertVersionUpgrade).isShown());
        assertTrue(find(buy.getWindow().getDecorView(), "Pay from") != null);
    }
}
