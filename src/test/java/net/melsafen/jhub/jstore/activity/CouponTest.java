package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.jstore.activity.BuyContentTest.find;
import static net.melsafen.jhub.jstore.activity.BuyContentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A coupon's credit lands in the wallet once; credit packages are offered for the wallet; subscriptions come from the server. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Test
    public void couponAddsCreditOnceAndPackagesAreOffered() throws Exception {
        BuyContentTest.signIn("09120000004", "buyer3");
        Activity register = Robolectric.buildActivity(RegisterCouponActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.editCouponCode)).setText("1234567");
        register.findViewById(R.id.btnFetchCouponDetails).performClick();
        // Waits until the status text equals the coupon_ready string, which shows the coupon's
        // details were fetched.
        Wait.until(() -> register.getString(R.string.coupon_ready).contentEquals(((TextView) register.findViewById(R.id.textStatus)).getText()));
        assertEquals(register.getString(R.string.coupon_ready), ((TextView) register.findViewById(R.id.textStatus)).getText().toString());
        register.findViewById(R.id.btnConsumeCoupon).performClick();
        JHubApi api = JHubServiceClient.parsePublicKey();
        // The credit is read only after the server lists a wallet whose first entry has positive
        // credit.
        Wait.until(() -> !api.getSignOf(BuyContentTest.ticket).getWallets().isEmpty() && api.getSignOf(BuyContentTest.ticket).getWallets().get(0).getCredit() > 0);
        assertEquals(50000L, (long) api.getSignOf(BuyContentTest.ticket).getWallets().get(0).getCredit());
        // Asking for the same code after it is used must give error code 150, which is how the
        // test checks that the credit lands only once.
        assertEquals(150, (int) api.getCoupon(BuyContentTest.ticket, "1234567").getErrorCode());

        // The buy screen's link to the wallet's credit packages; a package opens its purchase.
        Activity choose = Robolectric.buildActivity(ChooseCouponActivity.class,
                new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse("jhub://menu/coupons?walletTypeId=1"))).setup().get();
        // BuyContentTest's shown is called with the package's text first; then find must locate
        // that text in the window.
        shown(choose, "50,000 toman credit");
        assertNotNull(find(choose.getWindow().getDecorView(), "50,000 toman credit"));
        // findViewById returns the first cardSelector, so the first package listed is the one
        // opened.
        choose.findViewById(R.id.cardSelector).performClick();
        Intent buy = shadowOf(choose).getNextStartedActivity();
        assertEquals("/buycoupon/9001", buy.getData().getPath());
        // The purchase screen is built from the same deep link form, not from the recorded intent.
        Activity buyCoupon = Robolectric.buildActivity(BuyCouponActivity.class,
                new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse("jhub://menu/buycoupon/9001"))).setup().get();
        shown(buyCoupon, "50,000 toman credit");
        assertNotNull(find(buyCoupon.getWindow().getDecorView(), "50,000 toman credit"));

        // No subscription is bought: the state the players ask for says so.
        ContentSyncTask.refreshSubscriptions();
        // Subscriptions are refreshed from the server first; this buyer bought none, so MUSIC must
        // not be subscribed.
        assertFalse(ContentSyncTask.isSubscribedTo("MUSIC"));
    }
}
