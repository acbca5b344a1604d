package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.cloud.MessagingService;
import net.melsafen.jhub.util.CloudMessagingHelper;

/**
 * Cloud message source receiver (see CloudMessagingHelper.broadcastSource): while the push
 * service reaches the device the socket client is not needed; otherwise it is started.
 */
public class CMRReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MessagingService.class);
        if (CloudMessagingHelper.SOURCE_REGISTERED.equals(intent.getIntExtra("source", 0)))
            context.stopService(service);
        else
            context.startService(service);
    }
}
