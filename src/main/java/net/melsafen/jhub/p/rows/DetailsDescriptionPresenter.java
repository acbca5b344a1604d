/*
 * Inflates the tv_details_description layout into a DescriptionViewHolder and hands each item to
 * that holder's bind. It also ties the holder's pre-draw listener to the window attach and detach
 * of its view.
 */
package net.melsafen.jhub.p.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.viewHolder.DescriptionViewHolder;

public class DetailsDescriptionPresenter extends Presenter {

    @Override
    public final DescriptionViewHolder onCreateViewHolder(ViewGroup parent) {
        // The parent supplies layout params, but attachToRoot is false because the framework adds
        // the view. Returning a DescriptionViewHolder lets the later callbacks cast the holder
        // they get back.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_details_description, parent, false);
        return new DescriptionViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        ((DescriptionViewHolder) vh).bind(item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {
    }

    /**
     * Registers the pre-draw listener before the parent runs. Each onViewAttachedToWindow() must be
     * matched by onViewDetachedFromWindow() so the listener is removed.
     */
    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder vh) {
        ((DescriptionViewHolder) vh).registerPreDrawListener();
        super.onViewAttachedToWindow(vh);
    }

    @Override
    public void onViewDetachedFromWindow(Presenter.ViewHolder vh) {
        ((DescriptionViewHolder) vh).unregisterPreDrawListener();
        // Unregistering before super mirrors the attach order, so the listener comes off when the
        // view leaves the window.
        super.onViewDetachedFromWindow(vh);
    }
}
