/*
 * Puts a ListView in a dialog and fills it through an adapter that reads the items list directly
 * and asks the subclass for each row's view. Taps go through one click handler that may close the
 * dialog and then calls the listener, which can be set at any time before the tap.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A titled list whose rows the subclass draws in getItemView. A tap reports the item and its
 * position to the listener and closes the dialog, unless keepOpen was given.
 */
public abstract class ListChooserDialog extends Dialog {

    public interface OnVersionSelectedListener {
        void onItemSelected(Object item, int position);
    }

    /**
     * Null until setOnItemSelectedListener is called. Taps with no listener still close the dialog
     * unless keepOpen is set.
     */
    private OnVersionSelectedListener listener;

    public ListChooserDialog(Context context, String title, final List<?> items, int selectorRes, final boolean keepOpen) {
        super(context);
        setTitle(title);
        ListView list = new ListView(context);
        list.setSelector(selectorRes);
        // The adapter keeps the caller's list, not a copy. The list must not change while the
        // dialog is shown unless the adapter is notified, which this class does not do.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            // The row id is the position itself, so ids are stable only while the list order stays
            // the same.
            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return getItemView(items.get(position), position, convertView, parent);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the callback runs, so a listener that opens another
                // dialog does not appear under this one.
                if (!keepOpen)
                    dismiss();
                if (listener != null)
                    listener.onItemSelected(items.get(position), position);
            }
        });
        setContentView(list);
    }

    /**
     * convertView may be a recycled row from another position, or null, and the returned view must
     * show this item.
     */
    protected abstract View getItemView(Object item, int position, View convertView, ViewGroup parent);

    public void setOnItemSelectedListener(OnVersionSelectedListener listener) {
        this.listener = listener;
    }
}
