/*
 * Builds a storage-management screen as a RecyclerView list of settings rows: one option row for a
 * cache setting, then one row for each kind of stored content (cache, APKs, albums, films, books,
 * temporary files, and on KitKat or later all app data). Tapping a clearing row runs its Runnable,
 * which opens a yes/no dialog. The dialog's dismiss listener starts a background thread that
 * deletes files through the media, content and file-storage helpers, then posts a toast with the
 * deleted count back on the UI thread. SettingsAdapter binds each SettingsItem to a
 * SettingsViewHolder, whose click handler chooses between the row's Runnable, a switch toggle or
 * an options dialog. The write-storage permission is requested in onCreate under request code
 * 1246, and that same code links the permission result, the settings dialog and onActivityResult.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import common.util.date.LocalCalendar;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.CustomTimeInput;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.Toaster;

/**
 * Hosts the row list and the confirm-and-delete actions; the inner holder and adapter reach its
 * getSettingsAdapter and context through the enclosing instance.
 */
public class ManageSpaceActivity extends TaskRootActivity {

    /**
     * Filled by createSettingsItems and then handed to the adapter as its backing list; a new list
     * is made each time that method runs.
     */
    private ArrayList<SettingsItem> settingsItems;

    /**
     * Label/value pairs for the cache option row; each inner array holds a display label and a
     * value string from "0" to "3".
     */
    private String[][] options;

