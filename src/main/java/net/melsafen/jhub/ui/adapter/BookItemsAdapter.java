/*
 * Provides an abstract RecyclerView adapter over BookItems that leaves holder creation to
 * subclasses of G. Every row reports view type 805 and is bound by passing its BookItems to the
 * holder's setBook.
 */
package net.melsafen.jhub.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.viewholder.BookViewHolder;

public abstract class BookItemsAdapter<G extends BookViewHolder> extends RecyclerView.Adapter<G> {

	protected List<BookItems> items = new ArrayList<>();

	public BookItemsAdapter(List<BookItems> items) {
		// Keeps the caller's list by reference, not a copy.
		this.items = items;
	}

	@Override
	public void onBindViewHolder(BookViewHolder baseHolder, int position) {
		baseHolder.setBook(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return 805;
	}

	public BookItems getItem(int position) {
		return items.get(position);
	}

}
