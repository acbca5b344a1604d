package common.util.date;

import java.util.GregorianCalendar;

/** A calendar in the device's time zone and locale. */
public class LocalCalendar extends GregorianCalendar {
}
