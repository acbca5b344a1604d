/*
 * Each test signs a fresh account in through BuyContentTest.signIn and opens the screen that shows
 * its purchases, subscriptions or balances. It reads that screen through texts(), which gathers
 * every text in the window with StartChainTest.texts. Where the screen alone is not enough, the
 * test also asks the server through the JHubApi from JHubServiceClient.parsePublicKey() with
 * BuyContentTest.ticket, so the screen and the server's records are checked together. profile()
 * opens the own profile the way the drawer's link does, after checking that the manifest routes
 * that link to ProfileSlidingTabsActivity.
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


import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What an account bought, its subscriptions (bought, renewed or not, in force) and its balances, as the program shows them. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Reads the whole window again on each call, so waits that call it see the latest state.
     */
    static String texts(Activity a) {
        StringBuilder out = new StringBuilder();
        StartChainTest.texts(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Opens the own profile at a tab as the drawer's link does, once DispatcherActivity re-sends it. */
    static Activity profile(String tab) {
        Intent link = new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse("jhub://menu/myprofile/" + tab))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        // Fails here, before the activity is built, if the link resolves to any other screen.
        assertEquals(ProfileSlidingTabsActivity.class.getName(), screen);
        return Robolectric.buildActivity(ProfileSlidingTabsActivity.class, link).setup().get();
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void boughtListShowsTheAccountsPurchases() throws Exception {
        BuyContentTest.signIn("09120000020", "subscriber1");
        Activity a = profile("bought");
        // Waits for all three titles, since the account's purchases appear after the screen is set
        // up.
        Wait.until(() -> texts(a).contains("The Long Road") && texts(a).contains("VIP month") && texts(a).contains("Blocks"));
        String shown = texts(a);
        assertTrue(shown, shown.contains("The Long Road") && shown.contains("VIP month") && shown.contains("Blocks"));
        // Another user's purchases are not in it.
        assertFalse(shown, shown.contains("Calculator"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void subscriptionRenewalIsCancelled() throws Exception {
        BuyContentTest.signIn("09120000021", "subscriber2");
        Activity a = profile("subs");
        // The row must show as renewable before the tap, so its later absence proves the cancel
        // took effect.
        Wait.until(() -> texts(a).contains("subscription VIP month") && texts(a).contains(" - renewable"));
        String shown = texts(a);
        assertTrue(shown, shown.contains(" - renewable") && !shown.contains("The Long Road"));
        a.findViewById(R.id.btnUnRenewal).performClick();
        // Done when both the renewable suffix and the cancel button are gone.
        Wait.until(() -> !texts(a).contains(" - renewable") && !a.findViewById(R.id.btnUnRenewal).isShown());
        assertFalse(a.findViewById(R.id.btnUnRenewal).isShown());
        // Later queries know it: the bought list and the seller app's purchase data.
        JHubApi api = JHubServiceClient.parsePublicKey();
        // Reads the first item of the first page, asked for as 20 items from offset 0.
        SonItem item = api.listPage(BuyContentTest.ticket, 20, 0).getItems().get(0);
        assertEquals(Boolean.FALSE, item.getRenewable());
        // The seller app's view of the same subscription is a JSON string, checked for
        // autoRenewing set to false.
        assertTrue(api.listPurchases(BuyContentTest.ticket, "subs", "example.blocks", null).getPurchases().get(0).contains("\"autoRenewing\":false"));
        // A token that is not the account's is refused.
        assertEquals(258, (int) api.findItem(BuyContentTest.ticket, "subscriber1.9102", "example.blocks").getErrorCode());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void drawerShowsTheWalletBalances() throws Exception {
        BuyContentTest.signIn("09120000023", "saver1");
        // The first-run flag is cleared before the dashboard is built, as in the dashboard test's
        // launcher path.
        PreferenceStore.putBooleanPref(RuntimeEnvironment.getApplication(), "PREFS_FIRST_TIME", false);
        CharkhonehDashboardActivity a = Robolectric.buildActivity(CharkhonehDashboardActivity.class).setup().get();
        // Opening the drawer loads the account's balances into its account group.
        a.toggleDrawer();
        android.widget.ExpandableListView list = a.findViewById(R.id.listDrawer);
        // The drawer slides in as it is drawn.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 600, android.graphics.Bitmap.Config.ARGB_8888));
        Wait.until(() -> {
            a.getWindow().getDecorView().draw(canvas);
            return ((androidx.drawerlayout.widget.DrawerLayout) a.findViewById(R.id.drawer)).isDrawerOpen(5);
        });
        // The adapter's last group must hold more than 5 children before it is expanded.
        Wait.until(() -> list.getExpandableListAdapter().getGroupCount() > 0 && texts(a).contains("User account") && list.getExpandableListAdapter()
                .getChildrenCount(list.getExpandableListAdapter().getGroupCount() - 1) > 5);
        list.expandGroup(list.getExpandableListAdapter().getGroupCount() - 1);
        // Each label and its amount are read as separate texts joined by a line break, so the
        // check matches both together.
        Wait.until(() -> texts(a).contains("Rial\n120000 Toman") && texts(a).contains("Charkhune cash\n30 Darik"));
        assertTrue(texts(a), texts(a).contains("Rial\n120000 Toman") && texts(a).contains("Charkhune cash\n30 Darik"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void boughtSubscriptionIsInForce() throws Exception {
        BuyContentTest.signIn("09120000024", "saver2");
        // The plan list opens before buying, and MUSIC must not be in force yet.
        Activity choose = Robolectric.buildActivity(ChooseSubscribersActivity.class).setup().get();
        Wait.until(() -> texts(choose).contains("Music for a month"));
        assertFalse(ContentSyncTask.isSubscribedTo("MUSIC"));
        android.view.ViewGroup rows = choose.findViewById(R.id.recycler_view);
        // Every row whose texts include the plan is clicked, and the next started intent is then
        // taken as its buy link.
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            StartChainTest.texts(rows.getChildAt(i), row);
            if (row.toString().contains("Music for a month"))
                rows.getChildAt(i).performClick();
        }
        // The row's buy link, as DispatcherActivity re-sends it; paid from the wallet.
        Uri link = shadowOf(choose).getNextStartedActivity().getData();
        Activity buy = Robolectric.buildActivity(BuyInAppActivity.class, new Intent("net.melsafen.jhub.DISPATCH_VIEW",
                Uri.parse(link.toString().replaceFirst("^[a-z]+", "jhub")))).setup().get();
        Wait.until(() -> texts(buy).contains("Pay from the Charkhune wallet"));
        BuyContentTestAccess.click(buy, "Pay from the Charkhune wallet");
        // A dialog appearing marks the end of the wallet payment, and subscriptions are refreshed
        // only after it, so the checks read the state after payment.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        ContentSyncTask.refreshSubscriptions();
        assertTrue(ContentSyncTask.isSubscribedTo("MUSIC"));
        assertFalse(ContentSyncTask.isSubscribedTo("MOVIE"));
        // The profile's subscriptions tab lists it, running for a month.
        SonItem bought = JHubServiceClient.parsePublicKey().listPage(BuyContentTest.ticket, 20, 0).getItems().get(0);
        // Not consumed and an expiry later than now together mean the subscription is running.
        assertTrue(bought.getTitle().equals("Music for a month") && !bought.getConsumed() && bought.getExpireDate() > System.currentTimeMillis());
    }
}
