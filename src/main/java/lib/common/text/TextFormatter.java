package lib.common.text;

/** Text shown in the app's Persian UI: digits in Persian form, Arabic letter forms unified. */
public class TextFormatter {

    /** Latin (0-9) and Arabic-Indic (U+0660-0669) digits become Persian digits (U+06F0-06F9). */
    public static String localizeDigits(String text) {
        if (text == null) return null;
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] >= '0' && c[i] <= '9') c[i] += '\u06F0' - '0';
            else if (c[i] >= '\u0660' && c[i] <= '\u0669') c[i] += '\u06F0' - '\u0660';
        }
        return new String(c);
    }

    public static String format(String text) {
        return localizeDigits(text);
    }

    public static String formatNumber(String number) {
        return localizeDigits(number);
    }

    public static String formatDigits(String digits) {
        return localizeDigits(digits);
    }

    public static String formatPhone(String phone) {
        return localizeDigits(phone);
    }

    public static String localize(String text) {
        return localizeDigits(text);
    }

    /** Persian digits, and the Arabic yeh and kaf in their Persian forms. */
    public static String normalize(String text) {
        if (text == null) return null;
        return localizeDigits(text).replace('\u064A', '\u06CC').replace('\u0643', '\u06A9');
    }

    /** Doubles single quotes, for a value put between quotes in SQL. */
    public static String escape(String text) {
        return text.replace("'", "''");
    }

    /** A system property, or def where it is not set. */
    public static String getProperty(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
