package common.util.date;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** A SimpleDateFormat with Latin digits; callers localise the digits for display. */
public class DateFormatter extends SimpleDateFormat {

    public DateFormatter(String pattern) {
        super(pattern, Locale.US);
    }
}
