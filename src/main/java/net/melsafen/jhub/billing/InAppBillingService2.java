package net.melsafen.jhub.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The in-app billing service other apps bind to; its binder is InAppBillingServiceImpl.
 */
public class InAppBillingService2 extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new InAppBillingServiceImpl(this);
    }
}
