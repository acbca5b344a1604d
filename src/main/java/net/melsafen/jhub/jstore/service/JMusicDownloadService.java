/*
 * Each start request becomes a DownloadCommand, which builds a DownloadTask from the intent
 * extras, holds a wake lock while the task runs and then stops the service for that start id.
 * DownloadTask first obtains a download ticket, then streams the file into local storage through
 * ResourceLoader. It imports the result either as a book or as an audio file and marks the
 * download DONE. ProgressListener turns HTTP events into throttled notification and broadcast
 * updates, or into exceptions. runDownload maps each exception type to a notification, a FAILED
 * status and a broadcast; connection failures instead sleep and call runDownload again, up to five
 * times in a row.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;

import app.download.http.DownloadEvent;
import app.download.http.DownloadException;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.http.ResumableFileOutputStream;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.catalog.DwnCatalog;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.exception.CancelledException;
import net.melsafen.jhub.exception.JHubException;
import net.melsafen.jhub.exception.JHubRuntimeException;
import net.melsafen.jhub.exception.ThreadCancelledException;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.resource.ResourceLoader;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BookImporter;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.ViewUtils;

/**
 * Downloads music files, resuming partial downloads and retrying after connection failures.
 */
public class JMusicDownloadService extends BaseDownloadService {
    
    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("JMusicDownloadService");
    
    
    @Override
    public ServiceTask createDownloadTask(Intent intent, int startId) {
        // The start id travels with the command so that finishing it stops only this start
        // request.
        return new DownloadCommand(intent, startId);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is used only through start requests.
        return null;
    }
    
    class DownloadCommand extends ServiceTask {
        
        private DownloadTask task;
        private int startId;
        
        public DownloadCommand(Intent intent, int startId) {
            this.startId = startId;
            // The intent must carry extras; a missing dwnId or uuid reads as 0.
            Bundle extras = intent.getExtras();
            Long dwnId = extras.getLong("dwnId");
            long uuid = extras.getLong("uuid");
            String title = null;
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
            Long albumUUID = null;
            if (intent.hasExtra("albumuuid")) {
                albumUUID = intent.getLongExtra("albumuuid", -1);
            }
            task = new DownloadTask(dwnId, uuid, title, albumUUID);
        }
        
        @Override
        public void cancel() {
            // This has an effect only once download() has created the ResourceLoader.
            if (task != null)
                task.cancel();
        }
        
        @Override
        public void run() {
            PowerManager.WakeLock wakeLock = null;
            try {
                // The wake lock keeps the CPU running during the blocking download and is released
                // in the finally block even if runDownload throws.
                wakeLock = acquireWakeLock(task.getNotificationId());
                task.runDownload();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
            
            // stopSelfResult stops the service only if startId is still the most recent start
            // request, so a later start keeps it alive.
            stopSelfResult(startId);
        }
    }
    
    private class DownloadTask {
        
        private ResourceLoader downloader;
        private String theme;
        /**
         * Last percent that was reported; on a retry it seeds the restarted notification.
         */
        private int progress = 0;
        private Notification notification;
        private long uuid;
        private String title;
        /**
         * Time in milliseconds of the last reported update, used to throttle progress reports.
         */
        private long lastUpdate = 0L;
        private File file;
        private String token;
        /**
         * Counts consecutive connection failures; every PROGRESS event resets it to 0.
         */
        private int retryCount = 0;
        /**
         * Assigned once per task, so every retry reuses the same notification and wake-lock id.
         */
        Integer notificationId = nextId();
        private long dwnId;
        
        private DownloadTask(Long dwnId, long uuid, String title, Long albumUUID) {
            this.dwnId = dwnId;
            this.uuid = uuid;
            this.progress = 0;
            this.title = title;
            theme = "MUSIC";
        }
        
