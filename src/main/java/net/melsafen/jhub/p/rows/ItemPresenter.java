/*
 * Leanback presenter for SonItem cells. Each cell is bound either as a regular item or as the
 * row's more entry, and then an optional listener is told which item was bound.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.tv.viewHolder.ItemViewHolder;

public class ItemPresenter extends Presenter {
    private ItemBindListener listener;

    /**
     * Leaves the listener null, so binding makes no callback.
     */
    public ItemPresenter() {
    }

    public ItemPresenter(ItemBindListener listener) {
        this.listener = listener;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new Presenter.ViewHolder(new ItemViewHolder(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Every item must be a SonItem, and its uuid picks the branch below: for example, -1 shows
        // the more card and 42 a normal card.
        long itemId = ((SonItem) item).getUuid();
        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder.view;
        // an id of -1 marks the "more" entry of a row
        if (itemId == -1) {
            itemViewHolder.showMore((SonItem) item);
        } else {
            itemViewHolder.bind((SonItem) item);
        }
        if (listener != null) {
            listener.onItemBound(item);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    public interface ItemBindListener {
        void onItemBound(Object item);
    }
}
