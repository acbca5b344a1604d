/*
 * Drives the billing service end to end in one method. It binds the service through Robolectric
 * and calls it as a caller whose uid maps to the seller package. It then walks a purchase through
 * the store's two screens and checks that the purchase is listed, can be consumed once, and is
 * then gone. Binder calls run off the main thread through call, while Wait.until polls for the
 * asynchronous steps. Each step depends on the state the previous one left in the service.
 */
package net.melsafen.jhub.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.jstore.activity.BuyInAppActivity;
import net.melsafen.jhub.jstore.activity.InAppActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import store.inapp.billing.aidl.IInAppBillingService;

/** A seller app binds the billing service, lists its item, buys it through the store's screens, reads and consumes it. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

    /**
     * Set by the connection callback; the test waits for it before any call.
     */
    IInAppBillingService billing;

    /** A binder call arrives on a binder thread, while the app's main thread runs. */
    <T> T call(Callable<T> call) throws Exception {
        // Runs on a fresh thread; get rethrows any failure of the call wrapped in an
        // ExecutionException.
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        Wait.until(result::isDone);
        return result.get();
    }

    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        BuyContentTestAccess.texts(activity, out);
        return out.toString();
    }

    @Test
    public void sellerAppBuysReadsAndConsumes() throws Exception {
        BuyContentTestAccess.signIn("09120000002", "buyer1");
        Context app = RuntimeEnvironment.getApplication();
        // The package is set because an implicit intent cannot bind a service on current Android;
        // resolveService then gives the manifest's service class for the action.
        Intent bind = new Intent("store.inapp.billing.InAppBillingService.BIND").setPackage(app.getPackageName());
        ComponentName name = new ComponentName(app, app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // Robolectric hands bindService the binder registered for the component, so the binder
        // from the service's own onBind is registered here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                Robolectric.buildService(InAppBillingService2.class, bind).create().get().onBind(bind));
        app.bindService(bind, new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder service) {
                billing = IInAppBillingService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        Wait.until(() -> billing != null);
        // Calls then appear to come from uid 10123, which the package manager names
        // example.blocks, the package each call passes.
        ShadowBinder.setCallingUid(10123);
        shadowOf(app.getPackageManager()).setNameForUid(10123, "example.blocks");

        Bundle skus = new Bundle();
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList("gold_pack")));
        Bundle details = call(() -> billing.getSkuDetails(3, "example.blocks", "inapp", skus));
        assertTrue(details.getStringArrayList("DETAILS_LIST").get(0).contains("Gold pack"));
        // Asked with api version 2, the service answers 3, whereas the later calls answer 0 on
        // success.
        assertEquals(3, (int) call(() -> billing.isBillingSupported(2, "example.blocks", "inapp")));

        // The buy intent opens the store's in-app screen, which sends the user to pay from the wallet.
        PendingIntent buy = call(() -> billing.getBuyIntent(3, "example.blocks", "gold_pack", "inapp", "p1")).getParcelable("BUY_INTENT");
        // The pending intent is not fired; its saved intent starts the store screen directly.
        Intent buyIntent = shadowOf(buy).getSavedIntent();
        ActivityController<InAppActivity2> screen = Robolectric.buildActivity(InAppActivity2.class, buyIntent).setup();
        Wait.until(() -> shadowOf(screen.get()).peekNextStartedActivityForResult() != null);
        Intent pay = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        Activity payScreen = Robolectric.buildActivity(BuyInAppActivity.class, pay).setup().get();
        Wait.until(() -> texts(payScreen).contains("Pay from the Charkhune wallet"));
        BuyContentTestAccess.click(payScreen, "Pay from the Charkhune wallet");
        // Paid: the screen says so; its dialog's dismissal hands the result back.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric does not pass results between activities, so the pay screen's result intent
        // is delivered by hand inside a pause and resume.
        screen.pause();
        shadowOf(screen.get()).receiveResult(pay, Activity.RESULT_OK, shadowOf(payScreen).getResultIntent());
        screen.resume();
        // The store screen finishes after handling that result and sets its own result for the
        // seller app.
        Wait.until(() -> screen.get().isFinishing());
        Intent result = shadowOf(screen.get()).getResultIntent();
        assertEquals(0, result.getIntExtra("RESPONSE_CODE", -1));
        // The developer payload given to getBuyIntent is echoed in the purchase data.
        assertTrue(result.getStringExtra("INAPP_PURCHASE_DATA").contains("\"developerPayload\":\"p1\""));

        Bundle owned = call(() -> billing.getPurchases(3, "example.blocks", "inapp", null));
        assertEquals(Collections.singletonList("gold_pack"), owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        // The first consume of the purchase token succeeds with 0; the repeat below gets 8.
        assertEquals(0, (int) call(() -> billing.consumePurchase(3, "example.blocks", "buyer1.9101")));
        // Consumed: no longer owned.
        assertEquals(8, (int) call(() -> billing.consumePurchase(3, "example.blocks", "buyer1.9101")));
    }
}
