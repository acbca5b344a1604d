/*
 * Leanback presenter that gives every cell an AdsCardView and binds a SonAds into it. The item
 * cast means the row's adapter must hold only SonAds, and unbinding does nothing.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.tv.viewHolder.AdsCardView;

public class AdsPresenter extends Presenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new Presenter.ViewHolder(new AdsCardView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((AdsCardView) viewHolder.view).bind((SonAds) item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
