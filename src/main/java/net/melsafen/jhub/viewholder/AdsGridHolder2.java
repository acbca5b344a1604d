/*
 * Binds one ad into a card and sizes that card for a grid. bind stores the optional width
 * override, lets the inherited bind run, and then builds the card's layout params from that width
 * and the ad's row height. Tablets get an explicit size; other devices keep the inherited params.
 */
package net.melsafen.jhub.viewholder;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;

public class AdsGridHolder2 extends AdsBaseHolder {
    private CardView card;

    public AdsGridHolder2(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.cardView);
    }

    private LinearLayout.LayoutParams buildLayoutParams() {
        boolean isTablet = ViewUtils.isTablet(context);
        if (isTablet) {
            // On tablets a computed height of 0 becomes WRAP_CONTENT, so the card does not
            // collapse to no height.
            return new LinearLayout.LayoutParams(getMaxWidthPx(),
                    getRowHeightPx() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : getRowHeightPx());
        }
        return super.createLayoutParams();
    }

    @Override
    public int getRowHeightPx() {
        return ViewUtils.dpToPx(computeRowHeight());
    }

    @Override
    public int getMaxWidthPx() {
        // An override passed to bind wins; otherwise the card spans the screen width less 24dp.
        if (widthOverride != null) return widthOverride;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels - ViewUtils.dpToPx(24);
    }

    /**
     * The result is in dp, not pixels: the width is turned into dp before the call, and
     * getRowHeightPx turns the result back into pixels.
     */
    public int computeRowHeight() {
        return ViewUtils.computeRowHeightPx(5f, 3f,
                ViewUtils.pxToDp(getMaxWidthPx()), ads.getRowHeight());
    }

    public void bind(SonAds ads, Integer widthOverride) {
        this.widthOverride = widthOverride;
        super.bind(ads);
        card.setLayoutParams(buildLayoutParams());
    }
}
