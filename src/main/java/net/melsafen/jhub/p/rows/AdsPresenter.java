package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.a1;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.tv.viewHolder.AdsCardView;

/**
 * Shows SonAds items in AdsCardView cards.
 */
public class AdsPresenter extends a1 {

    @Override
    public a1.a a(ViewGroup parent) {
        return new a1.a(new AdsCardView(parent.getContext()));
    }

    /**
     * The item must be a SonAds, or the cast throws.
     */
    @Override
    public void a(a1.a viewHolder, Object item) {
        ((AdsCardView) viewHolder.a_4).bind((SonAds) item);
    }

    @Override
    public void a(a1.a viewHolder) {
    }
}
