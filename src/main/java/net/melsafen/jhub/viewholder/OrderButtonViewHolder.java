/*
 * Shows the current comment order on a button and, on a tap, opens an OptionsDialog to pick date,
 * thumb or rank ordering. The choice is stored in order and passed to OrderChangeListener. The
 * button label changes only when updateOrderText is called.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.views.OptionsDialog;

public class OrderButtonViewHolder extends BaseViewHolder implements View.OnClickListener {

    protected String order;
    protected OrderChangeListener listener;
    private Button orderButton;

    public OrderButtonViewHolder(View itemView, OrderChangeListener listener, String order) {
        super(itemView);
        this.listener = listener;
        this.order = order;

        orderButton = (Button) itemView.findViewById(R.id.order_btn);

        orderButton.setOnClickListener(this);
    }

    public void updateOrderText() {
        // Keys map to arr_comment_order by index: date to 0, thumb to 1, rank to 2; any other key
        // leaves the text as it was.
        switch (order) {
            case "date":
                orderButton.setText(context.getResources().getStringArray(R.array.arr_comment_order)[0]);
                break;
            case "thumb":
                orderButton.setText(context.getResources().getStringArray(R.array.arr_comment_order)[1]);
                break;
            case "rank":
                orderButton.setText(context.getResources().getStringArray(R.array.arr_comment_order)[2]);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Keys are added in the same order as the array's texts, so the text at position i pairs
        // with key i; itemsValue carries only the current order into the dialog.
        final List<String> itemsValue = new ArrayList<>();
        final List<String> itemsText = new ArrayList<>();
        final List<String> itemsKey = new ArrayList<>();

        itemsValue.add(order);
        itemsText.addAll(Arrays.asList(context.getResources().getStringArray(R.array.arr_comment_order)));
        itemsKey.add("date");
        itemsKey.add("thumb");
        itemsKey.add("rank");

        new OptionsDialog(context, context.getString(R.string.order_by), itemsText, itemsKey, itemsValue,
                new OptionsDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position, String key) {
                        // order is updated before the listener runs, so a listener that calls
                        // updateOrderText sees the new key.
                        order = key;
                        listener.onOrderSelected(key);
                    }

                }).show();
    }

    public interface OrderChangeListener {
        void onOrderSelected(String key);
    }

}
