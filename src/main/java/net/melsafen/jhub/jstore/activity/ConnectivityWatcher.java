/*
 * Listens for connectivity-change broadcasts while registered and calls the ReconnectListener's
 * refresh when the active network is connected. register arms the receiver on an activity and
 * unregister removes it, so callers pair them across their lifecycle.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class ConnectivityWatcher {

    static LoggerFactory.Logger logger = LoggerFactory.getInstance()
            .getLogger("WifiAwareActivityDecorator");

    public ConnectivityWatcher(ReconnectListener listener) {
        this.listener = listener;
    }

    private ReconnectListener listener;

    /**
     * Reset by register; the first broadcast after registering, which for this sticky action
     * reports the current state, only sets it and never triggers refresh.
     */
    private boolean receivedOnce;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager
                        .getActiveNetworkInfo();

                // Example: after registering, broadcasts of connected, disconnected, connected
                // give no refresh, nothing, then one refresh.
                if (networkInfo != null && networkInfo.isConnected()
                        && receivedOnce && listener != null) {
                    listener.refresh();
                }

                receivedOnce = true;

            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

    };

    public void register(Activity activity) {
        try {
            receivedOnce = false;
            activity.registerReceiver(receiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void unregister(Activity activity) {
        ViewUtils.unregisterReceiverSafely(activity, receiver);
    }

}
