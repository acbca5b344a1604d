/*
 * Serves the in-app billing Binder interface to other apps by forwarding their queries to the
 * store server through JHubServiceClient and returning Bundles keyed by RESPONSE_CODE.
 * getSkuDetails, getPurchases and consumePurchase each run the server call on a single-thread
 * executor and block on its Future, so the Binder thread waits for the answer. getBuyIntent makes
 * no server call and returns a PendingIntent for a purchase activity. Each entry point first
 * requires apiVersion 3 or higher. Server error codes other than 0 and 500 become response codes
 * by subtracting 250.
 */
package net.melsafen.jhub.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import store.inapp.billing.aidl.IInAppBillingService;

public class InAppBillingServiceImpl extends IInAppBillingService.Stub {

    static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("IInAppBillingServiceImp2");

    /**
     * Host service, which supplies the PackageManager and the Context used to build the
     * PendingIntent.
     */
    private InAppBillingService2 billingService;

    public InAppBillingServiceImpl(InAppBillingService2 billingService) {
        this.billingService = billingService;
    }

    /**
     * Identifies the caller from Binder.getCallingUid, so this must run on the Binder thread and
     * not inside the executor. A mismatch with the supplied name is only logged, and the
     * UID-derived name wins. packageName is used only when the lookup fails or returns null.
     */
    private String resolveCallingPackage(final String packageName) {
        String callingPackage = null;

        try {
            PackageManager packageManager = billingService.getPackageManager();
            int uid = Binder.getCallingUid();
            callingPackage = packageManager.getNameForUid(uid);
        } catch (Exception ex) {
            log.error("failed to get calling app packageName", ex);
        }

        if (!packageName.equals(callingPackage))
            log.error("something wrong!, packageName suggested by dev is not equals to calling app PackageName!");

        return callingPackage != null ? callingPackage : packageName;
    }

