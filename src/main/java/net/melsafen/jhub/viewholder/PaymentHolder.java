/*
 * Shows one payment record as a store card and opens the paid content on tap. bind fills the
 * thumbnail, a title that subscriptions prefix, an author line chosen by purchase type or content
 * flag, the price, and a line made of the pay date and payment method. onClick reads the payment
 * stored by bind and passes either author or article as the title. The same list of in-app and
 * subscription type strings appears in three places, so a new purchase type must be added to each.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonPayment;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class PaymentHolder extends BaseViewHolder implements View.OnClickListener {

    private StoreThumbView thumb;
    private TextView titleView;
    private TextView authorView;
    private TextView priceView;
    private TextView notifyView;
    private SonPayment payment;

    public PaymentHolder(View itemView) {
        super(itemView);

        // The rating strip of the shared thumb layout is hidden for every payment row.
        itemView.findViewById(R.id.thumbRate).setVisibility(View.GONE);

        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        titleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        titleView.setSingleLine();
        authorView = (TextView) itemView.findViewById(R.id.thumbAuthor);
        priceView = (TextView) itemView.findViewById(R.id.thumbPrice);
        notifyView = (TextView) itemView.findViewById(R.id.thumbNotify);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonPayment paymentItem) {
        this.payment = paymentItem;

        ViewUtils.setThumbType(thumb, payment.getContentType());
        LazyPictureDrawable picture = thumb.getLazyPicture();
        // Keeps any picture already on the thumb and only creates a RoundedPicture when none
        // exists.
        if (picture == null) picture = new RoundedPicture();
        picture.loadWithName(payment.getUuid(), payment.getContentType(), payment.getVersionCode());
        thumb.setImageAndBackground(picture, R.drawable.bg_content);

        titleView.setText(payment.getArticle());

        // In-app purchases and subscriptions show the author line
        boolean isInApp = payment.getInType() != null &&
                          (payment.getInType().equals("InApp") ||
                           payment.getInType().equals("Subscription_Day") ||
                           payment.getInType().equals("Subscription_Week") ||
                           payment.getInType().equals("Subscription_Month") ||
                           payment.getInType().equals("Subscription_Year") ||
                           payment.getInType().equals("Subscription_Month_DayPay"));

        // A null inType counts as not in-app, and the matching is exact and case-sensitive.
        if (isInApp) {
            // Only the subscription types get the localized prefix; plain "InApp" keeps the bare
            // article title.
            if (payment.getInType().equals("Subscription_Day") ||
                payment.getInType().equals("Subscription_Week") ||
                payment.getInType().equals("Subscription_Month") ||
                payment.getInType().equals("Subscription_Year") ||
                payment.getInType().equals("Subscription_Month_DayPay")) {
                titleView.setText(context.getString(R.string.subscription) + " " + payment.getArticle());
            }
            authorView.setText(payment.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        } else if (!ContentTypeFlags.hasFlag(payment.getContentType(), 4)) {
             authorView.setVisibility(View.GONE);
        } else {
            authorView.setText(payment.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        }


        priceView.setText(TextFormatter.format(ViewUtils.formatPrice(context, payment.getCost())));
        priceView.setVisibility(View.VISIBLE);

        // A new formatter is built on every bind. The pay date goes through new Date, so it is
        // read as milliseconds since the epoch.
        SimpleDateFormat sdf = new DateFormatter("yyyy/MM/dd");
        // Only the formatted date passes through TextFormatter.format; the "pay by" label and
        // method name are appended as returned.
        notifyView.setText(TextFormatter.format(sdf.format(new Date(payment.getPayDate()))) + " - " +
                           context.getString(R.string.pay_by) + " " +
                           ViewUtils.getPaymentMethodName(context, payment.getMethod()));
        notifyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // A payment without a uuid makes the tap do nothing.
        if (payment.getUuid() != null) {
            // This repeats bind's in-app test: those purchases pass the author as the title, while
            // everything else passes the article.
            String titleToPass = (payment.getInType() != null &&
                                  (payment.getInType().equals("InApp") ||
                                   payment.getInType().equals("Subscription_Day") ||
                                   payment.getInType().equals("Subscription_Week") ||
                                   payment.getInType().equals("Subscription_Month") ||
                                   payment.getInType().equals("Subscription_Year") ||
                                   payment.getInType().equals("Subscription_Month_DayPay")))
                                  ? payment.getAuthor() : payment.getArticle();

            Intent i = ViewUtils.createContentIntent(context, payment.getContentType(), payment.getUuid(),
                    null, null, payment.getBanned(), null, null, titleToPass, payment.getVersionCode(), null, null, null);
            ViewUtils.startWithTransition(context, i, view);
        }
    }
}
