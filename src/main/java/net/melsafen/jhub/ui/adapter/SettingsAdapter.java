package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.SettingsItem;

/**
 * A list of settings: each row shows an item's title, its description and the value chosen for it.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsItem> {

    private final int layout;

    public SettingsAdapter(Context context, int layout, SettingsItem[] items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        SettingsItem item = getItem(position);
        ((TextView) view.findViewById(R.id.textTitle)).setText(item.title);
        ((TextView) view.findViewById(R.id.textSummary)).setText(item.description);
        ((TextView) view.findViewById(R.id.textValue)).setText(item.getItems() == null ? "" : item.getCurrentValueLabel());
        return view;
    }
}
