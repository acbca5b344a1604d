package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.PackageChangeHandler;

/**
 * Package change receiver: updates the local update list and reports the change to the server.
 */
public class PCRReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppService.getInstance().onPackageChanged(context, intent.getData().getSchemeSpecificPart(), intent.getAction());
        PackageChangeHandler.getInstance().handleIntent(intent);
    }
}
