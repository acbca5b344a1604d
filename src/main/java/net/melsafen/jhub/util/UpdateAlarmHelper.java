/*
 * Keeps one repeating broadcast alarm for update checks. ensureUpdateAlarm looks for the alarm's
 * PendingIntent with FLAG_NO_CREATE and schedules the alarm only when none exists.
 */
package net.melsafen.jhub.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.download.logging.LoggerFactory;

/**
 * Helper class for checking update alarm
 */

public class UpdateAlarmHelper {

    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("UpdateAlarmManagerHelper");

    public static void ensureUpdateAlarm(final Context context) {
        boolean isAlarmSet = isUpdateAlarmSet(context);
        log.info("Update alarm is " + (isAlarmSet ? "working" : "not working"));

        if (!isAlarmSet) {
            log.info("Set update alarm");
            scheduleUpdateAlarm(context);
        }
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent. An existing one with this
     * action and request code 980 is taken to mean the alarm is set.
     */
    private static boolean isUpdateAlarmSet(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, 980,
                new Intent("net.melsafen.jhub.charkhune.update.ALARM"), PendingIntent.FLAG_NO_CREATE);
        return (pending != null);
    }

    public static void scheduleUpdateAlarm(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set the update alarm
        Intent i = new Intent("net.melsafen.jhub.charkhune.update.ALARM");
        // The same action and request code 980 as the check above, so isUpdateAlarmSet finds this
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 980,
                i, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME does not wake the device. The first firing is about 900000 ms (15
        // minutes) after now, then inexactly every 43200000 ms (12 hours).
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 900000L,
                43200000L,
                pendingIntent);

    }
}
