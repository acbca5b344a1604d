/*
 * Opens an order-by dialog for previews when its button is clicked, with the current order
 * preselected. Picking an option stores it as the new order and passes it to the listener.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.views.OptionsDialog;

public class PreviewOrderHolder extends OrderButtonViewHolder {

    public PreviewOrderHolder(View itemView, OrderChangeListener listener, String order) {
        super(itemView, listener, order);
    }

    @Override
    public void onClick(View v) {

        List<String> selectedOrderBys = new ArrayList<String>();
        List<String> orderByTitles = new ArrayList<String>();
        List<String> orderBys = new ArrayList<String>();
        selectedOrderBys.add(order);
        // Titles come from the arr_preview_order array, while the values "date" and "thumb" are
        // listed here. The dialog gets them as two separate lists, so adding an option means
        // changing both.
        orderByTitles.addAll(Arrays.asList(context.getResources().getStringArray(R.array.arr_preview_order)));
        orderBys.add("date");
        orderBys.add("thumb");

        OptionsDialog orderDialog = new OptionsDialog(context, this.context.getString(R.string.order_by), orderByTitles, orderBys, selectedOrderBys, new OptionsDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, String value) {
                // order is updated first, so the next click preselects the chosen value.
                order = value;
                listener.onOrderSelected(value);
            }
        });

        orderDialog.show();
    }
}
