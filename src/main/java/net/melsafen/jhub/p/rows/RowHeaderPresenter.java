package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.a1;
import androidx.leanback.widget.h1;
import androidx.leanback.widget.o0;

import net.melsafen.jhub.tv.viewHolder.DimmableHeaderViewHolder;

/**
 * Header holders wrap a DimmableHeaderViewHolder.
 */
public class RowHeaderPresenter extends h1 {

    @Override
    public h1.a a(ViewGroup parent) {
        return new h1.a(new DimmableHeaderViewHolder(parent.getContext()));
    }

    /**
     * The item must be an o0; the result of its a() is passed to bind.
     */
    @Override
    public void a(a1.a viewHolder, Object item) {
        ((DimmableHeaderViewHolder) viewHolder.a_4).bind(((o0) item).a());
    }

    @Override
    public void a(a1.a viewHolder) {
    }
}