    @Override
    public int isBillingSupported(int apiVersion, String s1, String s2) {
        // The two string arguments are not examined, so only the version decides. For example, 2
        // returns 3 and 3 returns 0.
        if (apiVersion < 3) {
            log.error("Billing not supported for apiversion: " + apiVersion);
            return 3;
        }

        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, final String packageName, final String type, final Bundle queryParams) {
        if (isBillingSupported(apiVersion, packageName, type) != 0) {
            Bundle result = new android.os.Bundle();
            result.putInt("RESPONSE_CODE", 3);
            return result;
        }

        // A missing query bundle returns 5 before any server work starts.
        if (queryParams == null) {
            log.error("error: null bundle sent to getSkuDetails.");
            Bundle result = new android.os.Bundle();
            result.putInt("RESPONSE_CODE", 5);
            return result;
        }

        final Bundle result = new Bundle();
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // Resolved here, before submit, because the worker thread would report this process rather
        // than the caller.
        final String callingPackage = resolveCallingPackage(packageName);
        Future<Object> task = executor.submit(new Callable<Object>() {
            public Object call() {
                ArrayList<String> skuList = queryParams.getStringArrayList("ITEM_ID_LIST");
                // A missing ITEM_ID_LIST becomes an empty list, which is sent to the server as
                // "[]".
                if (skuList == null) skuList = new ArrayList<>();

                Gson gson = new Gson();
                SonSkuDetails skus = JHubServiceClient.parsePublicKey().getSkuDetails(gson.toJson(skuList), type, callingPackage);
                // A null or 0 error code means success. 500 maps to 6, and any other code has 250
                // subtracted, so 254 becomes 4.
                if (skus.getErrorCode() != null && skus.getErrorCode() != 0) {
                    log.error("query skuDetails returned error code " + skus.getErrorCode());
                    if (skus.getErrorCode() == 500)
                        result.putInt("RESPONSE_CODE", 6);
                    else result.putInt("RESPONSE_CODE", skus.getErrorCode() - 250);
                    return result;
                }

                try {
                    // The cast expects getSkus to return an ArrayList. If it throws, the bundle
                    // gets 6.
                    result.putStringArrayList("DETAILS_LIST", (ArrayList<String>) skus.getSkus());
                    result.putInt("RESPONSE_CODE", 0);
                } catch (Throwable th) {
                    result.putInt("RESPONSE_CODE", 6);
                    log.error("failed parsing result", th);
                }
                return result;
            }
        });

        try {
            // Blocks until the worker finishes. Any failure, including an exception thrown inside
            // the Callable, returns a new bundle holding 6.
            return (Bundle) task.get();
        } catch (Throwable th) {
            log.error("failed", th);
        }
        Bundle result2 = new android.os.Bundle();
        result2.putInt("RESPONSE_CODE", 6);
        return result2;
    }

    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) {
        if (isBillingSupported(apiVersion, packageName, type) != 0) {
            final Bundle result = new android.os.Bundle();
            result.putInt("RESPONSE_CODE", 3);
            return result;
        }

        ExecutorService executor = Executors.newFixedThreadPool(1);
        final String callingPackage = resolveCallingPackage(packageName);
        Future<Object> task = executor.submit(new Callable<Object>() {
            public Object call() {
                Bundle result = new android.os.Bundle();

                String token;
                try {
                    // getResult blocks until the account's auth token is available, which is one
                    // reason this work runs on the worker thread.
                    AccountManager accountManager = AccountManager.get(JHubApp.me);
                    final Account currentAccount = AccountUtil.getAccount();
                    if (currentAccount != null) {
                        Bundle bundle = accountManager.getAuthToken(currentAccount, "net.melsafen.account.token", null, null, null, null).getResult();
                        token = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                        SonPurchaseList purchases = JHubServiceClient.parsePublicKey().listPurchases(token, type, callingPackage, continuationToken);
                        if (purchases.getErrorCode() == null || purchases.getErrorCode() == 0) {
                            try {
                                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", (ArrayList<String>) purchases.getSkus());
                                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", (ArrayList<String>) purchases.getPurchases());
                                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", (ArrayList<String>) purchases.getSignatures());
                                result.putInt("RESPONSE_CODE", 0);
                                return (result);
                            } catch (Exception ex) {
                                log.error("failed ", ex);
                            }
                        } else if (purchases.getErrorCode() == 500) {
                            log.warn("Server Error");
                        } else {
                            // The server code is shifted by 250, so 257 becomes 7.
                            result.putInt("RESPONSE_CODE", purchases.getErrorCode() - 250);
                            return (result);
                        }

                    } else {
                        log.error("no login to query purchases.");
                    }
                } catch (Exception ex) {
                    log.error("failed querying purchases", ex);
                }

                result.putInt("RESPONSE_CODE", 6);
                return (result);
            }
        });

        try {
            return (Bundle) task.get();
        } catch (Throwable th) {
            log.error("failed querying purchases", th);
        }
        Bundle result = new android.os.Bundle();
        result.putInt("RESPONSE_CODE", 6);
        return result;

    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (isBillingSupported(apiVersion, packageName, type) != 0) {
            Bundle result = new android.os.Bundle();
            result.putInt("RESPONSE_CODE", 3);
            return result;
        }

        // Checked after the version test, so an unsupported version returns 3 even when arguments
        // are null.
        if (sku == null || packageName == null || type == null) {
            Bundle result = new android.os.Bundle();
            result.putInt("RESPONSE_CODE", 5);
            return result;
        }

        Intent billingIntent = new Intent("net.melsafen.jhub.jstore.activity.InAppActivity2");
        billingIntent.putExtra("sku", sku);
        billingIntent.putExtra("developerPayload", developerPayload);
        billingIntent.putExtra("type", type);
        billingIntent.putExtra("packageName", resolveCallingPackage(packageName));

        // A request code drawn from a time-seeded Random makes each PendingIntent distinct, so a
        // new purchase is not merged with an earlier one for the same action. FLAG_ONE_SHOT lets
        // it be sent only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        billingService,
                        new Random(System.currentTimeMillis()).nextInt(),
                        billingIntent,
                        PendingIntent.FLAG_ONE_SHOT);

        Bundle result = new android.os.Bundle();
        result.putParcelable("BUY_INTENT", pendingIntent);
        result.putInt("RESPONSE_CODE", 0);

        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, final String purchaseToken) {
        // Type is passed as null because isBillingSupported ignores it.
        if (isBillingSupported(apiVersion, packageName, null) != 0) {
            return 3;
        }

        final String callingPackage = resolveCallingPackage(packageName);
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Object> task = executor.submit(new Callable<Object>() {
            public Object call() {
                String token;
                try {
                    AccountManager accountManager = AccountManager.get(JHubApp.me);
                    final Account currentAccount = AccountUtil.getAccount();
                    if (currentAccount != null) {
                        Bundle bundle = accountManager.getAuthToken(currentAccount, "net.melsafen.account.token", null, null, null, null).getResult();
                        token = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                        Bundle result = new android.os.Bundle();

                        // Same code mapping as getPurchases, except that 500 sets 6 here directly.
                        // A missing account or any throwable also ends at 6.
                        SonSuccess purchases = JHubServiceClient.parsePublicKey().verifyCode(token, purchaseToken, callingPackage);
                        if (purchases.getErrorCode() == null || purchases.getErrorCode() == 0) {
                            result.putInt("RESPONSE_CODE", 0);
                        } else if (purchases.getErrorCode() == 500) {
                            log.warn("Server Error");
                            result.putInt("RESPONSE_CODE", 6);
                        } else {
                            result.putInt("RESPONSE_CODE", purchases.getErrorCode() - 250);
                        }

                        return (result);
                    } else {
                        log.error("failed consuming purchase: no login");
                    }
                } catch (Throwable th) {
                    log.error("failed consuming purchase", th);
                }

                Bundle result = new android.os.Bundle();
                result.putInt("RESPONSE_CODE", 6);
                return (result);
            }
        });

        try {
            // Only the int is taken from the worker's bundle. A failed get returns 6.
            return ((Bundle) task.get()).getInt("RESPONSE_CODE");
        } catch (Throwable th) {
            log.error("failed consuming", th);
        }
        return 6;
    }

}
