/*
 * Binds one store or purchase card: thumbnail, plus badge, title, author, price, date, rating, a
 * notice line, a debt line and a renew button. bind takes one of two paths. Purchase types (InApp
 * and the five subscription kinds) use title, author, price, a notice and renewal. Any other item
 * uses the content-type flags to decide whether author, date and rating appear. Tapping the card
 * builds a content intent from the item stored by the last bind, so bind must come first. The
 * renew button forwards to the RenewListener passed in at construction.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.date.DateFormatter;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class StoreItemViewHolder extends BaseViewHolder implements View.OnClickListener {
    private StoreThumbView thumb;
    private ImageView badge;
    private TextView title;
    private TextView author;
    private TextView price;
    private TextView date;
    private TextView notify;
    private TextView debitFinance;
    private RatingBar rating;
    private Button renewButton;
    private RenewListener listener;

    private SonItem item;

    public StoreItemViewHolder(View view, RenewListener listener) {
        super(view);
        this.listener = listener;

        thumb = (StoreThumbView) view.findViewById(R.id.imgThumb);
        badge = (ImageView) view.findViewById(R.id.thumbBadge);
        title = (TextView) view.findViewById(R.id.thumbTitle);
        author = (TextView) view.findViewById(R.id.thumbAuthor);
        price = (TextView) view.findViewById(R.id.thumbPrice);
        date = (TextView) view.findViewById(R.id.thumbDate);
        notify = (TextView) view.findViewById(R.id.thumbNotify);
        debitFinance = (TextView) view.findViewById(R.id.textDebitFinance);
        rating = (RatingBar) view.findViewById(R.id.thumbRate);
        renewButton = (Button) view.findViewById(R.id.btnUnRenewal);
        View cardView = view.findViewById(R.id.cardSelector);
        cardView.setOnClickListener(this);
    }

    public void bind(SonItem item, int position) {
        this.item = item;
        ViewUtils.setThumbType(thumb, item.getContentType());

        // The thumbnail's existing lazy picture is reused when there is one; a new RoundedPicture
        // is created only on first use. It is then reloaded by uuid, content type and version
        // code.
        LazyPictureDrawable lpd = thumb.getLazyPicture();
        if (lpd == null)
            lpd = new RoundedPicture();
        lpd.loadWithName(item.getUuid(), item.getContentType(), item.getVersionCode());

        thumb.setImageAndBackground(lpd, R.drawable.bg_content);

        // The plus badge needs both plus to be true and cost to be positive. A null in either
        // hides it, and so does plus with a cost of 0.
        if (item.getPlus() != null && item.getPlus() && item.getCost() != null && item.getCost() > 0) {
            badge.setVisibility(View.VISIBLE);
            Drawable d = AppCompatResources.getDrawable(context, R.drawable.ic_corner_y_plus);
            badge.setImageDrawable(d);
        } else
            badge.setVisibility(View.GONE);

        if (item.getType() != null && (item.getType().equals("InApp") ||
                item.getType().equals("Subscription_Day") ||
                item.getType().equals("Subscription_Week") ||
                item.getType().equals("Subscription_Month") ||
                item.getType().equals("Subscription_Year") ||
                item.getType().equals("Subscription_Month_DayPay"))) {
            title.setText(item.getTitle());
            author.setText(item.getAuthor());
            author.setVisibility(View.VISIBLE);
            price.setText(ViewUtils.formatPrice(context, item));
            price.setVisibility(View.VISIBLE);
            // Rating, notify, renew and date are reset before the type checks below, so a recycled
            // card keeps nothing from its previous item.
            rating.setVisibility(View.GONE);
            notify.setVisibility(View.GONE);
            renewButton.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
            // For InApp items, a consumed purchase shows the "consumed" notice; otherwise the
            // notice stays hidden from the reset above.
            if (item.getType().equals("InApp") && item.getConsumed()) {
                notify.setText(R.string.consumed);
                notify.setVisibility(View.VISIBLE);
            }
            // Subscriptions prefix the title with the subscription label and always show the
            // notice. A consumed subscription shows "expired" and keeps the plain price. An active
            // one prefixes the price with its type label and shows the expiry date, with a
            // renewable suffix when renewable is true; without an expiry date the notice is hidden
            // again.
            if (item.getType().equals("Subscription_Day") ||
                    item.getType().equals("Subscription_Week") ||
                    item.getType().equals("Subscription_Month") ||
                    item.getType().equals("Subscription_Year") ||
                    item.getType().equals("Subscription_Month_DayPay")) {
                title.setText(context.getString(R.string.subscription).concat(" ").concat(item.getTitle()));
                notify.setVisibility(View.VISIBLE);
                if (item.getConsumed()) {
                    notify.setText(R.string.expired);
                } else {
                    price.setText(ViewUtils.typeLabel(context, item.getType()).concat(" ").concat(ViewUtils.formatPrice(context, item) + ""));
                    if (item.getExpireDate() != null) {
                        SimpleDateFormat formatter = new DateFormatter("yyyy/MM/dd");
                        notify.setText(context.getString(R.string.valid).concat(" ").concat(
                                TextFormatter.format(formatter.format(new Date(item.getExpireDate())))).concat(
                                item.getRenewable() != null && item.getRenewable() ? " - " + context.getString(R.string.renewable) : ""));
                        notify.setVisibility(View.VISIBLE);
                    } else
                        notify.setVisibility(View.GONE);
                }
                // The renew button appears only when renewable is true. Its listener captures this
                // item and position; otherwise the button stays GONE from the reset above.
                if (item.getRenewable() != null && item.getRenewable()) {
                    renewButton.setOnClickListener(new RenewClickListener(item, position));
                    renewButton.setVisibility(View.VISIBLE);
                }
            }
            debitFinance.setVisibility(View.GONE);
        } else {
            title.setText(item.getTitle());
            // Content type flag 4 decides whether the author is shown.
            if (ContentTypeFlags.hasFlag(item.getContentType(), 4)) {
                author.setText(item.getAuthor());
                author.setVisibility(View.VISIBLE);
            } else
                author.setVisibility(View.GONE);
            // The debt line is hidden first, then shown only in style 2 when a paid cost exists
            // and differs from the cost. For example, cost 1000 and paid 600 show a debt of 400. A
            // negative difference is also shown, because only zero is skipped.
            debitFinance.setVisibility(View.GONE);
            if (Constants.TWO == 2 && item.getPaidCost() != null) {
                Long debit = item.getCost() - item.getPaidCost();
                if (debit != 0) {
                    debitFinance.setVisibility(View.VISIBLE);
                    debitFinance.setText(context.getString(R.string.debait).concat(" ").concat(ViewUtils.formatPrice(context, debit) + ""));
                }
            }
            price.setText(ViewUtils.formatPrice(context, item));
            price.setVisibility(View.VISIBLE);
            // Flag 8 shows a date built from getTime as epoch milliseconds and formatted
            // yyyy/MM/dd.
            if (ContentTypeFlags.hasFlag(item.getContentType(), 8)) {
                SimpleDateFormat formatter = new DateFormatter("yyyy/MM/dd");
                date.setText(TextFormatter.format(formatter.format(new Date(item.getTime()))));
                date.setVisibility(View.VISIBLE);
            } else
                date.setVisibility(View.GONE);
            // Flag 16 shows the converted rating, but hides the bar when that rating is exactly
            // 0.0.
            if (ContentTypeFlags.hasFlag(item.getContentType(), 16)) {
                rating.setRating(ViewUtils.toRating(item.getFrate()));
                rating.setVisibility(ViewUtils.toRating(item.getFrate()) == 0.0f ? View.GONE : View.VISIBLE);
            } else
                rating.setVisibility(View.GONE);
            // Regular content never uses the notice or the renew button, so both are hidden here
            // in case a recycled card still shows them from a subscription.
            notify.setVisibility(View.GONE);
            renewButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Items without a uuid ignore the tap. The label passed to the content screen is the
        // author for purchase types and the title for anything else.
        if (item.getUuid() != null) {
            String  t = item.getType() != null && (item.getType().equals("InApp") ||
                    item.getType().equals("Subscription_Day") ||
                    item.getType().equals("Subscription_Week") ||
                    item.getType().equals("Subscription_Month") ||
                    item.getType().equals("Subscription_Year") ||
                    item.getType().equals("Subscription_Month_DayPay")) ? item.getAuthor() : item.getTitle();
            Intent intent = ViewUtils.createContentIntent(context, item.getContentType(), item.getUuid(),
                    null, item.getPackageName(), item.getBanned(), item.getTcCount(),
                    item.getVideo(), t, item.getVersionCode(), null, null, null);
            ViewUtils.startWithTransition(context, intent, view);
        }
    }

    /**
     * Called with the item and its bound position when the renew button is tapped.
     */
    public interface RenewListener {
        void onRenew(SonItem item, int position);
    }

    /**
     * Holds the item and position from the bind that created it, so a tap renews the row as it was
     * bound at that time.
     */
    private class RenewClickListener implements View.OnClickListener {
        private SonItem item;
        private int position;

        public RenewClickListener(SonItem item, int position) {
            this.position = position;
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            listener.onRenew(item, position);
        }
    }
}