        private void download() throws JHubException {
            // On a retry the notification reappears at the last reported percent rather than at 0.
            updateNotificationText(notification, getNotificationId(), title, null);
            updateProgressNotification(notification, getNotificationId(), this.progress, -1, -1, -1);
            
            Dwn dwn = AppService.getInstance().getDownload(dwnId);
            // Stops before any network access if the record is gone or cancelled; runDownload only
            // clears the notification for this case.
            if (dwn == null || dwn.getStatus() == Dwn.DownloadStatus.CANCELLED) {
                throw new CancelledException("already cancelled");
            }
            
            String downloadTicket;
            // A stored ticket is reused. A 204 failure clears it, so the next attempt requests a
            // fresh one.
            if (dwn.getDownloadTicket() == null) {
                downloadTicket = requestDownloadTicket(dwnId, "music", "part", uuid, null, null, false, false, token);
            } else
                downloadTicket = dwn.getDownloadTicket();
            // With no ticket the method returns quietly: no status change, no broadcast and no
            // import.
            if (downloadTicket == null)
                return;
            Request request = new Request(ServerUrls.contentUrl(downloadTicket, token), Request.HttpMethod.GET);
            try {
                this.file = FileStorage.getFile(String.valueOf(uuid));
                // A non-empty file holds data from an earlier attempt. With 25000 bytes on disk,
                // the offset is 25000/10240 = 2 blocks, which is 20480 bytes, so the trailing
                // partial block is fetched again.
                if (file.length() > 0) {
                    request.setOutput(new ResumableFileOutputStream(file));
                    // resume from the start of the last whole 10240-byte block
                    request.resumeOffset = (file.length() / 10240L) * 10240L;
                } else {
                    // An empty or new file is written from the beginning.
                    request.setOutput(new FileOutputStream(file));
                }
            } catch (IOException | JHubRuntimeException e1) {
                // Wrapping these as a DownloadException sends them to that branch of runDownload,
                // where a JHubRuntimeException cause is reported as an I/O error without a retry.
                throw new DownloadException("Unable to make file", e1);
            }
            downloader = new ResourceLoader(request, new ProgressListener(title));
            
            updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
            
            // Blocks this thread for the whole transfer, while ProgressListener handles the
            // events.
            downloader.runSynchronously();
            
            broadcastStateChange(InstallStateEvent.InstallEventType.FETCHED, -1, uuid, dwnId, theme, null, null, null,
                    null);
            // The import runs only after the FETCHED broadcast, and the downloaded file is deleted
            // only after the import finishes.
            importFile();
            if (file != null)
                file.delete();
            // The DONE status is recorded before the DONE broadcast goes out.
            updateStatus(dwnId, Dwn.DownloadStatus.DONE);
            broadcastStateChange(InstallStateEvent.InstallEventType.DONE, -1, uuid, dwnId, theme, null, null, null,
                    null);
            
        }
        
        private Intent createIntent() {
            Intent resultIntent;
            // The intent opens DownloadListActivity with this download's record. NEW_TASK is
            // needed because the activity is started from a service context.
            resultIntent = new Intent(JMusicDownloadService.this, DownloadListActivity.class);
            DwnCatalog entity = new DwnCatalog();
            resultIntent.putExtra("PARAM_DWN", entity.findById(dwnId));
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return resultIntent;
        }
        
        class ProgressListener implements DownloadListener {
            
            private String title;
            
            ProgressListener(String title) {
                this.title = title;
            }
            
            @Override
            public void onEvent(Request request, DownloadEvent event) {
                
                // Removing the download from activeDownloads acts as a cancellation, and the next
                // event for it aborts the transfer.
                if (!(activeDownloads.containsKey(dwnId)) && !event.equals(DownloadEvent.CANCEL)) {
                    logger.info("download removed is being updated by mistake, dwnid is :"
                            + dwnId + ", is thread interupted::" + Thread.currentThread().isInterrupted());
                    throw new CancelledException("Cancelled by user by http download listener");
                }
                
                if (event.equals(DownloadEvent.START)) {
                    updateNotificationDetails(notification, getNotificationId(), title, null, progress, -1);
                    
                } else if (event.equals(DownloadEvent.PROGRESS)) {
                    // Any progress means the connection works again, so consecutive-failure
                    // counting restarts.
                    retryCount = 0;
                    // A report goes out only when the percent moved by at least defaultPriority
                    // points and more than defaultTimeout milliseconds have passed since the last
                    // report. Reaching 100 always reports, so completion is never throttled away.
                    if ((progress != event.percent && Math.abs(event.percent - progress) >= defaultPriority && Math
                            .abs(System.currentTimeMillis() - lastUpdate) > defaultTimeout)
                            || event.percent == 100) {
                        broadcastStateChange(InstallStateEvent.InstallEventType.UPDATED, event.percent, uuid, dwnId,
                                theme, null, event.speed, event.bytesDone, event.totalBytes);
                        updateProgressNotification(notification, getNotificationId(), event.percent, event.speed, event.bytesDone, event.totalBytes);
                        progress = event.percent;
                        lastUpdate = System.currentTimeMillis();
                    }
                } else if (event.equals(DownloadEvent.COMPLETE)) {
                    
                } else if (event.equals(DownloadEvent.FAIL)) {
                    String err = "";
                    try {
                        // The server error text is URL-decoded; if decoding fails, an empty
                        // message is used.
                        err = URLDecoder.decode(request.errorText, "utf-8");
                    } catch (Exception e) {
                    }
                    throw new DownloadException(request.exception, request.statusCode, err);
                } else if (event.equals(DownloadEvent.MISMATCH)) {
                    // runDownload treats this as a failed CRC check.
                    throw new ThreadCancelledException();
                } else if (event.equals(DownloadEvent.CANCEL)) {
                    throw new CancelledException(
                            "Cancelled by user by http download listener, dwnid is " + dwnId);
                }
            }
            
        }
        
