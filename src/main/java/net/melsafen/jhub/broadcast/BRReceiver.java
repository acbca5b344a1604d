package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.jstore.service.ScheduleService;
import net.melsafen.jhub.util.UpdateAlarmHelper;

/**
 * Boot receiver: sets the update alarm again (alarms do not survive a reboot) and resumes the
 * scheduled downloads.
 */
public class BRReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateAlarmHelper.ensureUpdateAlarm(context);
        context.startService(new Intent(context, ScheduleService.class));
    }
}
