package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.service.PushNotifier;

/**
 * Update alarm receiver (see UpdateAlarmHelper): checks for app updates and tells the user about them.
 */
public class UARReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotifier.notifyUser(context, PushNotifier.Trigger.UPDATE_FRAGMENT);
    }
}
