/*
 * Fills each row of a settings list from a SettingsItem array, reusing a recycled row when the
 * list offers one and inflating the given layout otherwise; that layout must hold textTitle,
 * textDescription and textValue.
 */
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
 * Rows of settings: the title, the description and the label of the current choice.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsItem> {

    private final int layout;

    public SettingsAdapter(Context context, int layout, SettingsItem[] items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A non-null row is a recycled view of the same layout, so only its texts are replaced.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        // The value text comes from getCurrentValueLabel, so the row shows the item's current
        // choice.
        SettingsItem item = getItem(position);
        ((TextView) row.findViewById(R.id.textTitle)).setText(item.title);
        ((TextView) row.findViewById(R.id.textDescription)).setText(item.description);
        ((TextView) row.findViewById(R.id.textValue)).setText(item.getCurrentValueLabel());
        return row;
    }
}
