/*
 * Lists three reader settings, stored under the keys defaultfont, readtheme and shakecontrol, and
 * lets the user pick one option for each. TemplateActivity builds the screen from the
 * ActivityConfig layout and list ids and fills the list from createAdapter. showSettingDialog
 * opens an OptionsDialog for a SettingsItem, and the chosen position is saved through saveToPrefs.
 * These are the same keys ReaderActivity watches, so it applies the changes when it resumes.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import common.base.activity.ActivityConfig;
import common.base.activity.TemplateActivity;

import app.db.entity.Entity;

import java.util.Arrays;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.ui.adapter.SettingsAdapter;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.OptionsDialog;

/**
 * Only the content view and the list id point at real resources; every other id is -1, and
 * fullscreen is off.
 */
@ActivityConfig(btnAddId = -1, btnAddLabelId = -1, btnDialogCancelId = -1, btnDialogOkId = -1, btnHelpId = -1,
        contentViewId = R.layout.book_reader_settings_activity, dialogDeleteConfirmId = -1,
        dialogDeleteFailedId = -1, dialogStyleThemeId = -1, fullscreen = false, gridId = R.id.album_list,
        helpId = -1, iconHolderId = -1, iconId = -1, selectorId = -1, titleId = -1)
public class ReaderPreferenceActivity extends TemplateActivity {

    /**
     * Option tables, one per setting. Each row is a pair of strings, and the rows are handed to
     * SettingsItem in the order shown, so a saved position depends on that order.
     */
    String[][] fontOptions = {
            { "\u062a\u0628\u0633\u0645", "BTabssom" },
            { "\u0632\u0631", "BZar" },
            { "\u062f\u0639\u0648\u062a", "BDavat" },
            { "\u06a9\u0648\u062f\u06a9", "BKoodkBd" }, };

    String[][] themeOptions = {
            { "\u0631\u0648\u0632 \u0633\u0627\u062f\u0647", "DAY" },
            { "\u0634\u0628 \u0633\u0627\u062f\u0647", "NIGHT" }, };

    String[][] pageTurnOptions = {
            { "\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644", "DIS" },
            { "\u0648\u0631\u0642 \u0632\u062f\u0646", "PAG" },
            { "\u062a\u0639\u0648\u06cc\u0636 \u0641\u0635\u0644", "CHP" }, };

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.settings);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSelectItem(Entity item) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        return false;
    }

    @Override
    protected void showSettingDialog(Entity entity) {
        // createAdapter fills the list only with SettingsItem objects, so this cast holds for any
        // row of this screen.
        final SettingsItem item = (SettingsItem) entity;

        // The dialog lists the item's options, with getSelectedIndex as the current choice.
        OptionsDialog optionsDialog = new OptionsDialog(this, item.title, Arrays.asList(item.getItems()),
                Arrays.asList(item.getSelectedIndex()), true,
                new OptionsDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position, String value) {
                        // The chosen position is saved first, then the list is redrawn so each row
                        // shows the stored value.
                        item.saveToPrefs(position);
                        listView.invalidateViews();
                    }
                });

        optionsDialog.show();
    }

    @Override
    protected void onPrepareContent() {
    }

    @Override
    protected ArrayAdapter<? extends Entity> createAdapter() {
        // The third argument of each item is the preference key, and ReaderActivity flags changes
        // by these exact names, so the two must stay in step.
        return new SettingsAdapter(this, R.layout.row_reader_settings, new SettingsItem[] {
                new SettingsItem(getString(R.string.pencil), getString(R.string.pencil_summary),
                        "defaultfont", fontOptions, false),
                new SettingsItem(getString(R.string.text_theme), getString(R.string.text_theme_summary),
                        "readtheme", themeOptions, false),
                new SettingsItem(getString(R.string.vibration), getString(R.string.vibration_summary),
                        "shakecontrol", pageTurnOptions, false) });
    }

    @Override
    protected Class<? extends Activity> getBackActivity() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same theme setup as the reader, applied before super.onCreate.
        setTheme(R.style.book);
        ActivityThemeHelper.applyTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        EventTracker.trackObject(this, this);
    }
}
