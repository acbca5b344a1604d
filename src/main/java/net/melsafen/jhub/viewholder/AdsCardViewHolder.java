/*
 * Lays out a bid ad inside a card whose width and height can be set by the caller. bind stores an
 * optional maximum width, binds the ad through the parent holder, then sizes the card. On tablets
 * the card takes the maximum width and a computed row height; on other devices the parent's layout
 * params are used.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;

public class AdsCardViewHolder extends AdsBidViewHolder {

    private CardView cardView;
    /**
     * This stays null unless bind supplies a width, and each bind overwrites it.
     */
    private Integer maxWidth;

    public AdsCardViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cardView);

    }

    private LinearLayout.LayoutParams buildLayoutParams() {
        // A computed height of 0 falls back to WRAP_CONTENT, so the card is never fixed at zero
        // height.
        if (ViewUtils.isTablet(context))
            return new LinearLayout.LayoutParams(
                    getMaxWidthPx(),
                    getRowHeightPx() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : getRowHeightPx());
        else
            return super.createLayoutParams();
    }

    @Override
    public int getRowHeightPx() {
        return ViewUtils.dpToPx(computeRowHeight());
    }

    @Override
    public int getMaxWidthPx() {
        // Without a caller width, the screen width minus 24dp is used, for example 1080px minus
        // 72px at 3x density gives 1008px.
        if (maxWidth != null)
            return maxWidth;
        return context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(24);
    }

    /**
     * The max width is converted from px to dp before it goes to the row-height helper, together
     * with the 5 and 3 factors and the ad's own row height. getRowHeightPx converts the result
     * back with dpToPx.
     */
    public int computeRowHeight() {
        return ViewUtils.computeRowHeightPx(5.0f,
                3.0f,
                ViewUtils.pxToDp(getMaxWidthPx()),
                ads.getRowHeight()
        );
    }

    public void bind(SonAds thumb, Integer maxWidthPx) {
        // This is set before the super bind and before the layout params are built, so
        // getMaxWidthPx reads the new value. Passing null returns to the screen-based width.
        this.maxWidth = maxWidthPx;

        super.bind(thumb);

        cardView.setLayoutParams(buildLayoutParams());
    }

}
