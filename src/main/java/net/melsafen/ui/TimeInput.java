/*
 * Holds one Date and mirrors it as text. setDate is the only writer, formatting the date with
 * getPattern and localized digits. A click builds a picker seeded from getCalendar, and the choice
 * comes back through setDate. DateInput overrides the pattern and the picker but keeps this path.
 */
package net.melsafen.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import common.util.date.DateFormatter;
import common.util.date.LocalCalendar;
import lib.common.text.TextFormatter;

/** Shows a time of day; a tap opens a picker whose choice becomes the date by setDate. */
public class TimeInput extends TextView implements View.OnClickListener {

    private Date date;

    public TimeInput(Context context) {
        this(context, null);
    }

    public TimeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public TimeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        setText(date == null ? "" : TextFormatter.localizeDigits(new DateFormatter(getPattern()).format(date)));
    }

    protected String getPattern() {
        return "HH:mm";
    }

    /** The shown date in a calendar, now when none is set. */
    protected Calendar getCalendar() {
        // Builds a new calendar on each call, so edits made in the picker never touch the stored
        // date until setDate runs.
        Calendar cal = new LocalCalendar();
        if (date != null)
            cal.setTime(date);
        return cal;
    }

    @Override
    public void onClick(View v) {
        final Calendar cal = getCalendar();
        new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are cleared so the stored value is exactly the chosen
            // minute; the day stays that of the previous date, or today.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            setDate(cal.getTime());
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
    }
}
