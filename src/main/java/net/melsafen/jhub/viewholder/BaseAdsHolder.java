package net.melsafen.jhub.viewholder;

import android.view.View;

/**
 * An ad over a list of its items: the image moves behind the list (parallaxView) and fades as the
 * first card slides over it (fadeView). A holder that is not selectable ignores taps on the ad.
 */
public class BaseAdsHolder extends AdsHolder2 {

    protected boolean selectable = true;
    protected View parallaxView;
    protected View fadeView;

    public BaseAdsHolder(View itemView) {
        super(itemView);
        parallaxView = imageContainer;
        fadeView = adsImage;
    }

    @Override
    public void onClick(View v) {
        if (selectable)
            super.onClick(v);
    }
}
