/*
 * Hosts a nested grid of items. The constructor adds spacing once, and setupGrid sizes the columns
 * to the screen and installs a new ItemListAdapter for the given page, title and items.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.ui.adapter.ItemListAdapter;
import net.melsafen.jhub.views.GridSpacingDecoration;
import net.melsafen.jhub.views.WrapAbleRtlGridLayoutManager;

public class GridViewHolder extends BaseViewHolder {

    private RecyclerView recycler;

    public GridViewHolder(View itemView) {
        super(itemView);

        recycler = (RecyclerView) itemView.findViewById(R.id.grid_recycler);
        // Added once here, because each addItemDecoration call stacks one more decoration.
        recycler.addItemDecoration(new GridSpacingDecoration(
                (int) context.getResources().getDimension(R.dimen.recycler_padding)));
    }

    public void setupGrid(int pageIndex, String title, List<SonItem> data) {
        // Columns are the screen width divided by the item width, rounded: 1080 / 320 = 3.375
        // gives 3, and a narrow screen that rounds to 0 is raised to 1.
        int recyclerColCount = Math.round(
                (float) context.getResources().getDisplayMetrics().widthPixels / (float) context
                        .getResources().getDimensionPixelSize(R.dimen.full_grid_items_width));
        recyclerColCount = Math.max(1, recyclerColCount);

        ItemListAdapter adapter = new ItemListAdapter(context, pageIndex, title, data);

        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(new WrapAbleRtlGridLayoutManager(context, recyclerColCount));
        recycler.setAdapter(adapter);
        // Nested scrolling is off so the grid moves with its parent list instead of scrolling on
        // its own.
        recycler.setNestedScrollingEnabled(false);
    }

}
