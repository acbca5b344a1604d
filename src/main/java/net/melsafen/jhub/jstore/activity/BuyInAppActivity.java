/*
 * Runs the purchase screen for in-app content and extends the generic content purchase flow with
 * deep-link parameters and subscription-aware labels. onDeepLink copies path and query values into
 * intent extras. initViews then moves the optional ones into inherited fields and the marketSubs
 * flag. InAppViewHolder renders the title, price and description, and for subscription types a
 * period-specific amount label and type line. After purchase, onPurchaseDone records either a
 * subscription event or an in-app event, depending on marketSubs.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lib.common.text.TextFormatter;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.viewholder.BaseViewHolder;

public class BuyInAppActivity extends BuyContentActivity {
    /**
     * Stays false unless the marketSubs extra is present and true; it decides which branch
     * onPurchaseDone takes.
     */
    private boolean marketSubs;

    @Override
    protected BaseViewHolder createContentHolder(View v) {
        return new InAppViewHolder(v);
    }

    @Override
    public void onDeepLink(Uri data) {
        // Each extra is parsed in its own try block, so one bad value does not stop the others; a
        // bad or missing id in the second path segment asks the activity to finish, yet the
        // remaining extras are still attempted.
        try {
            getIntent()
                    .putExtra("PARAM_CONTENT_UUID", Long.parseLong(data.getPathSegments().get(1)));
        } catch (Exception x) {
            finish();
        }

        try {
            getIntent().putExtra(
                    "sellerAppPackageName",
                    Uri.decode(data.getPathSegments().get(2)));
        } catch (Exception x) {

        }

        try {
            getIntent().putExtra("developerPayload",
                    Uri.decode(data.getQueryParameter("developerPayload")));
        } catch (Exception x) {

        }

        try {
            // Integer.parseInt throws on a missing parameter, so the extra is simply not added and
            // initViews leaves delayPayment as it was.
            getIntent()
                    .putExtra("delayPayment",
                            Integer.parseInt(data.getQueryParameter("delayPayment")));
        } catch (Exception x) {

        }

        try {
            // Boolean.valueOf gives true only for the text true in any letter case, so a missing
            // or different value stores false.
            getIntent().putExtra("marketSubs",
                    Boolean.valueOf(data.getQueryParameter("marketSubs")));
        } catch (Exception x) {

        }
    }

    @Override
    public void initViews() {
        // Runs the parent setup first, then overrides inherited fields only for extras that are
        // actually present.
        super.initViews();

        if (getIntent().hasExtra("delayPayment")) {
            delayPayment = getIntent().getIntExtra("delayPayment", 0);
        }

        if (getIntent().hasExtra("sellerAppPackageName")) {
            sellerPackage = getIntent().getStringExtra("sellerAppPackageName");
        }

        if (getIntent().hasExtra("marketSubs")) {
            marketSubs = getIntent().getBooleanExtra("marketSubs", false);
        }
    }

    private class InAppViewHolder extends BuyContentActivity.ContentHolder {
        public InAppViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindContent() {
            itemView.findViewById(R.id.thumb).setVisibility(View.GONE);
            ImageView normalThumb = ((ImageView) itemView
                    .findViewById(R.id.imgThumbNormal));
            // In-app items show a fixed icon instead of a loaded thumbnail.
            normalThumb.setVisibility(View.VISIBLE);
            normalThumb.setImageResource(R.drawable.ic_inapp_buy);

            titleView.setText(content.getTitle());
            bindTypeView(typeView);
            amountView.setText(ViewUtils.formatPrice(context, content.getCost()));
            amountTitleView.setText(getAmountLabel());

            // The description view is made visible only when text exists; this method never hides
            // it again.
            if (content.getDescription() != null) {
                descView.setText(TextFormatter.format(content.getDescription()));
                descView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String getAmountLabel() {
            // The five subscription type strings get a period label, e.g. Subscription_Month
            // yields the amount text, a space, the period text from ViewUtils and a colon; every
            // other type falls back to the parent label.
            if (content.getType() != null
                    && (content.getType().equals("Subscription_Day") ||
                    content.getType().equals("Subscription_Week") ||
                    content.getType().equals("Subscription_Month")
                    || content.getType().equals("Subscription_Year") ||
                    content.getType().equals("Subscription_Month_DayPay"))) {

                return getString(R.string.amount) + " " + ViewUtils.getPeriodText(context, content.getType()) + ":";
            }

            return super.getAmountLabel();
        }

        @Override
        protected void bindTypeView(TextView typeView) {
            if (content.getType() != null
                    && (content.getType().equals("Subscription_Day") ||
                    content.getType().equals("Subscription_Week") ||
                    content.getType().equals("Subscription_Month")
                    || content.getType().equals("Subscription_Year") ||
                    content.getType().equals("Subscription_Month_DayPay"))) {

                typeView.setVisibility(View.VISIBLE);
                // Builds the line from the subscription word and the type text. It adds a
                // with-clause only for Subscription_Month_DayPay and an and-renewable clause only
                // when renewable is non-null and true.
                typeView.setText(TextFormatter.format(getString(R.string.subscription))
                        .concat(" ")
                        .concat(ViewUtils.getSubscriptionTypeText(context, content.getType()))
                        .concat(content.getType().equals("Subscription_Month_DayPay") ? " " + getString(R.string.with) + " " + getString(R.string.Subscription_Month_DayPay) : "")
                        .concat(content.getRenewable() != null && content.getRenewable() ? " " + getString(R.string.and) + " " + getString(R.string.renewable) : ""));
            } else {
                // Items that are not subscriptions hide the type line completely.
                typeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPurchaseDone() {
        if (marketSubs) {
            // Clears the subscription data held by ContentSyncTask and records e.g. subscribe_77
            // for id 77; the in-app branch would record inapp_77.
            ContentSyncTask.clearSubscriptions();
            EventTracker.trackEvent(this, "subscribe_" + contentUuid);
        } else {
            EventTracker.trackEvent(this, "inapp_" + contentUuid);
        }
    }
}