        private int getNotificationId() {
            return notificationId;
        }
        
        private void importFile() throws JHubException {
            
            // The syncer is used only in the audio branch.
            ContentSyncer contentSyncer = new ContentSyncer();
            updateNotificationDetails(
                    notification,
                    getNotificationId(),
                    getString(R.string.installing_audio) + " "
                            + ViewUtils.shortenName(title), null, 0, -1);
            
            // A book goes to the book library with the key record the server issues for it.
            if (ContentCatalog.isBookType(AppService.getInstance().getDownload(dwnId).getType())) {
                // The server key is decoded from Base64 and handed to the importer along with the
                // file's directory and name.
                SonKey key = requestDrmKey("book", token, uuid);
                new BookImporter(getAssets()).importBook(file.getParentFile(), file.getName(),
                        Base64.decode(key.getKeyBase64(), Base64.DEFAULT));
            } else
                contentSyncer.moveAudioFile(file, uuid);
            
            // The progress notification is removed only after a successful import.
            cancelNotification(getNotificationId());
        }
        
        private void clearNotification() {
            cancelNotification(getNotificationId());
        }
        
        public void cancel() {
            // Before download() creates the loader there is nothing to stop.
            if (downloader != null) {
                downloader.cancel();
            }
        }
        
        public void runDownload() {
            try {
                
                // Built once per task, so recursive retries keep updating the same notification.
                if (notification == null)
                    notification = buildProgressNotification(title, createIntent(),
                            getNotificationId(), false);
                
                // The account ticket is fetched again on every attempt, including retries.
                token = AccountUtil.getTicket();
                
                download();
                
            } catch (CancelledException e) {
                
                // Cancellation records no status and sends no broadcast; it only removes the
                // notification.
                cancelNotification(getNotificationId());
                
                return;
            } catch (ThreadCancelledException ex) {
                String errorStringId = getResources().getString(R.string.file) + " " + ViewUtils.shortenName(title) + " " + getResources().getString(R.string.failed_crc_check);
                if (file != null) {
                    // The file is deleted so that a later attempt starts from zero instead of
                    // resuming bad data.
                    boolean deleted = file.delete();
                    logger.error("Crc check failure, deleting " + file.getName() + " = " + deleted, ex);
                }
                
                showErrorNotification(title, errorStringId, R.drawable.ic_download_error, createIntent(), getNotificationId());
                updateStatus(dwnId, Dwn.DownloadStatus.FAILED);
                broadcastStateChange(InstallStateEvent.InstallEventType.FAILED, -1, uuid, dwnId, theme, null, null,
                        null, null);
                
            } catch (DownloadException ex) {
                String errorStringId = null;
                logger.error("Download failed with error code: " + ex.code, ex);
                
                // A non-null result is an error that getErrorMessage recognises; it is reported at
                // once with no retry.
                errorStringId = getErrorMessage(ex, token);
                
                if (errorStringId != null) {
                    errorStringId = getResources().getString(R.string.error_downloading) + " "
                            + ViewUtils.shortenName(title) + " - "
                            + errorStringId;
                } else {
                    if (ex.code == 204) { // clear the stored ticket of this download
                        clearDownloadTicket(dwnId);
                    }
                    
                    // Local failures are not retried, because repeating the request would not
                    // help.
                    if (isLocalIoError(ex.getCause()) || ex.getCause() instanceof JHubRuntimeException) {
                        errorStringId = getResources().getString(R.string.error_downloading) + " "
                                + ViewUtils.shortenName(title) + " - "
                                + getString(R.string.io_error);
                    } else {
                        errorStringId = getResources().getString(R.string.error_downloading) + " "
                                + ViewUtils.shortenName(title) + " - "
                                + getString(R.string.failed_connect);
                        
                        // Attempts 1 to 5 are retried, and a sixth consecutive failure falls
                        // through to the error notification. The delay is cut into 500 ms slices
                        // by integer division, so a delay of 1200 ms gives 2 slices, or 1000 ms of
                        // sleep.
                        if (++retryCount <= 5) {
                            int delay = getRetryDelay(retryCount);
                            showRetryNotification(notification, getNotificationId(), R.drawable.ic_download_retrying, progress);
                            
                            try {
                                for (int i = 0; i < (delay / 500); i++) {
                                    broadcastStateChange(InstallStateEvent.InstallEventType.RETRYING, progress, uuid,
                                            dwnId, theme, (long) -1, (long) 0, null, null);
                                    Thread.sleep(500);
                                    
                                    // A download that disappears during the wait is treated as
                                    // cancelled; its notification is cleared and no status is
                                    // written.
                                    if (getDownload(uuid) == null) {
                                        logger.error("retry failed to abort. forcing interrupt");
                                        throw new InterruptedException();
                                    }
                                }
                            } catch (InterruptedException e) {
                                logger.error("cancelled during retry sleep!");
                                clearNotification();
                                return;
                            }
                            showRetryNotification(notification, getNotificationId(), R.drawable.ic_downloading, null);
                            logger.info("retrying download...");
                            // Recursion reuses the task's notification, progress and retryCount,
                            // and the partial file lets the next request resume. The return that
                            // follows keeps this attempt from also reporting failure.
                            runDownload();
                            return;
                        }
                    }
                }
                
                showErrorNotification(title, errorStringId, R.drawable.ic_download_error, createIntent(), getNotificationId());
                // FAILED and the error code are stored only when the task was not cancelled, but
                // the FAILED broadcast below is sent in both cases.
                if (!isCancelled()) {
                    updateStatus(dwnId, Dwn.DownloadStatus.FAILED);
                    AppService.getInstance().setDownloadError(dwnId, ex.code);
                }
                
                broadcastStateChange(InstallStateEvent.InstallEventType.FAILED, -1, uuid, dwnId, theme, null, null,
                        null, null);
            } catch (JHubException ex) {
                String errorStringId = null;
                
                // The partial or imported file is removed, so a later attempt downloads the whole
                // file again.
                if (file != null)
                    file.delete();
                
                logger.error("import failed with error, dwnid is  " + dwnId, ex);
                // The message depends on the cause type, and a cause of any other type gets only
                // the generic import error.
                if (ex.getCause() instanceof GeneralSecurityException) {
                    errorStringId = getResources().getString(R.string.error_importing) + " "
                            + ViewUtils.shortenName(title) + " - "
                            + getString(R.string.generic_security_error);
                } else if (ex.getCause() instanceof SecurityException) {
                    errorStringId = getResources().getString(R.string.error_importing) + " "
                            + ViewUtils.shortenName(title) + " - "
                            + getString(R.string.security_error);
                } else if (ex.getCause() instanceof IOException) {
                    errorStringId = getResources().getString(R.string.error_importing) + " "
                            + ViewUtils.shortenName(title) + " - "
                            + getString(R.string.io_error);
                } else {
                    errorStringId = getResources().getString(R.string.error_importing);
                }
                
                showErrorNotification(title, errorStringId, R.drawable.ic_download_error, createIntent(), getNotificationId());
                updateStatus(dwnId, Dwn.DownloadStatus.FAILED);
                broadcastStateChange(InstallStateEvent.InstallEventType.FAILED, -1, uuid, dwnId, theme, null, null,
                        null, null);
            }
        }
        
    }
    
}
