/*
 * Binds each SonItem to a card inflated from row_card_ads_wrap and passes the adapter's theme
 * string to the holder, so all cards of one list share it; there is a single view type, so every
 * holder is an ItemViewHolder.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.ItemViewHolder;

/**
 * Item cards of a row or grid, drawn in the colours of theme (the content type).
 */
public class ItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

	protected Context context;
	protected String theme;
	protected List<SonItem> items;

	public ItemListAdapter(Context context, int pageIndex, String theme, List<SonItem> items) {
		this.context = context;
		this.theme = theme;
		this.items = items;
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card_ads_wrap, parent, false));
	}

	/**
	 * The cast holds because onCreateViewHolder builds only ItemViewHolder instances.
	 */
	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position) {
		((ItemViewHolder) holder).bind(items.get(position), theme);
	}

	@Override
	public int getItemCount() {
		// A null list is shown as empty instead of failing.
		return items == null ? 0 : items.size();
	}
}
