/*
 * Pins down the text helpers. format converts the digits of both scripts in its input while
 * keeping separators, normalize also rewrites letter forms and digits, and escape doubles a single
 * quote. The date test checks that DateFormatter accepts unpadded fields and pads them on output,
 * and that localizeDigits changes only digits.
 */
package lib.common.text;

import static org.junit.Assert.assertEquals;

import common.util.date.DateFormatter;
import java.util.Date;
import org.junit.Test;

/** The Persian UI shows Persian digits and letters; dates are read and written as yyyy/MM/dd. */
public class TextFormatterTest {

    @Test
    public void digitsAndLettersArePersian() {
        assertEquals("\u06F1\u06F4\u06F0\u06F2/\u06F0\u06F5 \u06F9", TextFormatter.format("1402/05 \u0669"));
        assertEquals("\u06CC\u06A9 \u06F3", TextFormatter.normalize("\u064A\u0643 3"));
        assertEquals("%a''b%", "%" + TextFormatter.escape("a'b") + "%");
    }

    @Test
    public void datesKeepLatinDigitsUntilLocalised() throws Exception {
        Date d = new DateFormatter("yyyy/MM/dd").parse("2023/7/9");
        assertEquals("2023/07/09", new DateFormatter("yyyy/MM/dd").format(d));
        assertEquals("\u06F2\u06F0\u06F2\u06F3/\u06F0\u06F7/\u06F0\u06F9", TextFormatter.localizeDigits(new DateFormatter("yyyy/MM/dd").format(d.getTime())));
    }
}
