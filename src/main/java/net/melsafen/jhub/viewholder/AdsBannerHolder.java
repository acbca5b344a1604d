/*
 * Sizes an ad banner card whose width follows its row height at a 5:3 ratio. bind records the
 * row's maximum width before the parent binds the ad. computeRowHeight reads that width through
 * buildLayoutParams.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;

public class AdsBannerHolder extends AdsTextCardHolder {

    private Integer maxWidth;

    public AdsBannerHolder(View itemView) {
        super(itemView);
    }

    private int buildLayoutParams() {
        // Falls back to a fixed 220 when bind received no width.
        return maxWidth!=null?maxWidth:200+20;
    }

    @Override
    public LinearLayout.LayoutParams createLayoutParams() {
        // computeRowHeight returns dp. Example: a 120 dp height gives a 200 dp width, which is
        // converted to pixels here.
        return new LinearLayout.LayoutParams(ViewUtils.dpToPx(Math.round(computeRowHeight()*(5f/3f))), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int computeRowHeight() {

        return ViewUtils.calculateHeight(5f,3f, ViewUtils.pxToDp(getMaxWidthPx()), buildLayoutParams(), 1f);

    }

    @Override
    public void bind(SonAds item, Integer maxWidth){

        this.maxWidth = maxWidth;

        super.bind(item);

    }
}
