/*
 * Row header presenter that shows each ListRow's header item in a DimmableHeaderViewHolder view,
 * wrapped in the leanback RowHeaderPresenter.ViewHolder.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.tv.viewHolder.DimmableHeaderViewHolder;

/**
 * The library superclass is written with its full name because this class takes the same simple
 * name.
 */
public class RowHeaderPresenter extends androidx.leanback.widget.RowHeaderPresenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new DimmableHeaderViewHolder(parent.getContext()));
    }

    /**
     * The item must be a ListRow; its header item is passed to bind.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((DimmableHeaderViewHolder) viewHolder.view).bind(((ListRow) item).getHeaderItem());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
