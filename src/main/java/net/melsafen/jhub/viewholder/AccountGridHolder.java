/*
 * Shows a row of accounts as a grid inside an item of an outer list. The constructor may add item
 * spacing once. bind then picks a column count from the screen width and an item-width dimension,
 * caps how many accounts are shown at whole rows, and installs a LimitedAccountAdapter with a grid
 * layout manager of the same column count. A null or empty account list collapses the row instead.
 */
package net.melsafen.jhub.viewholder;

import android.content.res.Resources;
import android.view.View;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.ui.adapter.LimitedAccountAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.GridSpacingDecoration;
import net.melsafen.jhub.views.WrapAbleRtlGridLayoutManager;

public class AccountGridHolder extends AccountRowViewHolder {

    public AccountGridHolder(View itemView, UserViewHolder.UserActionListener listener) {
        super(itemView, listener);

        // Spacing is added here rather than in bind, so rebinding a recycled holder does not stack
        // one more decoration per bind. It is only added when Constants.TWO equals 1.
        if(Constants.TWO==1) {
            Resources r = context.getResources();
            int paddingInPixel = (int) r.getDimension(R.dimen.recycler_padding);
            GridSpacingDecoration spacingDecoration = new GridSpacingDecoration(paddingInPixel);
            horizontalRecycler.addItemDecoration(spacingDecoration);
        }
    }

    public void bind(boolean isNewspaper, SonAccountRow row){

        super.bind(row);

        if (row.getAccounts() != null && row.getAccounts().size() != 0) {
            setExpanded(true);

            //***********Grid Span Count*****
            int columnCount;
            // The newspaper item width applies only when isNewspaper is set and AccountUtil
            // returns an account; otherwise the store width is used. Example: a 1080 px screen and
            // 360 px items give 3 columns. Math.max keeps at least 1 column, so the division by
            // columnCount below cannot hit zero.
            if(isNewspaper==true&&AccountUtil.getAccount()!=null) {
                columnCount = Math.max(1,
                    Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.newspaper_grid_items_width))
                );
            }
            else
                columnCount = Math.max(1,
                        Math.round((float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width))
                );

            //***********Max Row Count*******

            int mrc = 1 * columnCount;
            // Without a max row count the limit stays at one row of columnCount items.
            if(row.getMaxRowCount()!=null)
                mrc *= row.getMaxRowCount();

            // Shrinks the limit to whole rows when there are fewer accounts than the limit.
            // Example: 3 columns and a max of 2 rows give 6. With 4 accounts, 4/3 = 1 row, so the
            // limit becomes 3. With 2 accounts the row count of 0 is raised to 1, which also gives
            // 3.
            if(mrc > row.getAccounts().size()) {
                int actualRow = row.getAccounts().size()/columnCount;
                if(actualRow == 0)
                    actualRow = 1;
                mrc = actualRow * columnCount;
            }


            LimitedAccountAdapter adapter = new LimitedAccountAdapter(context, listener, isNewspaper, row.getAccounts(), mrc);

            horizontalRecycler.setHasFixedSize(false);
            // A fresh layout manager on each bind keeps the span count in step with this row's
            // column count.
            horizontalRecycler.setLayoutManager(new WrapAbleRtlGridLayoutManager(context, columnCount));

            horizontalRecycler.setAdapter(adapter);
            horizontalRecycler.setNestedScrollingEnabled(false);
        }else
            setExpanded(false);
    }

}
