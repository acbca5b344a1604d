package net.melsafen.jhub.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonUpdateQuery;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.PreferenceStore;

/**
 * Tells the user about the stored updates: the update notification, and a refresh broadcast to
 * the update screens.
 */
public class PushNotifier {

    public enum Trigger { VERSION_CHANGE, UPDATE_FRAGMENT, UPDATE_BUTTON }

    public enum PushEvent { FUPDA_PUSH_RECEIVED, CUPD_PUSH_RECEIVED }

    /**
     * The update screen and the update alarm ask for a new check, run in the background; the update
     * button asks for it, so the notification is forced then.
     */
    public static void notifyUser(final Context context, final Trigger trigger) {
        if (trigger == Trigger.VERSION_CHANGE) {
            notifyUpdates(false);
            return;
        }
        AsyncTask.execute(new Runnable() {
            public void run() {
                checkUpdates(context);
                notifyUpdates(trigger == Trigger.UPDATE_BUTTON);
            }
        });
    }

    /**
     * The update check: the installed apps' packages and versions go to the server; the updates it
     * answers are stored with this check's time (an ignore mark stays) and the others dropped.
     */
    static void checkUpdates(Context context) {
        List<SonUpdateQuery> queries = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
            queries.add(new SonUpdateQuery(info.packageName, (long) info.versionCode));
        SonList list = JHubServiceClient.parsePublicKey().listUpdates(queries);
        if (list.getItems() == null)
            return;
        long now = System.currentTimeMillis();
        AppService service = AppService.getInstance();
        for (SonItem item : list.getItems()) {
            UpdateData update = service.getUpdateByUuid(item.getUuid());
            if (update == null) {
                update = new UpdateData();
                update.setIgnored(false);
            }
            update.setUuid(item.getUuid());
            update.setPackageName(item.getPackageName());
            update.setType(item.getContentType());
            update.setTitle(item.getTitle());
            update.setAuthor(item.getAuthor());
            update.setVersionName(item.getVersionName());
            update.setVersion(item.getVersionCode());
            update.setCost(item.getCost());
            update.setTime(now);
            if (update.getId() == null)
                service.saveUpdate(update);
            else
                service.refreshUpdate(update);
        }
        service.cleanupUpdates(now);
        PreferenceStore.putStringPref(context, "PREFS_LAST_UPDATE_CHECK_TIMESTAMP", String.valueOf(now));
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
