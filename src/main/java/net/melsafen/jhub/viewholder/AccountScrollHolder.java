/*
 * Shows a row of accounts as a single horizontal strip that snaps to its end edge. The constructor
 * sets the layout manager, decoration and snap helper once for the holder's whole life. bind only
 * computes a column count from the screen width and an item width, then passes it with the
 * accounts to a new ScreenFitAccountAdapter. When there are no accounts, bind collapses the row
 * instead.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.ui.adapter.ScreenFitAccountAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.RtlGridItemDecoration;
import net.melsafen.jhub.views.snap.GravitySnapHelper;

public class AccountScrollHolder extends AccountRowViewHolder {

    public AccountScrollHolder(View itemView, UserViewHolder.UserActionListener listener) {
        super(itemView, listener);

        horizontalRecycler.setHasFixedSize(true);
        // The third argument reverses the layout, so the first item sits at the end edge. This
        // matches the END gravity of the snap helper below.
        horizontalRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        horizontalRecycler.setNestedScrollingEnabled(false);
        RtlGridItemDecoration decoration = new RtlGridItemDecoration();
        horizontalRecycler.addItemDecoration(decoration);

        new GravitySnapHelper(GravityCompat.END).attachToRecyclerView(horizontalRecycler);

    }

    public void bind(boolean isNewspaper, SonAccountRow row){

        super.bind(row);

        if (row.getAccounts() != null && row.getAccounts().size() != 0) {
            setExpanded(true);

            int columnCount;
            // Same width rule as the grid row. The newspaper width is used only with isNewspaper
            // and a current account, the store width otherwise, and the count never drops below 1.
            // Example: 720 px / 240 px gives 3.
            if(isNewspaper==true&&AccountUtil.getAccount()!=null) {
                columnCount = Math.max(1,
                        Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.newspaper_grid_items_width))
                );
            }
            else
                columnCount = Math.max(1,
                        Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width))
                );

            ScreenFitAccountAdapter recyclerAdapter = new ScreenFitAccountAdapter(context, listener,  isNewspaper, row.getAccounts(), columnCount);

            horizontalRecycler.setAdapter(recyclerAdapter);
        }
        else
            setExpanded(false);

    }

}
