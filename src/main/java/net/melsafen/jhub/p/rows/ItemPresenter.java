package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.a1;

import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.tv.viewHolder.ItemViewHolder;

public class ItemPresenter extends a1 {
    private ItemBindListener listener;

    /**
     * Without a listener, binding triggers no callback.
     */
    public ItemPresenter() {
    }

    public ItemPresenter(ItemBindListener listener) {
        this.listener = listener;
    }

    @Override
    public a1.a a(ViewGroup parent) {
        return new a1.a(new ItemViewHolder(parent.getContext()));
    }

    /**
     * The item must be a SonItem. The listener runs after either branch, including for the "more"
     * entry.
     */
    @Override
    public void a(a1.a viewHolder, Object item) {
        long itemId = ((SonItem) item).getUuid();
        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder.a_4;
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
    public void a(a1.a viewHolder) {
    }

    public interface ItemBindListener {
        void onItemBound(Object item);
    }
}
