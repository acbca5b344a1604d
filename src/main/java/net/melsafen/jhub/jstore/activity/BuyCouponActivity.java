/*
 * Runs the purchase screen for a redeemable coupon and builds on the generic purchase flow. The
 * coupon id comes from a deep-link path segment or an intent extra, and initViews checks it.
 * retryPayment starts RedeemTask, which fetches the coupon from the service. Signed-in users then
 * go on to load their sign and guests to load the payment methods. The view holder renders the
 * fetched coupon, and canPayWithCredit checks the sign's wallets against its cost, so both rely on
 * the fetch having finished.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.views.StoreThumbView;

public class BuyCouponActivity extends BuyActivity {

    /**
     * Set only by RedeemTask.onSuccess; getItemId, canPayWithCredit and the view holder all read
     * it without a null check.
     */
    protected SonRedeem redeem;
    /**
     * Stays null until initViews reads the PARAM_CONTENT_ID extra; it is sent to the service and
     * also used in the tracking event name.
     */
    private Long contentId;

    @Override
    protected BaseViewHolder createContentHolder(View v) {
        return new CouponViewHolder(v);
    }

    @Override
    public void onDeepLink(Uri data) {
        // Takes the second path segment as the numeric id, so a path like /x/42 yields 42; a
        // missing segment or non-numeric text throws and closes the screen.
        try {
            getIntent()
                    .putExtra("PARAM_CONTENT_ID", Long.parseLong(data.getPathSegments().get(1)));
        } catch (Exception x) {
            finish();
        }
    }

    @Override
    public boolean canPayWithCredit(SonWallet wallet, Boolean paySum) {
        // With a loaded sign, this returns true only if one of its wallets equals the given wallet
        // and holds at least the coupon cost, e.g. credit 5000 against cost 3000 passes while 2000
        // fails; without a sign the result depends only on paySum.
        if (sign != null) {
            for (SonWallet userWallet : sign.getWallets()) {
                if (userWallet.equals(wallet) && userWallet.getCredit() >= redeem.getCost()) {
                    return true;
                }
            }
        } else {
            return !paySum;
        }

        return false;
    }

    @Override
    public void startDaricPayment() {
    }

    @Override
    public Long getItemId() {
        return redeem.getArticleId();
    }

    @Override
    public void retryPayment() {
        setRetryStrip(false, null);

        // A missing sign or missing payment methods means loading did not finish, so any running
        // task is cancelled before a fresh fetch; otherwise the content already loaded is shown
        // again.
        if (sign == null || paymentMethods == null) {
            if (currentTask != null) {
                currentTask.cancel(true);
            }

            currentTask = new RedeemTask();
            currentTask.execute();
        } else
            showContent();
    }

    @Override
    public String getItemType() {
        return "REDEEM";
    }

    private class RedeemTask extends ResultTask<Object, Void, SonRedeem> {
        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonRedeem result) {
            // Callbacks can arrive after the user has left, so nothing touches the UI once the
            // activity is finishing.
            if (isFinishing()) {
                return;
            }

            setLoading(false);

            // A server error detail is shown as a dialog; any other failure shows the retry strip,
            // whose action leads back to retryPayment.
            if (result.getErrorDetail() != null) {
                DialogHelper.showSuccessAlert(BuyCouponActivity.this,
                        getString(R.string.error), result);
            } else {
                BuyCouponActivity.this.setRetryStrip(true, result);
            }
        }

        @Override
        protected void onSuccess(SonRedeem result) {
            if (isFinishing()) {
                return;
            }

            redeem = result;

            // Signed-in users need their sign, whose wallets canPayWithCredit checks; guests go
            // straight to loading payment methods.
            if (AccountUtil.getAccount() != null) {
                loadSign();
            } else {
                loadPaymentMethods();
            }
        }

        @Override
        protected SonRedeem doInBackground(Object... params) {
            // Runs off the UI thread and sends contentId, so initViews must have set it first.
            return JHubServiceClient.parsePublicKey().getRedeem(
                    resultHandler.getAuthToken(), contentId);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.buy_credit);
    }

    @Override
    public void initViews() {
        // -1 is the fallback for an unreadable value; the screen closes both when it appears and
        // when the extra is absent.
        if (getIntent().hasExtra("PARAM_CONTENT_ID")) {
            contentId = getIntent().getLongExtra("PARAM_CONTENT_ID", -1L);
        }

        if (contentId == null || contentId == -1l) {
            finish();
        }
    }

    private class CouponViewHolder extends ContentViewHolder {
        public CouponViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindContent() {
            itemView.findViewById(R.id.thumb).setVisibility(View.GONE);
            StoreThumbView thumbView = (StoreThumbView) itemView
                    .findViewById(R.id.imgThumbCoupon);
            itemView.findViewById(R.id.thumbCoupon).setVisibility(View.VISIBLE);
            // Reuses the view's existing lazy picture when there is one, and creates a rounded one
            // only if none exists yet.
            LazyPictureDrawable lazy = thumbView.getLazyPicture();
            if (lazy == null) {
                lazy = new RoundedPicture();
            }
            lazy.loadByIdAndType(redeem.getAssetId(), 4);
            thumbView.setImageAndBackground(lazy, R.drawable.bg_content);
            thumbView.postInvalidate();

            titleView.setText(redeem.getTitle());
            bindTypeView(typeView);
            amountView.setText(ViewUtils.formatPrice(context, redeem.getCost()));
            amountTitleView.setText(getAmountLabel());
        }

        @Override
        protected void bindTypeView(TextView typeView) {

            typeView.setVisibility(View.VISIBLE);
            // The type line shows the name of the wallet the coupon belongs to.
            typeView.setText(redeem.getWallet().getName());
        }
    }

    @Override
    public void onPurchaseDone() {
        // The event name joins the prefix and the id, e.g. id 42 gives coupon_42.
        EventTracker.trackEvent(this, "coupon_" + contentId);
    }
}
