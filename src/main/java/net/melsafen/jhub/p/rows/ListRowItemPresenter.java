/*
 * Row header presenter that shows each ListRow's header through a HeaderLabelViewHolder view.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import net.melsafen.jhub.tv.viewHolder.HeaderLabelViewHolder;

/**
 * The explicit import of the leanback RowHeaderPresenter shadows the same-named class in this
 * package, so this class extends the library type.
 */
public class ListRowItemPresenter extends RowHeaderPresenter {

    @Override
    public RowHeaderPresenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new RowHeaderPresenter.ViewHolder(new HeaderLabelViewHolder(parent.getContext()));
    }

    /**
     * The item must be a ListRow; its header item is passed to bind.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((HeaderLabelViewHolder) viewHolder.view).bind(((ListRow) item).getHeaderItem());
    }

    /**
     * Unbinding does nothing; the label view keeps its last header until it is bound again.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

}
