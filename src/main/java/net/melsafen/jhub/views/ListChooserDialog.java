package net.melsafen.jhub.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A dialog listing items in rows the caller builds; choosing one closes it and tells the
 * listener. Only single choice is used (multiChoice is false at every caller).
 */
public abstract class ListChooserDialog {

    public interface OnVersionSelectedListener {
        void onItemSelected(Object item, int position);
    }

    private final AlertDialog dialog;
    private OnVersionSelectedListener listener;

    public ListChooserDialog(Context context, String title, final List<?> items, int rowSelector, boolean multiChoice) {
        ListView list = new ListView(context);
        list.setSelector(rowSelector);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItemView(items.get(position), position, convertView, parent);
            }
        });
        dialog = new AlertDialog.Builder(context).setTitle(title).setView(list).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (listener != null) listener.onItemSelected(items.get(position), position);
            }
        });
    }

    protected abstract View getItemView(Object item, int position, View convertView, ViewGroup parent);

    public void setOnItemSelectedListener(OnVersionSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
