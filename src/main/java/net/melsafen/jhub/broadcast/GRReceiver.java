package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.service.UpdateNotifyService;

/**
 * Cloud push receiver: passes the push's extras (its "message" JSON) on to UpdateNotifyService.
 */
public class GRReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null)
            context.startService(new Intent(context, UpdateNotifyService.class).putExtras(intent.getExtras()));
    }
}
