/*
 * Reuses TimeInput's storage and display with a day-only pattern and replaces the time picker with
 * a date picker. The picker's zero-based month goes straight into the Calendar, and cal.set leaves
 * the hour and minute of the previous date untouched.
 */
package net.melsafen.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/** Shows a day; a tap opens a date picker whose choice becomes the date. */
public class DateInput extends TimeInput {

    public DateInput(Context context) {
        super(context);
    }

    public DateInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPattern() {
        return "yyyy/MM/dd";
    }

    @Override
    public void onClick(View v) {
        final Calendar cal = getCalendar();
        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            cal.set(year, month, day);
            setDate(cal.getTime());
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }
}
