/*
 * Binds an ad as a grid of slots, filling the holder's list with a slot adapter built from the ad
 * and theme.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.ui.adapter.AdsSlotAdapter;

/**
 * The ad's items in a grid of equal slots.
 */
public class AdsGridListHolder extends AdsGridHolder {

    public AdsGridListHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(SonAds ads, String theme) {
        super.bind(ads, theme);
        // Each bind sets a fresh adapter, so a recycled holder drops the previous ad's slots
        // rather than reusing them.
        recyclerView.setAdapter(new AdsSlotAdapter(context, theme, ads));
    }
}
