/*
 * Card for one ad in a TV row: the constructor keeps the title and image views from the inflated
 * layout, and bind fills them from a SonAds item, hiding the title when the ad has none.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.views.StretchAdsImageView;

public class AdsCardView extends BindableCardView<SonAds> {

    private StretchAdsImageView imageView;
    private TextView titleView;


    public AdsCardView(Context ctx) {
        super(ctx);
        FrameLayout lAds = (FrameLayout) findViewById(R.id.ads);
        titleView = (TextView) findViewById(R.id.ads_title);
        LinearLayout imageLinear = (LinearLayout) findViewById(R.id.image_linear);
        imageView = (StretchAdsImageView) findViewById(R.id.adsImageview);
    }

    /**
     * Left empty, so selecting this card changes no background color, unlike the base
     * implementation.
     */
    @Override
    public void applySelectionColor(boolean selected) {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.tv_ads_picture_round;
    }

    public void bind(SonAds ads) {

        if(ads.getTitle()!=null){
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(ads.getTitle());

            // ORing with 0xff000000 forces full opacity, e.g. 0x336699 becomes 0xff336699.
            if(ads.getTextColor()!=null)
                titleView.setTextColor(0xff000000 | ads.getTextColor());
        }
        else{
            titleView.setVisibility(View.GONE);
        }

        // The maximum image height is 1.5 times the row height, truncated, e.g. 201 becomes 301.
        imageView.setMaxHeightPX(((int)(ads.getRowHeight()*1.5)));
        imageView.load(ads.getId());

    }
}
