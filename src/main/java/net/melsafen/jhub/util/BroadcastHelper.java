package net.melsafen.jhub.util;

import android.content.Intent;
import android.os.Bundle;

import net.melsafen.jhub.JHubApp;

/**
 * Sends the app's broadcasts inside the app: each goes to the app's own package and needs the app's
 * receiver permission, which the app's receivers are registered with.
 */
public class BroadcastHelper {

    public static void sendBroadcast(Intent intent) {
        intent.setPackage(JHubApp.me.getPackageName());
        JHubApp.me.sendBroadcast(intent, JHubApp.me.getReceiverPermission());
    }

    public static void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public static void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        sendBroadcast(intent);
    }

    /** The cloud messages changed (stored, read or removed): their screen reloads. */
    public static void notifyChanged() {
        sendBroadcast("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE");
    }

    /** The pending updates (or how their count is shown) changed: the dashboard refreshes its badge. */
    public static void notifyUpdates() {
        sendBroadcast("ACTION_UPDATE_DATA_DONE");
    }

    public static BroadcastHelper getInstance() {
        return new BroadcastHelper();
    }

    /** A content page's preview starts playing: a running player pauses its track. */
    public void notifyPlaybackStart() {
        if (net.melsafen.jhub.service.PlaybackService.getInstance() != null)
            JHubApp.me.startService(new Intent(JHubApp.me, net.melsafen.jhub.service.PlaybackService.class)
                    .setAction("net.melsafen.jhub.jmediahub.PAUSE_CURRENT"));
    }

    /** The preview ended; a paused track stays paused until the user resumes it. */
    public void notifyPlaybackStop() {
    }
}
