/*
 * Binds one ad as a stretched image, with its height capped by the ad's row height and its width
 * by the caller's limit. A click on the card selector opens that ad.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.LinearLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StretchAdsImageView;

public class AdsImageHolder extends BaseViewHolder implements View.OnClickListener {

    private StretchAdsImageView image;
    private LinearLayout itemHolder;

    private SonAds ads;

    public AdsImageHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.adsImageview);
        itemHolder = itemView.findViewById(R.id.linItemHolder);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonAds ads, int maxWidth) {
        this.ads = ads;
        // The 30 dp is subtracted before conversion. A 150 dp row gives a 120 dp minimum for the
        // container and a 150 dp cap for the image.
        itemHolder.setMinimumHeight(ViewUtils.dpToPx(ads.getRowHeight().intValue() - 30));
        image.setMaxHeightPX(ViewUtils.dpToPx(ads.getRowHeight().intValue()));
        image.setMaxWidthPX(maxWidth);
        image.load(ads.getId());
    }

    @Override
    public void onClick(View view) {
        ViewUtils.openAds(context, ads, false);
    }
}
