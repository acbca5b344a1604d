package net.melsafen.jhub.service;

import android.content.Context;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.NotificationHelper;

/**
 * Tells the user about the stored updates: the update notification, and a refresh broadcast to
 * the update screens.
 */
public class PushNotifier {

    public enum Trigger { VERSION_CHANGE, UPDATE_FRAGMENT, UPDATE_BUTTON }

    public enum PushEvent { FUPDA_PUSH_RECEIVED, CUPD_PUSH_RECEIVED }

    /** The update button asks for it, so the notification is forced then. */
    public static void notifyUser(Context context, Trigger trigger) {
        notifyUpdates(trigger == Trigger.UPDATE_BUTTON);
    }

    public static void notifyUserForPackage(Context context, String packageName, Trigger trigger) {
        notifyUser(context, trigger);
    }

    /** An FUPDA push forces the notification; CUPD shows it as usual. */
    public static void onPushReceived(Context context, SonGcmData message, PushEvent event) {
        notifyUpdates(event == PushEvent.FUPDA_PUSH_RECEIVED);
    }

    private static void notifyUpdates(boolean force) {
        int count = JHubApp.me.getUpdateCount(false);
        if (count > 0 || force) NotificationHelper.showUpdateNotification(count, force);
        BroadcastHelper.notifyUpdates();
    }
}
