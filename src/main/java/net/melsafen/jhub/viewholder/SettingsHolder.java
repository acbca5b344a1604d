/*
 * Shows one fixed setting, the notification reception interval, and lets the user change it. The
 * constructor builds the SettingsItem from string resources, the option table and a preferences
 * key. A click on the card opens an options dialog with the item's labels and current selection.
 * The chosen index is saved and the shown value refreshed. The constructor does not call
 * refreshValue, so the value text keeps its layout content until refreshValue is called.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.OptionsDialog;

public class SettingsHolder extends BaseViewHolder {

    /**
     * Each row pairs a label with a value kept as a decimal string. 259200000 is three times
     * 86400000, and 604800000 is seven times it.
     */
    private String[][] options = new String[][]{
            {"\u0631\u0648\u0632\u0627\u0646\u0647", "86400000"},
            {"\u0633\u0647 \u0631\u0648\u0632 \u06cc\u06a9\u0628\u0627\u0631", "259200000"},
            {"\u0647\u0641\u062a\u0647 \u0627\u06cc \u06cc\u06a9\u0628\u0627\u0631", "604800000"},
            {"\u0645\u0627\u0647\u06cc \u06cc\u06a9\u0628\u0627\u0631", "2628000000"},
            {"\u0639\u062f\u0645 \u0646\u0645\u0627\u06cc\u0634", "1"}
    };
    private TextView valueView;
    private View cardSelector;

    private SettingsItem settingsItem;

    public SettingsHolder(View view) {
        super(view);
        valueView = (TextView) view.findViewById(R.id.textValue);
        cardSelector = view.findViewById(R.id.cardSelector);

        cardSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // settingsItem is assigned later in this constructor, before any click can be
                // delivered, so it is set whenever this runs.
                new OptionsDialog(context, settingsItem.title, Arrays.asList(settingsItem.getItems()), Arrays.asList(settingsItem.getSelectedIndex()), true, new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String value) {
                        // Saved first so that refreshValue reads the new selection.
                        settingsItem.saveToPrefs(index);
                        refreshValue();
                    }
                }).show();
            }
        });
        settingsItem = new SettingsItem(context.getString(R.string.notification_reception_settings), context.getString(R.string.notification_reception_settings_summary), "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix", options, false);
    }

    public void refreshValue() {
        valueView.setText(settingsItem.getCurrentValueLabel());
    }
}
