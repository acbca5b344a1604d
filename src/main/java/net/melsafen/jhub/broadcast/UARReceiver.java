package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.NotificationHelper;

/**
 * Update alarm receiver (see UpdateAlarmHelper): tells the user about pending app updates.
 */
public class UARReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int count = AppService.getInstance().getUpdates(false).size();
        if (count > 0)
            NotificationHelper.showUpdateNotification(count, false);
    }
}
