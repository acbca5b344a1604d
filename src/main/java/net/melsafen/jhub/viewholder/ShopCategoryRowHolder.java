/*
 * A category row holder that adds a horizontal, right-to-left item strip under the title line it
 * inherits from CategoryRowViewHolder. Each bind gives the strip a new ItemListAdapter built from
 * the row's items.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.ui.adapter.ItemListAdapter;

/**
 * A category's title line over a horizontal strip of its items, first item at the right.
 */
public class ShopCategoryRowHolder extends CategoryRowViewHolder {

    private final RecyclerView recycler;

    public ShopCategoryRowHolder(View itemView) {
        super(itemView);
        recycler = itemView.findViewById(R.id.horizontal_recycler);
        // The third argument, reverseLayout, lays items out from the end, so position 0 sits at
        // the right edge.
        recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, true));
        // Leaves vertical scroll handling to the parent list, so the strip only scrolls sideways.
        recycler.setNestedScrollingEnabled(false);
    }

    public void bind(SonCategoryRow row, int itemType) {
        bind(row);
        recycler.setAdapter(new ItemListAdapter(context, itemType, row.getType(), row.getSonItems()));
    }
}
