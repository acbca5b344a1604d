package net.melsafen.jhub.p.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.a1;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.viewHolder.DescriptionViewHolder;

/**
 * Inflates tv_details_description without attaching it to the parent.
 */
public class DetailsDescriptionPresenter extends a1 {

    @Override
    public final DescriptionViewHolder a(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_details_description, parent, false);
        return new DescriptionViewHolder(v);
    }

    @Override
    public final void a(a1.a vh, Object item) {
        ((DescriptionViewHolder) vh).bind(item);
    }

    @Override
    public void a(a1.a vh) {
    }

    /**
     * Registers the pre-draw listener before the parent runs. Each b() must be matched by c() so
     * the listener is removed.
     */
    @Override
    public void b(a1.a vh) {
        ((DescriptionViewHolder) vh).registerPreDrawListener();
        super.b(vh);
    }

    @Override
    public void c(a1.a vh) {
        ((DescriptionViewHolder) vh).unregisterPreDrawListener();
        super.c(vh);
    }
}
