/*
 * Shows a redeemable offer with an optional thumbnail, a title, the wallet name and a price in
 * toman. Clicks are reported to the listener given to the constructor, together with the offer
 * bound to this row.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.TextView;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class RedeemViewHolder extends BaseViewHolder {

    /**
     * This is called with the clicked view and the offer that was bound when the click happened.
     */
    public interface RedeemClickListener {
        void onRedeemClick(View v, SonRedeem redeem);
    }

    private RedeemClickListener listener;
    private StoreThumbView thumb;
    private TextView titleText;
    private TextView priceText;
    private TextView typeText;
    private View selector;
    private View thumbHolder;

    public RedeemViewHolder(View itemView, RedeemClickListener listener) {
        super(itemView);

        this.listener = listener;
        selector = itemView.findViewById(R.id.cardSelector);
        this.rootView = itemView;

        thumbHolder = itemView.findViewById(R.id.imgThumbHolder);
        thumb = (StoreThumbView) this.rootView.findViewById(R.id.imgThumb);
        titleText = (TextView) this.rootView.findViewById(R.id.thumbTitle);
        typeText = (TextView) this.rootView.findViewById(R.id.thumbType);
        priceText = (TextView) this.rootView.findViewById(R.id.thumbPrice);
    }

    public void bind(final SonRedeem redeem) {
        // A new listener is set on every bind so that it captures the current offer. Without this,
        // a recycled row would report the offer it showed before. Layouts without a selector get
        // no click handling.
        if (selector != null)
            selector.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onRedeemClick(v, redeem);
                }
            });

        // Offers without an asset id hide the whole thumbnail holder, not just the image.
        if (redeem.getAssetId() != null) {
            thumbHolder.setVisibility(View.VISIBLE);
            LazyPictureDrawable lc = thumb.getLazyPicture();
            if (lc == null)
                lc = new RoundedPicture();
            lc.loadByIdAndType(redeem.getAssetId(), 4);
            thumb.setImageAndBackground(lc, R.drawable.bg_content);
        } else {
            thumbHolder.setVisibility(View.GONE);
        }

        titleText.setText(redeem.getTitle());
        // This needs the offer to have a wallet.
        typeText.setText(redeem.getWallet().getName());

        // The cost is formatted, normalized, then followed by a space and the toman label.
        String cost = ViewUtils.formatNumber(redeem.getCost());
        priceText.setText(TextFormatter.normalize(cost).concat(" ").concat(context.getString(R.string.toman)));
    }

}
