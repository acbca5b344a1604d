/*
 * Runs one in-app purchase request for a calling package. It reads the item and caller details
 * from the launching intent and looks the item up on a background task. If the item is unpaid and
 * no purchase has been tried, it opens BuyInAppActivity. When that screen returns, the item is
 * cleared and looked up again on resume, and the activity finishes with either the paid purchase
 * data and signature or a canceled result. The fields content, purchaseAttempted and newPurchase
 * carry state between these steps.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class InAppActivity2 extends TaskRootActivity implements TextCallback, ReconnectListener {
    static {
        LoggerFactory.getInstance().getLogger("InAppActivity2");
    }

    /**
     * Null means nothing is loaded yet or a load is running; onTextReceived and refreshContent
     * only start a load while this is null.
     */
    private SonContent content;
    private AuthTokenFetcher billingHelper;

    private ConnectivityWatcher lifecycleHelper;

    private String packageName;
    private String developerPayload;
    private Integer delayPayment;

    private String sku;
    private String purchaseType;

    /**
     * Set once the buy screen has returned, so the next successful lookup finishes the activity
     * instead of opening the buy screen again.
     */
    private boolean purchaseAttempted;
    /**
     * Stays false unless the buy screen's result carried RESPONSE_INAPP_NEW_PURCHASE.
     */
    private boolean newPurchase;

    /**
     * Success needs getPaid() to be non-null and true; anything else, including no content at all,
     * yields RESPONSE_CODE 1 with RESULT_CANCELED. A null isaNewPurchase leaves out the
     * new-purchase extra entirely.
     */
    private void finishWithResult(Boolean isaNewPurchase) {
        Intent i = new Intent();

        if (content != null && content.getPaid() != null && content.getPaid()) {
            i.putExtra("RESPONSE_CODE", 0);
            i.putExtra("INAPP_PURCHASE_DATA", content.getShortDesc());
            i.putExtra("INAPP_DATA_SIGNATURE", content.getAuthor());
            if (isaNewPurchase != null) {
                i.putExtra("RESPONSE_INAPP_NEW_PURCHASE", isaNewPurchase);
            }
            setResult(RESULT_OK, i);
        } else {
            i.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, i);
        }
        finish();
    }

    /**
     * Both branches post to the UI thread, so callers on any thread can toggle the progress
     * dialog.
     */
    private void showProgress(boolean show) {
        if (show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.startProgress(InAppActivity2.this, getString(R.string.inapp_buy_service),
                            InAppActivity2.this.getString(R.string.please_wait), false, false, null);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissProgress();
                }
            });
        }
    }

    private ContentLoader contentLoader;

    private class ContentLoader extends ResultTask<Void, Void, SonContent> {

        @Override
        protected SonContent doInBackground(Void... params) {
            // Without a signed-in account the lookup runs with a null token rather than asking
            // billingHelper for one.
            final String authToken = (AccountUtil.getAccount() != null) ? billingHelper.getAuthToken() : null;
            return JHubServiceClient.parsePublicKey().findContent(authToken, sku, purchaseType, packageName,
                    delayPayment);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(final SonContent sonSuccess) {
            // The result can arrive after the user backed out; showing a dialog on a finishing
            // activity is skipped.
            if (isFinishing()) {
                return;
            }
            showProgress(false);
            // Error codes 254, 255 and 253 each show a fixed message and close with a canceled
            // result once dismissed; any other code falls to the retry dialog.
            if (sonSuccess.getErrorCode() - 250 == 4) {
                DialogHelper.showMessageWithDismiss(InAppActivity2.this, getString(R.string.error),
                        getString(R.string.invalid_buy_id), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishWithResult(null);
                            }
                        });
            } else if (sonSuccess.getErrorCode() - 250 == 5) {
                DialogHelper.showMessageWithDismiss(InAppActivity2.this, getString(R.string.error),
                        getString(R.string.developer_error), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishWithResult(null);
                            }
                        });
            } else if (sonSuccess.getErrorCode() - 250 == 3) {
                DialogHelper.showMessageWithDismiss(InAppActivity2.this, getString(R.string.error),
                        getString(R.string.billing_unavailable), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishWithResult(null);
                            }
                        });
            } else {
                // Dismissing with retry starts a fresh lookup, while cancelling closes with a
                // canceled result.
                DialogHelper.showMessageWithTexts(InAppActivity2.this,
                        getString(R.string.inapp_buy_service),
                        ViewUtils.getErrorMessage(InAppActivity2.this, sonSuccess),
                        getString(R.string.retry), getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loadContent();
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finishWithResult(null);
                            }
                        });
            }
        }

        @Override
        protected void onSuccess(SonContent result) {
            if (isFinishing()) {
                return;
            }
            showProgress(false);
            content = result;
            // On the first pass an unpaid item opens the buy screen. After a purchase attempt, the
            // result is returned whether or not the item is now paid, which stops the flow from
            // looping.
            if (!content.getPaid() && !purchaseAttempted) {
                startBuyActivity();
            } else {
                finishWithResult(newPurchase);
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * Any running loader is cancelled first, so only one lookup delivers a result. Clearing
     * content marks the load as pending for onTextReceived and refreshContent.
     */
    private void loadContent() {
        if (contentLoader != null) {
            contentLoader.cancel(true);
        }

        content = null;

        contentLoader = new ContentLoader();
        contentLoader.execute();
    }

    private void startBuyActivity() {
        // Uses the uuid from the loaded content, so this only runs after a successful lookup has
        // set content.
        Uri uri = ViewUtils.createBuyUri(this, content.getUuid(), packageName, developerPayload, delayPayment, null);
        Intent intent = new Intent(this, BuyInAppActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, 14);
    }

    @Override
    public void onTextReceived(String s) {
        // A load that is already pending or finished is not restarted here.
        if (content == null) {
            loadContent();
        }
    }

    @Override
    public void refresh() {
        refreshContent();
    }

    public void refreshContent() {
        // With an account, no load is started directly; loading then begins from onTextReceived.
        if (AccountUtil.getAccount() != null) {
            billingHelper.fetchToken();
        } else if (content == null) {
            loadContent();
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        billingHelper.onSignInResult(request, response);
        // A non-OK result for request 9800 ends the whole flow as canceled.
        if (request == 9800) {
            if (response != RESULT_OK) {
                finishWithResult(null);
            }
        } else if (request == 14) {
            // returning from the purchase screen: reload the content and remember the attempt
            content = null;
            purchaseAttempted = true;
            // If the extra is absent, the earlier value of newPurchase is kept. Android delivers
            // this result before onResume, whose refreshContent then reloads the cleared content.
            if (data != null && data.hasExtra("RESPONSE_INAPP_NEW_PURCHASE")) {
                newPurchase = data.getBooleanExtra("RESPONSE_INAPP_NEW_PURCHASE", false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The pending lookup is cancelled so its callbacks cannot act after the result is set.
        if (contentLoader != null) {
            contentLoader.cancel(true);
        }
        finishWithResult(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        billingHelper = new AuthTokenFetcher(this);
        lifecycleHelper = new ConnectivityWatcher(this);
        super.onCreate(savedInstanceState);

        // Locks the activity to the orientation it started in, so rotation does not recreate it
        // and lose the fields above mid-purchase.
        int i = getResources().getConfiguration().orientation;
        if (i == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (i == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.inapp_activity2);

        Intent intent = getIntent();

        if (intent.hasExtra("sku")) {
            sku = intent.getStringExtra("sku");
        }

        if (intent.hasExtra("type")) {
            purchaseType = intent.getStringExtra("type");
        }

        if (getIntent().hasExtra("packageName")) {
            packageName = intent.getStringExtra("packageName");
        }
        
        if (getIntent().hasExtra("developerPayload")) {
            developerPayload = intent.getStringExtra("developerPayload");
        }

        if (getIntent().hasExtra("delayPayment")) {
            // delayPayment stays null when the extra is absent, and that null is passed to both
            // the lookup and the buy URI.
            delayPayment = intent.getExtras().getInt("delayPayment");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Connectivity callbacks to refresh() are only wanted while the activity is in the
        // foreground.
        lifecycleHelper.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycleHelper.register(this);

        // Every resume, including the one after returning from the buy screen, triggers a refresh
        // that reloads content when it has been cleared.
        refreshContent();
    }

}