    /**
     * Casts whatever adapter the list holds, so it is only meaningful after onCreate has set a
     * SettingsAdapter on the RecyclerView.
     */
    protected SettingsAdapter getSettingsAdapter() {
        return (SettingsAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Runs before onCreate, so options is already filled when createSettingsItems passes it to the
     * cache row.
     */
    public ManageSpaceActivity() {

        LoggerFactory.getInstance().getLogger("ManageSpaceActivity");

        options = new String[][] {
                { "خودکار", "0" },
                { "5 مگابایت", "1" },
                { "10 مگابایت", "2" },
                { "15 مگابایت", "3" } };

    }



    /**
     * Looks the view up on every call, so it returns null until setContentView has run.
     */
    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }

    /**
     * Asks only when the permission is missing; 1246 must match the code checked in
     * onActivityResult and onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissionOrExplain(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission), 1246);
        }
    }

    /**
     * Confirms, then stops any playback and deletes music and leftover files off the main thread;
     * the work is tied to the listener passed as the first callback, while null is passed as the
     * second.
     */
    private void confirmClearAlbums() {
		DialogHelper.showMessageWithTexts(ManageSpaceActivity.this,
                getString(R.string.clear_album), getString(R.string.ask_clear_albums),
                getString(R.string.yes), getString(R.string.no),
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Deletion runs on a new thread so the dialog callback returns at once and
						// the UI is not blocked by file I/O.
						new Thread(new Runnable() {
							public void run() {

                                // Skipped when no PlaybackService instance exists.
                                if (PlaybackService.getInstance() != null) {
                                    PlaybackService.getInstance().stopPlayback(true);
                                }

                                // The toast total sums both calls' return values; for example, 12
                                // music files and 3 leftover files give 15.
                                int count = MediaService.getInstance().deleteMusic() + ObbFileHelper.fileStorage.deleteLeftoverFiles();
								
								// Toasts must be shown from the UI thread, so the result is posted
								// back with runOnUiThread; count is captured as an effectively
								// final local.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The number goes through TextFormatter before a space and
										// the deleted_files label are appended.
										Toaster.makeText(ManageSpaceActivity.this,
                                                TextFormatter.format(String.valueOf(count)) + " " + getString(R.string.deleted_files),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						})
								.start();

					}
				}, null);
	}
    /**
     * Same confirm, delete-on-thread, toast-on-UI pattern as confirmClearAlbums, here for APK
     * files plus leftovers.
     */
    private void confirmClearApk() {
        DialogHelper.showMessageWithTexts(ManageSpaceActivity.this,
                getString(R.string.clear_apk), getString(R.string.ask_delete_all_apks),
                getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Thread(new Runnable() {
                            public void run() {

                                int count = ObbFileHelper.fileStorage.deleteApkFiles() + ObbFileHelper.fileStorage.deleteLeftoverFiles();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.makeText(ManageSpaceActivity.this,
                                                TextFormatter.format(String.valueOf(count)) + " " + getString(R.string.deleted_files),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                                .start();

                    }
                }, null);
    }
    /**
     * Same pattern as confirmClearAlbums, deleting books through ContentService plus leftover
     * files.
     */
    private void confirmClearBooks() {
        DialogHelper.showMessageWithTexts(ManageSpaceActivity.this,
                getString(R.string.clear_book), getString(R.string.ask_clear_books),
                getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Thread(new Runnable() {
                            public void run() {

                                int count = ContentService.getInstance().deleteBooks() + ObbFileHelper.fileStorage.deleteLeftoverFiles();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.makeText(ManageSpaceActivity.this,
                                                TextFormatter.format(String.valueOf(count)) + " " + getString(R.string.deleted_files),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                                .start();

                    }
                }, null);
    }
    /**
     * Cache clearing sums three deletions: cache files, cache entries (with the true flag) and
     * leftovers. The two message parts are joined with CR LF in the dialog text.
     */
    private void confirmClearCache() {
        DialogHelper.showMessageWithTexts(ManageSpaceActivity.this, getString(R.string.clear_cache),
                getString(R.string.ask_clear_parshub_cache_part1) + "\r\n"
                        + getString(R.string.ask_clear_parshub_cache_part2), getString(R.string.yes),
                getString(R.string.no), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                int count = ObbFileHelper.fileStorage.deleteCacheFiles() + ObbFileHelper.fileStorage.deleteCacheEntries(true) + ObbFileHelper.fileStorage.deleteLeftoverFiles();

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toaster.makeText(ManageSpaceActivity.this, TextFormatter.format(String.valueOf(count))
                                                + " " + getString(R.string.deleted_files), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });

                            }
                        }).start();
                    }
                }, null);
    }

    /**
     * clearApplicationUserData exists from API 19, hence the KitKat target; createSettingsItems
     * only adds this row on KitKat or later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void confirmClearData() {
        DialogHelper.showMessageWithTexts(ManageSpaceActivity.this,
                getString(R.string.clear_data), getString(R.string.ask_clear_data),
                getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Thread(new Runnable() {
                            public void run() {

                                // The return counts are not used and no toast follows, because
                                // clearing user data ends the app's process.
                                ObbFileHelper.fileStorage.deleteApkFiles();
                                ObbFileHelper.fileStorage.deleteDataFiles();
                                ObbFileHelper.fileStorage.deleteLeftoverFiles();

                                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                activityManager.clearApplicationUserData();
                            }
                        })
                                .start();

                    }
                }, null);
    }
    /**
     * Same pattern as confirmClearAlbums, deleting movies through MediaService plus leftover
     * files.
     */
    private void confirmClearFilms() {
        DialogHelper.showMessageWithTexts(ManageSpaceActivity.this,
                getString(R.string.clear_film), getString(R.string.ask_clear_films),
                getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Thread(new Runnable() {
                            public void run() {

                                int count = MediaService.getInstance().deleteMovies() + ObbFileHelper.fileStorage.deleteLeftoverFiles();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.makeText(ManageSpaceActivity.this,
                                                TextFormatter.format(String.valueOf(count)) + " " + getString(R.string.deleted_files),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                                .start();

                    }
                }, null);
    }

    /**
     * Same pattern as confirmClearAlbums; the total counts temporary files, temporary folders and
     * leftovers.
     */
    private void confirmClearTemp() {
        DialogHelper.showMessageWithTexts(ManageSpaceActivity.this,
                getString(R.string.clear_temp), getString(R.string.ask_clear_temp),
                getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Thread(new Runnable() {
                            public void run() {

                                int count = ObbFileHelper.fileStorage.deleteTempFiles() + ObbFileHelper.fileStorage.deleteTempFolders() + ObbFileHelper.fileStorage.deleteLeftoverFiles();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.makeText(ManageSpaceActivity.this,
                                                TextFormatter.format(String.valueOf(count)) + " " + getString(R.string.deleted_files),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                                .start();

                    }
                }, null);
    }

    /**
     * Builds the rows in display order. The first row is an option row keyed by
     * PREFS_SETTINGS_CACHE. Each later row carries a Runnable that opens one confirm dialog, so
     * the holder's click handler runs it instead of showing options. This gives seven rows on
     * KitKat or later and six below.
     */
    private ArrayList<SettingsItem> createSettingsItems () {
        settingsItems = new ArrayList<SettingsItem>();
        settingsItems.add(new SettingsItem(getString(R.string.option_cache), getString(R.string.option_cache_summary),
                "PREFS_SETTINGS_CACHE", options, false));
        settingsItems.add(new SettingsItem(getString(R.string.clear_cache), getString(R.string.clear_cache_summary),
                new Runnable() {

                    @Override
                    public void run() {
                            confirmClearCache();
                    }
                }));
        settingsItems.add(new SettingsItem(getString(R.string.clear_apk), getString(R.string.clear_apk_summary),
                new Runnable() {
                    @Override
                    public void run() {
                        confirmClearApk();
                    }
                }));
        settingsItems.add(new SettingsItem(getString(R.string.clear_album), getString(R.string.clear_album_summary),
                new Runnable() {
                    @Override
                    public void run() {
                        confirmClearAlbums();
                    }
                }));
        settingsItems.add(new SettingsItem(getString(R.string.clear_film), getString(R.string.clear_film_summary),
                new Runnable() {
                    @Override
                    public void run() {
                        confirmClearFilms();
                    }
                }));
        settingsItems.add(new SettingsItem(getString(R.string.clear_book), getString(R.string.clear_book_summary),
                new Runnable() {
                    @Override
                    public void run() {
                        confirmClearBooks();
                    }
                }));
        settingsItems.add(new SettingsItem(getString(R.string.clear_temp), getString(R.string.clear_temp_summary),
                new Runnable() {
                    @Override
                    public void run() {
                        confirmClearTemp();
                    }
                }));
		// Guards the data row so confirmClearData can only be reached where
		// clearApplicationUserData exists.
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            settingsItems.add(new SettingsItem(getString(R.string.clear_data), getString(R.string.clear_data_summary),
                    new Runnable() {
                        @Override
                        public void run() {
                            confirmClearData();
                        }
                    }));
		}
        return settingsItems;
    }

    /**
     * 1246 is the code passed to showPermissionSettingsDialog. On return the permission is checked
     * again and requested if still missing; result and data are not read.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 1246) {
            requestStoragePermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place when the window is
        // created.
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);

        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(R.layout.settings_activity);

        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.manageSpace);

        // The back button is made visible and simply finishes the activity.
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = getRecyclerView();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        // Fixed size is declared because the row list is never added to or removed from after the
        // adapter is created.
        recyclerView.setHasFixedSize(true);

        // The list and adapter are set up before the permission request, so the rows exist while
        // the request is pending.
        SettingsAdapter adapter = new SettingsAdapter(this, createSettingsItems());
        recyclerView.setAdapter(adapter);

        requestStoragePermission();
    }

    /**
     * Only a denial of the first result under code 1246 has an effect; a grant or an empty result
     * array does nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1246) {
            if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A false rationale after a denial means the system will not show the request
                // again, so the user is sent to the settings dialog; cancelling that dialog closes
                // the screen.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.showPermissionSettingsDialog(this, getString(R.string.storage_permission), 1246, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                finish();
                        }
                    });
                } else if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // When a rationale could still be shown, the denial simply closes the screen.
                    finish();
                }
            }
        }
    }

    /**
     * A non-static inner class, so it can use the activity's getSettingsAdapter and
     * getBaseContext; one holder serves one inflated row and is rebound to different items.
     */
    public class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView valueView;
        public TextView summaryView;
        public SwitchCompat switchView;
        public LinearLayout schedulerLayout;
        public CustomTimeInput fromTimeInput;
        public CustomTimeInput toTimeInput;

        /**
         * Set by the adapter on every bind, so onClick acts on whichever item the row currently
         * shows.
         */
        private SettingsItem item;
        private View rowView;

        public void setItem(SettingsItem item) {
            this.item = item;
        }

        public SettingsViewHolder(View itemView) {
            super(itemView);
            // Clicks come from the cardSelector child when the layout has one; without it, this
            // holder registers no click listener.
            View selector = itemView.findViewById(R.id.cardSelector);
            if (null != selector) {
                selector.setOnClickListener(this);
            }

            rowView = itemView;

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            valueView = (TextView) itemView.findViewById(R.id.textValue);
            summaryView = (TextView) itemView.findViewById(R.id.textSummary);
            switchView = (SwitchCompat) itemView.findViewById(R.id.btnSwitch);
            schedulerLayout = (LinearLayout) itemView.findViewById(R.id.linScheduler);

            fromTimeInput = (CustomTimeInput)itemView.findViewById(R.id.fromTime);
            // Both time listeners run the same check, so changing either end validates the pair as
            // a whole.
            fromTimeInput.setDateSetListener(new CustomTimeInput.DateSetListener() {
                @Override
                public void onDateSet() {
                    Date fromDate = fromTimeInput.getDate();
                    Date toDate = toTimeInput.getDate();
                    // Times are compared to the minute: 01:00:00.000 and 01:00:59.999 both divide
                    // to the same minute count and are rejected with a toast. Otherwise both
                    // millisecond values are stored as strings.
                    if (fromDate.getTime() / (60 * 1000) == toDate.getTime() / (60 * 1000)) { // if equals in minutes level
                        Toaster.makeText(getBaseContext(), R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
                    } else {
                        PreferenceStore.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(fromDate.getTime()));
                        PreferenceStore.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(toDate.getTime()));
                    }
                }
            });

            // Mirror of the start listener; it reads fromTimeInput, which is assigned just above,
            // at event time.
            toTimeInput = (CustomTimeInput)itemView.findViewById(R.id.toTime);
            toTimeInput.setDateSetListener(new CustomTimeInput.DateSetListener() {
                @Override
                public void onDateSet() {
                    Date fromDate = fromTimeInput.getDate();
                    Date toDate = toTimeInput.getDate();
                    if (fromDate.getTime() / (60 * 1000) == toDate.getTime() / (60 * 1000)) { // if equals in minutes level
                        Toaster.makeText(getBaseContext(), R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
                    } else {
                        PreferenceStore.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(fromDate.getTime()));
                        PreferenceStore.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(toDate.getTime()));
                    }
                }
            });
        }

        /**
         * Order matters: disabled rows ignore clicks, a Runnable takes precedence over a switch,
         * and only rows with neither open the options dialog.
         */
        @Override
        public void onClick(View view) {
            if (item.disabled) {
                return;
            }
            if (null != item.getRunOnClick()) {
                item.getRunOnClick().run();
            }
            else if (item.isSwitch()) {
                // toggle returns the new state, which is pushed to the switch found inside the
                // clicked view.
                SwitchCompat btnSwitch = (SwitchCompat) view.findViewById(R.id.btnSwitch);
                btnSwitch.setChecked(item.toggle());
                // The schedule row is rebound so onBindViewHolder can show or hide its time
                // pickers for the new state.
                if (null != item.prefsKey && item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE")) {
                    getSettingsAdapter().notifyItemChanged(getSettingsAdapter().getItems().indexOf(item));
                }
            } else {

                // The dialog lists the item's labels, and its current index is passed as a
                // single-element list. Choosing an entry saves the position and rebinds the row so
                // its value label refreshes.
                new OptionsDialog(ManageSpaceActivity.this, item.title, Arrays.asList(item.getItems()),
                        Arrays.asList(item.getSelectedIndex()), true, new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        // SettingsViewHolder.this.item is needed because the callback's String
                        // parameter, also named item, hides the field.
                        SettingsViewHolder.this.item.saveToPrefs(position);
                        getSettingsAdapter().notifyItemChanged(getSettingsAdapter().getItems().indexOf(SettingsViewHolder.this.item));
                    }

                }).show();

            }
        }

    }


    /**
     * Binds SettingsItem rows to SettingsViewHolder views, using the activity's context for
     * preferences and colors.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> {
        private List<SettingsItem> items = new ArrayList<>();

        public List<SettingsItem> getItems() {
            return items;
        }

        private Context context;

        /**
         * Keeps the given list itself, not a copy, so it is the same list createSettingsItems
         * filled.
         */
        public SettingsAdapter(Context context, ArrayList<SettingsItem> items) {
            this.items = items;
            this.context = context;
        }

        /**
         * Every visibility and color is set explicitly on each bind, because recycled holders keep
         * whatever state a previous item left.
         */
        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {

            SettingsItem item = items.get(position);
            holder.setItem(item);


            // Set the list item's views
            holder.titleView.setText(item.title);
            holder.summaryView.setText(item.description);

            // The time pickers appear only for the schedule row, and only while its switch is off.
            if (null != item.prefsKey && item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE")) {
                holder.schedulerLayout.setVisibility(item.isChecked() ? View.GONE : View.VISIBLE);

                String fromTimeStr = PreferenceStore.getStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_START");
                String toTimeStr = PreferenceStore.getStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_END");
                Calendar triggerCalendar;
                // Stored values are epoch milliseconds as strings; only the start is checked for
                // null before both are parsed.
                if (null != fromTimeStr) {
                    long fromStamp = Long.parseLong(fromTimeStr);
                    long toStamp = Long.parseLong(toTimeStr);

                    // One calendar is reused for both ends. getTime returns a new Date each call,
                    // so the start value already passed is not changed by the later
                    // setTimeInMillis.
                    triggerCalendar = new LocalCalendar();
                    triggerCalendar.setTimeInMillis(fromStamp);
                    holder.fromTimeInput.setDate(triggerCalendar.getTime());

                    triggerCalendar.setTimeInMillis(toStamp);
                } else {
                    // Without stored values, the default range is today 01:00 to 07:00 local time;
                    // seconds and milliseconds stay as on the current clock.
                    triggerCalendar = new LocalCalendar();
                    triggerCalendar.setTimeInMillis(System.currentTimeMillis());

                    triggerCalendar.set(Calendar.HOUR_OF_DAY, 1);
                    triggerCalendar.set(Calendar.MINUTE, 0);

                    holder.fromTimeInput.setDate(triggerCalendar.getTime());

                    triggerCalendar.set(Calendar.HOUR_OF_DAY, 7);
                    triggerCalendar.set(Calendar.MINUTE, 0);
                }

                // Set after either branch, from the stored end or the 07:00 default.
                holder.toTimeInput.setDate(triggerCalendar.getTime());
            }
            else {
                holder.schedulerLayout.setVisibility(View.GONE);
            }

            // Exactly one of three displays applies: a switch, a value label for option rows, or
            // neither for action rows.
            if (item.isSwitch()) {
                holder.valueView.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.VISIBLE);
                holder.switchView.setChecked(item.isChecked());
                holder.switchView.setEnabled(!item.disabled);
                holder.rowView.setEnabled(!item.disabled);
            } else  if (null == item.getRunOnClick())  {
                holder.switchView.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.valueView.setText(TextFormatter.format(item.getCurrentValueLabel()));
            } else if (null != item.getRunOnClick()) {
                holder.switchView.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
            }

            // Disabled rows use fixed grey colors; enabled rows take their colors from resources.
            if (item.disabled) {
                holder.titleView.setTextColor(Color.parseColor("#c2c2c2"));
                holder.summaryView.setTextColor(Color.parseColor("#acacac"));
                holder.valueView.setTextColor(Color.parseColor("#acacac"));
            } else {
                holder.titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.title_color));
                holder.summaryView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.title_color));
                holder.valueView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.global_more_btn_color));
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_market_settings, parent, false);
            return new SettingsViewHolder(view);
        }
    }

}
