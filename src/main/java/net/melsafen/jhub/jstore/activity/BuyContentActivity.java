/*
 * Specializes BuyActivity to buy one content item, identified by a uuid from the intent or from a
 * deep link. retryPayment loads the item with ContentTask unless the sign data and payment methods
 * are already loaded. If the item was already paid for, the activity returns RESULT_OK at once.
 * Otherwise the flow goes to loadSign or loadPaymentMethods, depending on whether an account
 * exists. The rest supplies what the shared purchase flow asks for: item id, item type, a credit
 * check and a Daric balance check, all based on the loaded content's cost.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;

public class BuyContentActivity extends BuyActivity {

    /**
     * Null until ContentTask succeeds. getItemId, canPayWithCredit, startDaricPayment and
     * bindContent all read it.
     */
    protected SonContent content;
    protected Long contentUuid;

    @Override
    public boolean canPayWithCredit(SonWallet wallet, Boolean withCredit) {
        if (sign != null) {
            for (SonWallet w : sign.getWallets()) {
                if (w.getTypeId().equals(wallet.getTypeId()) && w.getCredit() >= (content.getCost())) {
                    return true;
                }
            }
            return false;
        } else {
            return !withCredit;
        }
    }

    public class ContentHolder extends BuyActivity.ContentViewHolder {

        public ContentHolder(View view) {
            super(view);
        }

        @Override
        public void bindContent() {
            itemView.findViewById(R.id.thumb).setVisibility(View.VISIBLE);

            StoreThumbView imgThumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);

            // An existing lazy picture on the view is reused; a rounded one is created only when
            // none is set.
            LazyPictureDrawable bgPicture = imgThumb.getLazyPicture();
            if (bgPicture == null) {
                bgPicture = new RoundedPicture();
            }

            // The thumbnail is chosen by uuid, the action bar theme and the content version code.
            bgPicture.loadWithName(content.getUuid(), actionBar.getTheme(), content.getVersionCode());

            imgThumb.setImageAndBackground(bgPicture, R.drawable.bg_content);
            imgThumb.postInvalidate();

            titleView.setText(content.getTitle());
            bindTypeView(typeView);

            amountView.setText(ViewUtils.formatPrice(context, content.getCost()));
            amountTitleView.setText(getAmountLabel());

        }

    }

    @Override
    protected BaseViewHolder createContentHolder(View rootView) {
        return new ContentHolder(rootView);
    }

    @Override
    public void onDeepLink(Uri deepLink) {
        try {
            getIntent().putExtra("PARAM_THEME", deepLink.getPathSegments().get(1));
            getIntent().putExtra("PARAM_CONTENT_UUID", Long.parseLong(deepLink.getPathSegments().get(2)));
        } catch (Exception e) {
            finish();
        }
    }

    private class ContentTask extends ResultTask<Object, Void, SonContent> {

        @Override
        protected SonContent doInBackground(Object... params) {
            JHubApi jhubSvc = JHubServiceClient.parsePublicKey();
            // The request uses the inherited token from resultHandler and the delay value.
            SonContent content = jhubSvc.getContent(resultHandler.getAuthToken(), contentUuid, delayPayment);
            return content;
        }

        @Override
        protected void showWarnings(List<String> responseWarnings) {
        }

        @Override
        protected void onFailure(SonContent content) {
            if (isFinishing()) {
                return;
            }
            setLoading(false);
            // An error message gets a plain alert; the activity stays open. Any other failure
            // shows the retry strip.
            if (content.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyContentActivity.this, getString(R.string.error), content);
            } else {
                setRetryStrip(true, content);
            }
        }

        @Override
        protected void onSuccess(SonContent content) {
            if (isFinishing()) {
                return;
            }
            BuyContentActivity.this.content = content;
            // A null paid flag counts as not paid. Content already bought returns RESULT_OK with
            // RESPONSE_INAPP_NEW_PURCHASE set to false, so the caller can tell no new purchase was
            // made.
            if (content.getPaid() != null && content.getPaid()) {
                Toaster.makeText(BuyContentActivity.this, getString(R.string.you_ve_already_bought_this_title),
                        0).show();

                Intent data = new Intent();
                data.putExtra("RESPONSE_INAPP_NEW_PURCHASE", false);
                setResult(RESULT_OK, data);
                finish();

            } else {
                // With an account the sign data is loaded first; without one the flow goes
                // straight to payment methods.
                if (AccountUtil.getAccount() != null) {
                    loadSign();
                } else {
                    loadPaymentMethods();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

    }

    @Override
    public void initViews() {
        if (getIntent().hasExtra("PARAM_CONTENT_UUID")) {
            contentUuid = getIntent().getLongExtra("PARAM_CONTENT_UUID", -1L);
        }
        if (contentUuid == null || contentUuid == -1) {
            finish();
        }

    }

    @Override
    public Long getItemId() {
        // Returns the content's article id, not the uuid used to load it.
        return content.getArticleId();
    }

    @Override
    public void onReadyToPay() {
        // Request code 22 identifies the VerifyMtnActivity result.
        startActivityForResult(new Intent(this, VerifyMtnActivity.class), 22);
    }

    @Override
    public String getItemType() {
        return "CONTENT";
    }

    @Override
    public void startDaricPayment() {
        if (sign.getDericCredit() < (content.getCost() / 10)) {
            DialogHelper.showMessageWithTexts(BuyContentActivity.this, getString(R.string.buy), getString(
                    R.string.current_darik_balance)
                    + " "
                    + TextFormatter.format(String.valueOf(sign.getDericCredit()))
                    + " "
                    + getString(R.string.is)
                    + "\r\n"
                    + getString(R.string.for_buy_this_title)
                    + " "
                    + TextFormatter.format(String.valueOf(content.getCost() / 10))
                    + " "
                    + getString(R.string.darik)
                    + " "
                    + getString(R.string.you_need)
                    + "\r\n"
                    + TextFormatter.format(getString(R.string.one_daric_one_toman)), getString(R.string.get_darik),
                    getString(R.string.ok), new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent startIntent = new Intent(BuyContentActivity.this, HelpActivity.class);
                            startIntent.putExtra("PARAM_TITLE", getString(R.string.darik));
                            startIntent.putExtra("PARAM_ASSET_RES", "html/about_darik.html");
                            startActivity(startIntent);
                        }
                    }, null);
        } else
            loadPaymentType("DARIC");

    }

    @Override
    public void onPurchaseDone() {
        // Logs an event such as content_123 using the uuid.
        EventTracker.trackEvent(this, "content_" + contentUuid);
    }

    @Override
    public void retryPayment() {
        setRetryStrip(false, null);
        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new ContentTask();
        currentTask.execute();
    }

}
