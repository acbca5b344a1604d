package net.melsafen.jhub.jstore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;

/**
 * The download queue over the Dwn catalog. It keeps the pending downloads in memory (the running
 * ones as the download service's own rows, whose progress the service updates) and starts the
 * service that does the work: AppDownloadService for apps and games, JMusicDownloadService for
 * the other contents. It names them only in its intents, so it builds without them; a cancelled
 * row is marked CANCELLED, which the services check.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private final List<Dwn> downloads = new ArrayList<Dwn>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null)
            instance = new DownloadManager();
        return instance;
    }

    /** Reads the downloads that were queued or running when the app last stopped. */
    public synchronized void loadPending() {
        downloads.clear();
        downloads.addAll(AppService.getInstance().getDownloadsByStatus(new DownloadStatus[]{
                DownloadStatus.QUEUED, DownloadStatus.INITTING, DownloadStatus.PROGRESS}));
    }

    /**
     * Starts the downloads that were running, and of the queued ones the next of each kind whose
     * scheduled window has come (AppService.nextScheduledDownload); each that ends starts the next.
     */
    public synchronized void resumePending() {
        for (Dwn download : downloads)
            if (download.getStatus() == DownloadStatus.INITTING || download.getStatus() == DownloadStatus.PROGRESS)
                start(JHubApp.me, download);
        for (String kind : new String[]{"APP", "BOOK", "MUSIC", "ABOOK", "MOVIE"})
            startNext(JHubApp.me, kind);
    }

    private void startNext(Context context, String type) {
        Dwn next = AppService.getInstance().nextScheduledDownload(ContentCatalog.typesFor(type));
        if (next != null)
            start(context, next);
    }

    public void enqueue(Context context, Dwn download) {
        download.setStatus(DownloadStatus.QUEUED);
        download.setAddedTime(System.currentTimeMillis());
        AppService.getInstance().saveDownload(download);
        // The splits' rows, which the download service and the installer read by the download's id.
        for (int i = 0; download.getSplits() != null && i < download.getSplits().size(); i++) {
            download.getSplits().get(i).setDwnId(download.getId());
            AppService.getInstance().saveSplit(download.getSplits().get(i));
        }
        synchronized (this) {
            downloads.add(download);
        }
        if (download.getStartTimeMin() == null)
            start(context, download);
        else
            schedule(context, download.getStartTimeMin());
    }

    /** ScheduleService looks now, and again when the window that starts at this minute of the day opens. */
    private void schedule(Context context, int startMin) {
        Intent intent = new Intent().setClassName(context, "net.melsafen.jhub.jstore.service.ScheduleService");
        context.startService(intent);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, startMin / 60);
        at.set(Calendar.MINUTE, startMin % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis())
            at.add(Calendar.DAY_OF_MONTH, 1);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(),
                PendingIntent.getService(context, startMin, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public void enqueueAll(Context context, List<Dwn> list) {
        for (Dwn download : list)
            enqueue(context, download);
    }

    /** The service's row of a download it started, in place of the queued one. */
    public synchronized void addDownload(Dwn download) {
        for (int i = 0; i < downloads.size(); i++)
            if (download.getId().equals(downloads.get(i).getId()))
                downloads.remove(i--);
        downloads.add(download);
    }

    public Dwn findDownload(long uuid) {
        return find(uuid, null, null, false);
    }

    public Dwn findDownload(Long uuid, Long versionCode) {
        return find(uuid, versionCode, null, false);
    }

    public Dwn findDownload(Long uuid, Long versionCode, String obbName) {
        return find(uuid, versionCode, obbName, true);
    }

    public void cancelDownload(long uuid) {
        cancelDownload(uuid, null);
    }

    public void cancelDownload(Long uuid, Long versionCode) {
        for (Dwn download; (download = find(uuid, versionCode, null, false)) != null; ) {
            download.setStatus(DownloadStatus.CANCELLED);
            AppService.getInstance().setDownloadStatus(download.getId(), DownloadStatus.CANCELLED);
            drop(download);
        }
    }

    public void cancelAll() {
        for (Dwn download : snapshot())
            cancelDownload(download.getUuid(), download.getVersionCode());
    }

    /**
     * A download ended: the queued ones of its content, which the service turned away meanwhile,
     * start, and the next of its kind whose window has come.
     */
    public void startQueued(Context context, long uuid) {
        String type = null;
        for (Dwn download : snapshot()) {
            if (download.getUuid() == uuid && download.getStatus() == DownloadStatus.QUEUED)
                start(context, download);
            if (download.getUuid() == uuid)
                type = download.getType();
        }
        if (type != null)
            startNext(context, type);
    }

    /** Forgets the content's download and its row. */
    public void remove(long uuid) {
        remove(uuid, null);
    }

    public void remove(Long uuid, Long versionCode) {
        cancelDownload(uuid, versionCode);
        AppService.getInstance().deleteDownloads(uuid, versionCode, DownloadStatus.values());
    }

    private synchronized List<Dwn> snapshot() {
        return new ArrayList<Dwn>(downloads);
    }

    private synchronized void drop(Dwn download) {
        downloads.remove(download);
    }

    private synchronized Dwn find(Long uuid, Long versionCode, String obbName, boolean byObb) {
        for (Dwn download : downloads) {
            if (uuid.equals(download.getUuid())
                    && (versionCode == null || download.getVersionCode() == null || versionCode.equals(download.getVersionCode()))
                    && (!byObb || (obbName == null ? download.getObbName() == null : obbName.equals(download.getObbName()))))
                return download;
        }
        return null;
    }

    private void start(Context context, Dwn download) {
        boolean app = ContentCatalog.isAppType(download.getType());
        Intent intent = new Intent().setClassName(context, "net.melsafen.jhub.jstore.service."
                + (app ? "AppDownloadService" : "JMusicDownloadService"));
        intent.putExtra("dwnId", download.getId());
        // BaseDownloadService.onStartCommand reads the id under its own key.
        intent.putExtra("", download.getId());
        intent.putExtra("uuid", download.getUuid());
        intent.putExtra("title", download.getTitle());
        intent.putExtra("type", download.getType());
        intent.putExtra("versionCode", download.getVersionCode() == null ? 0L : download.getVersionCode());
        intent.putExtra("packageName", download.getPackageName());
        intent.putExtra("obbData", download.getObbName());
        intent.putExtra("split", Boolean.TRUE.equals(download.getSplit()));
        if (download.getParentUuid() != null)
            intent.putExtra("albumuuid", download.getParentUuid().longValue());
        context.startService(intent);
    }
}
