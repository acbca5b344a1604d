/*
 * Shows the app settings as a RecyclerView list of SettingsItem rows, each tied to a preference
 * key with a table of label/value pairs, or to a Runnable. buildItems fills the settingsItems
 * field, and that same list backs SettingsAdapter, so list indexes equal adapter positions.
 * onSettingClick runs a row's action, toggles a switch row, or opens an OptionsDialog that saves
 * the chosen index. After a click, refreshNotificationSetting disables the update-all row while
 * the reception interval is stored as "1". Turning on the keep-APKs switch first needs
 * WRITE_EXTERNAL_STORAGE, and request code 1246 ties that request to a repeated click on the row.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.SettingsItemHolder;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.OptionsDialog;

public class SettingsActivity extends TaskRootActivity implements SettingsItemHolder.SettingClickListener {

    protected PlayerDecorator lifecycleHelper;

    /**
     * Each entry pairs a display label with a value string; SettingsItem gets the whole table, and
     * saveToPrefs is given an index into it.
     */
    private String[][] scheduleOptions = {
            {"دانلود بلافاصله", "0"},
            {"زمانبندی دانلود", "1"},
            {"پرسش از کاربر", "2"}
    };

    private String[][] moviePlayerOptions = {
            {"پلیر داخلی", "0"},
            {"پلیر گوشی", "1"},
            {"پرسش از کاربر", "2"}
    };

    private String[][] shortcutOptions = {
            {"غیرفعال", "false"},
            {"فعال", "true"}
    };

    private String[][] notificationOptions = {
            {"غیرفعال", "false"},
            {"فعال", "true"}
    };

    private String[][] keepApksOptions = {
            {"عدم نگهداری", "false"},
            {"نگهداری", "true"}
    };

    /**
     * Here the first label maps to "1" and the second to "0", and incrementalOptions follows the
     * same pattern.
     */
    private String[][] badgeOptions = {
            {"عدم نمایش", "1"},
            {"نمایش", "0"}
    };

    /**
     * Values are milliseconds: 86,400,000 for a day, 259,200,000 for three and 604,800,000 for
     * seven, all within int range. The monthly value uses 365L so that 365 days (31,536,000,000
     * ms) does not overflow int before the division by 12, which gives 2,628,000,000. The last
     * entry stores "1", the value refreshNotificationSetting checks for.
     */
    private String[][] intervalOptions = {
            {"روزانه", "" + (24 * 60 * 60 * 1000)},
            {"سه روز یکبار", "" + 3 * (24 * 60 * 60 * 1000)},
            {"هفته ای یکبار", "" + 7 * (24 * 60 * 60 * 1000)},
            {"ماهی یکبار", "" + 365L * 24 * 60 * 60 * 1000 / 12},
            {"عدم نمایش", "1"},
    };

    private String[][] incrementalOptions = {
            {"غیر فعال", "1"},
            {"فعال", "0"}
    };

    // The "update all" notification option is disabled while notifications are turned off ("1").
    private void refreshNotificationSetting() {
        boolean disabled = PreferenceStore.getStringPref(this, "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix").equals("1");
        String key = "PREFS_SHOW_UPDATE_ALL_IN_NOTIF";
        SettingsItem item;
        // Scans the adapter's live list. Below Jelly Bean, buildItems never adds the update-all
        // row, so the loop finds nothing and changes nothing.
        for (SettingsItem settingsItem : getSettingsAdapter().getItems())
            if (settingsItem.prefsKey != null && settingsItem.prefsKey.equals(key)) {
                item = settingsItem;
                item.disabled = disabled;
                // The whole list is redrawn so the row's enabled state follows the new flag.
                getSettingsAdapter().notifyDataSetChanged();
                break;
            }
    }

    /**
     * Filled by buildItems and handed to the adapter, so positions in it are adapter positions.
     */
    private ArrayList<SettingsItem> settingsItems;

    /**
     * Gives the adapter position of the keep-APKs row: 5 when the Jelly Bean update-all row
     * exists, otherwise 4. Falls back to 0 if the key is absent.
     */
    private int findKeepApksIndex() {
        for (int i = 0; i < settingsItems.size(); i++) {
            if (settingsItems.get(i).prefsKey.equals("PREFS_KEEP_DOWNLOADED_FREE_APKS")) {
                return i;
            }
        }
        return 0;
    }

    private ArrayList<SettingsItem> buildItems() {

        settingsItems = new ArrayList<>();

        SettingsItem receptionInterval = new SettingsItem(
                getString(R.string.notification_reception_settings),
                getString(R.string.notification_reception_settings_summary),
                "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix",
                intervalOptions,
                false);
        settingsItems.add(receptionInterval);

        // The update-all row exists only from Jelly Bean on, and its presence shifts every later
        // position by one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            settingsItems.add(new SettingsItem(
                    getString(R.string.notification_show_update_all),
                    getString(R.string.notification_show_update_all_summary),
                    "PREFS_SHOW_UPDATE_ALL_IN_NOTIF",
                    notificationOptions,
                    true));

        settingsItems.add(new SettingsItem(
                getString(R.string.option_icon_badge),
                getString(R.string.option_icon_badge_summary),
                "PREFS_SETTINGS_BADGE",
                badgeOptions,
                true));

        settingsItems.add(new SettingsItem(
                getString(R.string.option_incremental_update),
                getString(R.string.option_incremental_update_summary),
                "PREFS_INCREMENTAL_UPDATE",
                incrementalOptions,
                true));

        settingsItems.add(new SettingsItem(
                getString(R.string.option_download_schedule),
                getString(R.string.option_download_schedule_summary),
                "PREFS_SETTINGS_DOWNLOAD_SCHEDULE",
                scheduleOptions,
                false));

        settingsItems.add(new SettingsItem(
                getString(R.string.option_keep_free_downloaded_apks),
                getString(R.string.option_keep_free_downloaded_apks_summary),
                "PREFS_KEEP_DOWNLOADED_FREE_APKS",
                keepApksOptions,
                true));

        settingsItems.add(new SettingsItem(
                getString(R.string.option_shortcut),
                getString(R.string.option_shortcut_summary),
                "PREFS_SHORTCUT_D",
                shortcutOptions,
                true));

        settingsItems.add(new SettingsItem(
                getString(R.string.option_movie_player),
                getString(R.string.option_movie_player_summary),
                "PREFS_MOVIE_PLAYER",
                moviePlayerOptions,
                false));

        // Built without a preference key or option table; a click runs the Runnable, which opens
        // ManageSpaceActivity with a transition from the back button.
        settingsItems.add(new SettingsItem(
                getString(R.string.manageSpace),
                getString(R.string.manageSpaceSummary),
                new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.startWithTransition(SettingsActivity.this,
                                new Intent(SettingsActivity.this, ManageSpaceActivity.class),
                                findViewById(R.id.btnBack));
                    }
                }));

        return settingsItems;
    }

    @Override
    public void onSettingClick(View rowView, final SettingsItem settingsItem) {

        // Disabled rows, such as update-all while the interval is "1", ignore clicks.
        if (settingsItem.disabled)
            return;

        if (settingsItem.getRunOnClick() != null) {
            settingsItem.getRunOnClick().run();

        } else if (settingsItem.isSwitch()) {
            // Only turning the keep-APKs switch on needs storage; turning it off, or already
            // holding the permission, goes straight to the toggle. Otherwise the permission is
            // requested under 1246 and the switch stays as it is until a grant clicks the row
            // again.
            if (settingsItem.prefsKey != null
                    && settingsItem.prefsKey.equals("PREFS_KEEP_DOWNLOADED_FREE_APKS")
                    && !settingsItem.isChecked()
                    && !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionHelper.requestPermissionOrExplain(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.storage_permission),
                        1246);
                return;
            }

            ((SwitchCompat) rowView.findViewById(R.id.btnSwitch)).setChecked(settingsItem.toggle());

            boolean doAlertDialog = (settingsItem.prefsKey != null && settingsItem.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE"));
            if (doAlertDialog) {
                getSettingsAdapter().notifyItemChanged(
                        getSettingsAdapter().getItems().indexOf(settingsItem));

            }

        } else {
            // Non-switch rows open a dialog of their labels with the current index preselected. A
            // choice saves the index, reapplies the update-all restriction and redraws only this
            // row.
            OptionsDialog updateScheduleDialog = new OptionsDialog(this, settingsItem.title, Arrays.asList(settingsItem.getItems()),
                    Arrays.asList(settingsItem.getSelectedIndex()), true, new OptionsDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int selectedIndex, String value) {
                    settingsItem.saveToPrefs(selectedIndex);
                    refreshNotificationSetting();
                    getSettingsAdapter().notifyItemChanged(
                            getSettingsAdapter().getItems().indexOf(settingsItem));
                }
            });
            updateScheduleDialog.show();
        }

        // Runs after every click that passes the disabled check, including right after a dialog
        // opens and before any choice, so a switch change is reflected at once.
        refreshNotificationSetting();
    }

    /**
     * The adapter is read from the view each time, and it is only present after onCreate has set
     * it.
     */
    protected SettingsAdapter getSettingsAdapter() {
        return (SettingsAdapter) getRecyclerView().getAdapter();
    }

    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A result for 1246 repeats the click on the keep-APKs row, as a granted permission
            // does below.
            case 1246:
                RecyclerView recyclerView = getRecyclerView();
                RecyclerView.ViewHolder settingsHolder = recyclerView.findViewHolderForAdapterPosition(findKeepApksIndex());
                settingsHolder.itemView.performClick();
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);

        ActivityThemeHelper.applyTranslucentStatus(this);

        setContentView(R.layout.settings_activity);

        lifecycleHelper = new PlayerDecorator(this);

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.settings);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = getRecyclerView();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // buildItems also fills settingsItems, which findKeepApksIndex reads later.
        recyclerView.setAdapter(new SettingsAdapter(this, buildItems()));

        // Applies the update-all row's starting enabled state from stored preferences.
        refreshNotificationSetting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.unregisterReceivers();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1246:
                // Only the first result is checked, since just one permission is requested under
                // 1246.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: repeat the click on the "keep downloaded apks" row.

                    RecyclerView recyclerView = getRecyclerView();
                    RecyclerView.ViewHolder settingsHolder = recyclerView.findViewHolderForAdapterPosition(findKeepApksIndex());
                    // The click reenters onSettingClick, now with the permission held, and turns
                    // the switch on.
                    settingsHolder.itemView.performClick();

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // No rationale is shown any more once the user chose not to be asked again.
                    boolean neverAskAgain = !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (neverAskAgain) {
                        // This hands off to PermissionHelper.requestPermission with the same code,
                        // and onActivityResult handles 1246 by clicking the row again.
                        PermissionHelper.requestPermission(this, getString(R.string.storage_permission), 1246);
                    }
                }
                break;
            default:
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // PlayerDecorator receivers are held only while the screen is resumed.
        lifecycleHelper.registerReceivers();
    }

    private class SettingsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * The initial empty list is replaced by the constructor's argument, which is the same
         * object as settingsItems.
         */
        private List<SettingsItem> items = new ArrayList<SettingsItem>();
        private Context context;

        public SettingsAdapter(Context context, ArrayList<SettingsItem> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Every row is bound as a SettingsItemHolder, matching what onCreateViewHolder
            // creates.
            SettingsItem settingsItem = items.get(position);
            ((SettingsItemHolder) holder).bindSettings(settingsItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_market_settings, parent, false);
            // The activity is passed as the SettingClickListener, so row clicks return to
            // onSettingClick.
            return new SettingsItemHolder(view, SettingsActivity.this);
        }

        @Override
        public int getItemViewType(int position) {
            // One constant type for every position, so all rows share one layout and one holder
            // pool.
            return 0x331;
        }

        /**
         * Returns the live list, so a change to an item is seen on its next bind.
         */
        public List<SettingsItem> getItems() {
            return items;
        }

    }

}
