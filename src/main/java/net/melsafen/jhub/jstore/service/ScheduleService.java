package net.melsafen.jhub.jstore.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by JHubApp, at boot and when a scheduled download is queued or its window opens (the
 * DownloadManager's alarm): resumes the pending downloads (those whose scheduled window has come)
 * and stops.
 */
public class ScheduleService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadManager.getInstance().resumePending();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
