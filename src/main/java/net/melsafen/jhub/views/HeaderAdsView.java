/*
 * Shows a banner ad from a SonAds record in child views found by id, so setSonAds must run after
 * those children exist. Setup reveals the ad container and applies an optional opaque background.
 * It positions the lineAds block from the record's vertical and horizontal alignment strings, caps
 * the image at 230 dp and loads it by ad id. A click anywhere on this view opens the ad.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class HeaderAdsView extends FrameLayout {

    private SonAds sonAds;

    public HeaderAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoggerFactory.getInstance().log("HeaderAdsView");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HeaderAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LoggerFactory.getInstance().log("HeaderAdsView");

    }

    public HeaderAdsView(Context context) {
        super(context);
        LoggerFactory.getInstance().log("HeaderAdsView");
    }

    private void setUpAds() {
        findViewById(R.id.linear_ads).setVisibility(View.VISIBLE);

        // background color
        if (sonAds.getBackColor() != null) {
            // Alpha is forced to FF, so the record's colour always draws opaque.
            findViewById(R.id.linear_ads).setBackgroundColor(sonAds.getBackColor() | 0xFF000000);
        }

        // define vertical alignment
        int vpos_gravity = Gravity.CENTER_VERTICAL;
        // The null check is required because a switch on a null String throws
        // NullPointerException; any unlisted string keeps the centred default.
        if (sonAds.getVerticalAlign() != null) {
            switch (sonAds.getVerticalAlign()) {
                case "Bottom":
                    vpos_gravity = Gravity.BOTTOM;
                    break;
                case "Middle":
                    vpos_gravity = Gravity.CENTER_VERTICAL;
                    break;
                case "Top":
                    vpos_gravity = Gravity.TOP;
                    break;
            }
        }
        // define horizontal alignment
        int hpos_gravity = Gravity.CENTER_HORIZONTAL;
        // The same rule applies horizontally: only "Right", "Center" or "Left" change the centred
        // default.
        if (sonAds.getHorizontalAlign() != null) {
            switch (sonAds.getHorizontalAlign()) {
                case "Right":
                    hpos_gravity = Gravity.RIGHT;
                    break;
                case "Center":
                    hpos_gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case "Left":
                    hpos_gravity = Gravity.LEFT;
                    break;
            }
        }

        // alignment
        LinearLayout buttonsLinearLayout = (LinearLayout) findViewById(R.id.lineAds);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) buttonsLinearLayout.getLayoutParams();
        // The two gravities combine, so "Bottom" with "Left" gives BOTTOM|LEFT and pins the block
        // to the lower-left corner.
        layoutParams.gravity = vpos_gravity | hpos_gravity;
        // Setting the params again makes the parent lay the block out with its new gravity.
        buttonsLinearLayout.setLayoutParams(layoutParams);

        // height
        StretchAdsImageView ads = (StretchAdsImageView) findViewById(R.id.adsImageview);
        ads.setMaxHeightPX(ViewUtils.dpToPx(230));

        // load image
        ads.load(sonAds.getId());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openAds(getContext(), sonAds, false);
            }
        });
    }

    public void setSonAds(SonAds sonAds) {
        this.sonAds = sonAds;
        setUpAds();
    }

}
