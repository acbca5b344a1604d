/*
 * Binds one settings row: a title, a summary, and then either a switch, a value label or neither,
 * with grey text when the item is disabled. For the update schedule item it also shows a from and
 * to time range, loaded from two preferences or defaulted to 01:00 and 07:00 of the current day.
 * Both time inputs share one validation: when either is set, the pair is compared to the minute.
 * Equal times show a toast, while different times are saved to the two preferences as millisecond
 * strings. Card taps go to the SettingClickListener with the bound item.
 */
package net.melsafen.jhub.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;

import common.util.date.LocalCalendar;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.CustomTimeInput;
import net.melsafen.jhub.views.Toaster;

public class SettingsItemHolder extends BaseViewHolder {
    private TextView titleView, summaryView;
    private TextView valueView;
    private SwitchCompat switchView;
    private LinearLayout schedulerLayout;
    private CustomTimeInput toTimeInput, fromTimeInput;
    private View cardView;
    private SettingClickListener listener;

    public SettingsItemHolder(View item, SettingClickListener listener) {
        super(item);
        this.listener = listener;
        cardView = item.findViewById(R.id.cardSelector);
        titleView = item.findViewById(R.id.textTitle);
        valueView = item.findViewById(R.id.textValue);
        summaryView = item.findViewById(R.id.textSummary);
        switchView = item.findViewById(R.id.btnSwitch);
        schedulerLayout = item.findViewById(R.id.linScheduler);
        fromTimeInput = item.findViewById(R.id.fromTime);
        // Reads both inputs, so whichever one changes, the saved pair is the current from and to
        // values.
        fromTimeInput.setDateSetListener(new CustomTimeInput.DateSetListener() {
            @Override
            public void onDateSet() {
                Date fromTime = fromTimeInput.getDate();
                Date toTime = toTimeInput.getDate();
                // Integer division drops seconds and milliseconds, so 3,600,000 ms and 3,659,999
                // ms both give 60 minutes and count as equal. Only equality is rejected; a from
                // time later than the to time is still saved.
                if (fromTime.getTime()/1000/60 == toTime.getTime()/1000/60) {
                    Toaster.makeText(context, R.string.invalid_time_range_for_schedule,
                            0).show();
                }
                else {
                    PreferenceStore.putStringPref(context,
                            "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(fromTime.getTime()));
                    PreferenceStore.putStringPref(context,
                            "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(toTime.getTime()));
                }
            }
        });
        toTimeInput = item.findViewById(R.id.toTime);
        // Same check and save as the from input's listener.
        toTimeInput.setDateSetListener(new CustomTimeInput.DateSetListener() {
            @Override
            public void onDateSet() {
                Date fromTime = fromTimeInput.getDate();
                Date toTime = toTimeInput.getDate();
                if (fromTime.getTime()/1000/60 == toTime.getTime()/1000/60) {
                    Toaster.makeText(context, R.string.invalid_time_range_for_schedule,
                            0).show();
                }
                else {
                    PreferenceStore.putStringPref(context,
                            "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(fromTime.getTime()));
                    PreferenceStore.putStringPref(context,
                            "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(toTime.getTime()));
                }
            }
        });
    }

    public void bindSettings(final SettingsItem item) {
        // Null-checked, so a layout without a card selector gets no tap handler. When the card is
        // present its listener is replaced on each bind, so a tap reports the item now shown.
        if (cardView != null) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSettingClick(v, item);
                }
            });
        }
        titleView.setText(item.title);
        summaryView.setText(item.description);
        if (item.prefsKey != null &&
            item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE")) {
            // The time range is shown only while the schedule item is unchecked.
            schedulerLayout.setVisibility(item.isChecked() ? View.GONE : View.VISIBLE);
            String fromTime = PreferenceStore.getStringPref(context,
                    "PREFS_GLOBAL_SCHEDULE_TIME_START");
            String toTime = PreferenceStore.getStringPref(context,
                    "PREFS_GLOBAL_SCHEDULE_TIME_END");
            Calendar calendar;
            if (fromTime != null) {
                // Stored values are epoch milliseconds written by the time input listeners.
                long fromTimeVal = Long.valueOf(fromTime);
                long toTimeVal = Long.valueOf(toTime);
                // One calendar is reused: it is set to the start and passed to the from input,
                // then moved to the end, which the to input receives after the branch.
                calendar = new LocalCalendar();
                calendar.setTimeInMillis(fromTimeVal);
                fromTimeInput.setDate(calendar.getTime());
                calendar.setTimeInMillis(toTimeVal);
            } else {
                calendar = new LocalCalendar();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The defaults keep the current date and set only the hour and minute, 01:00 for
                // the start and 07:00 for the end; seconds are left as they were.
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                fromTimeInput.setDate(calendar.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, 7);
                calendar.set(Calendar.MINUTE, 0);
            }
            toTimeInput.setDate(calendar.getTime());
        }
        else {
            schedulerLayout.setVisibility(View.GONE);
        }
        // For switch items, the switch and the root view are enabled only when the item is not
        // disabled.
        if (item.isSwitch()) {
            valueView.setVisibility(View.GONE);
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(item.isChecked());
            switchView.setEnabled(!item.disabled);
            rootView.setEnabled(!item.disabled);
        } else if (item.getRunOnClick() == null) {
            switchView.setVisibility(View.GONE);
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(TextFormatter.localizeDigits(item.getCurrentValueLabel()));
        } else if (item.getRunOnClick() != null) {
            switchView.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
        }
        // Colors are set on both branches so a recycled row does not keep the grey of a previously
        // bound disabled item.
        if (item.disabled) {
            titleView.setTextColor(Color.parseColor("#c2c2c2"));
            summaryView.setTextColor(Color.parseColor("#acacac"));
            valueView.setTextColor(Color.parseColor("#acacac"));
        }
        else {
            titleView.setTextColor(ContextCompat.getColor(context, R
                .color.title_color));
            summaryView.setTextColor(ContextCompat.getColor(context, R
                .color.title_color));
            valueView.setTextColor(ContextCompat.getColor(context, R
                .color.global_more_btn_color));
        }
    }

    public interface SettingClickListener {
        void onSettingClick(View item, SettingsItem settingItem);
    }
}
