/*
 * Binds an ad row on top of the scrolling ad holder. It fades the category strip as the row is
 * pulled, tints a shader overlay from the ad image once that image is drawn, attaches an
 * AdsAdapter to the inherited recycler, and sizes the category strip from how many item columns
 * fit on screen.
 */
package net.melsafen.jhub.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.ui.adapter.AdsAdapter;
import net.melsafen.jhub.views.StretchAdsImageView;

public class AdsHolder extends AdsScrollViewHolder {

    private LinearLayout shader;
    private LinearLayout categoryLayout;

    public AdsHolder(View itemView) {
        super(itemView);

        shader = itemView.findViewById(R.id.shader);
        categoryLayout = itemView.findViewById(R.id.catLinear);
    }

    @Override
    protected void updateFade(float offset, float distanceToTriggerSync) {
        super.updateFade(offset, distanceToTriggerSync);

        // Alpha falls linearly with pull distance: an offset of -50 against a trigger distance of
        // 200 gives progress 0.25 and alpha 0.75, and at the full distance alpha reaches 0.
        float abs = Math.abs(offset);
        float progress = abs / distanceToTriggerSync;
        categoryLayout.setAlpha(1 - progress);
    }


    @Override
    public void bind(SonAds ads, String categoryName) {
        // The listener is registered before super.bind, so it is in place before the base binding
        // runs. The palette's dominant color (black when none is found) is reused at alpha 60 of
        // 255 as a translucent shader.
        adsImage.setOnDrawListener(new StretchAdsImageView.DrawListener() {
            @Override
            public void onImageDrawn(int w) {
                if(adsImage.getBitmap() != null) {
                    // tint the shader with a color taken from the ad image
                    int titleColor = androidx.palette.graphics.Palette.from(adsImage.getBitmap()).generate().getDominantColor(Color.parseColor("#000000"));
                    int shaderColor = Color.argb(60, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor));
                    shader.setBackgroundColor(shaderColor);
                }
            }
        });

        super.bind(ads, categoryName);

        AdsAdapter adapter = new AdsAdapter(context, categoryName, ads);
        recyclerView.setAdapter(adapter);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Columns are the screen width divided by the item width, rounded and never below 1. For
        // example, 1080 px over 360 px gives 3 columns, width 360, adv 60 and a minimum width of
        // (360-60)*2 = 600.
        int spans = Math.max(1, Math.round(screenWidth / (float) context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width)));
        float width = screenWidth / spans;
        float adv = width / 2f / spans;
        categoryLayout.setMinimumWidth(((int)(width - adv)) * 2);
    }
}
