/*
 * Runs downloads as an Android service. Each start intent becomes a task on a one-thread executor
 * and is recorded in the static activeDownloads map, keyed by database id. The status in that map
 * and in the AppService database moves through INITTING, PROGRESS and a terminal state. Tickets
 * and DRM keys come from the JHub API, and progress, retry and error states are shown in
 * notifications and sent as broadcasts. When a download ends, its entry is removed and
 * DownloadManager starts the next queued one.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.download.http.DownloadException;
import app.download.logging.LoggerFactory.Logger;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.ViewUtils;

public abstract class BaseDownloadService extends Service {

	public static int defaultTimeout = 1000;
	public static int defaultPriority = 1;

	/**
	 * Shared by every service instance because it is static, and keyed by the download's database
	 * id, not its uuid; entries leave only through updateStatus with a terminal status.
	 */
	protected static Map<Long, DownloadEntry> activeDownloads = new ConcurrentHashMap<Long, DownloadEntry>();
	private static Logger logger = LoggerFactory.getInstance().getLogger("BaseService");
	private NotificationManager downloadNotificationManager;
	/**
	 * A pool of one thread, so submitted downloads run one after another in submission order.
	 */
	protected ExecutorService executor = Executors.newFixedThreadPool(1);
	private NotificationManager errorNotificationManager;

	/**
	 * Starts one below 2^30 so the first nextId call returns exactly 2^30.
	 */
	static int idCounter = 1024 * 1024 * 1024 - 1;

	public abstract ServiceTask createDownloadTask(Intent intent, int startId);

	/**
	 * Also leaves the foreground state that buildProgressNotification entered, removing its
	 * notification.
	 */
	protected void cancelNotification(int startId) {
		downloadNotificationManager.cancel(startId);
		stopForeground(true);
	}

	public void clearDownloadTicket(long downloadId) {
		Dwn dwn = AppService.getInstance().getDownload(downloadId);
		if (dwn != null) {
			dwn.setDownloadTicket(null);
			AppService.getInstance().updateDownload(dwn);
		}
	}

	/**
	 * The progress value is drawn on a 0 to 100 scale, and -1 in prog, speed or total leaves that
	 * part out. Speed is divided by 1024 with integer division, so 1536 shows as 1.
	 */
	protected void updateProgressNotification(Notification notification, int startId, int progress, long speed,
			long prog, long total) {

		// isCancelled reads the calling thread's interrupt flag, so a worker interrupted by
		// cancelDownload stops posting updates.
		if (isCancelled())
			return;

		notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);

		String speedProgress = "";
		if (prog != -1)
			speedProgress += ViewUtils.formatSize(prog, true);

		if (speed != -1)
			speedProgress += " (" + speed / 1024 + "";

		notification.contentView.setTextViewText(R.id.textProgress, TextFormatter.format(speedProgress));
		String tt = "";
		if (total != -1)
			tt += ViewUtils.formatSize(total, true);
		notification.contentView.setTextViewText(R.id.download_size, TextFormatter.format(tt));

		downloadNotificationManager.notify(startId, notification);
	}

	/**
	 * Posts through the error notification manager under the same startId, replacing the icon and
	 * title and showing the retry count when one is given.
	 */
	protected void showRetryNotification(Notification notification, int startId, int image, Integer retry) {

		if (isCancelled())
			return;

		notification.contentView.setImageViewResource(R.id.downloadImage, image);

		if (retry != null) {
			String textProgress = TextFormatter.format(retry + "");
			notification.contentView.setTextViewText(R.id.textProgress, textProgress);
		}

		notification.contentView.setTextViewText(R.id.downloadTitle, getString(R.string.retrying_download));

		errorNotificationManager.notify(startId, notification);
	}

	/**
	 * Clears the number and progress texts so that text from an earlier stage does not stay beside
	 * the new title.
	 */
	protected void updateNotificationTitle(Notification notification, int startId, String text) {

		if (isCancelled())
			return;

		notification.contentView.setTextViewText(R.id.downloadTitle, text);
		notification.contentView.setTextViewText(R.id.download_number, "");
		notification.contentView.setTextViewText(R.id.textProgress, "");
		downloadNotificationManager.notify(startId, notification);
	}

	protected void updateNotificationText(Notification notification, int startId, String text, String number) {

		if (isCancelled())
			return;

		notification.contentView.setTextViewText(R.id.downloadText, text);

		// A null number leaves the earlier number text in place rather than blanking it.
		if (number != null)
			notification.contentView.setTextViewText(R.id.download_number, TextFormatter.format(number) + " - ");

		downloadNotificationManager.notify(startId, notification);
	}

	/**
	 * Combines updateNotificationText with a progress update. The text field gets the speed
	 * divided by 1024, or is cleared when speed is -1.
	 */
	protected void updateNotificationDetails(Notification notification, int startId, String text, String number,
			int progress, long speed) {

		if (isCancelled())
			return;

		notification.contentView.setTextViewText(R.id.downloadText, text);
		if (number != null)
			notification.contentView.setTextViewText(R.id.download_number, TextFormatter.format(number) + " - ");

		String t = "";

		if (speed != -1)
			t = TextFormatter.format("" + speed / 1024 + "");

		notification.contentView.setTextViewText(R.id.textProgress, t);
		notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);

		downloadNotificationManager.notify(startId, notification);
	}

	/**
	 * Returns null without posting when the thread is interrupted, so callers must check for null
	 * before passing the result to the update methods.
	 */
	protected Notification buildProgressNotification(String title, Intent intent, int startId, boolean rightText) {

		if (isCancelled())
			return null;

		RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_progressbar);
		// FLAG_CANCEL_CURRENT with startId as request code replaces any earlier pending intent for
		// the same start.
		PendingIntent contentIntent = PendingIntent.getActivity(this, startId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The bar starts indeterminate until the first updateProgressNotification call gives a
		// real value.
		notificationLayout.setProgressBar(R.id.progressBar, 100, 0, true);
		notificationLayout.setTextViewText(R.id.downloadText, title);
		notificationLayout.setTextViewText(R.id.download_number, "");
		notificationLayout.setTextViewText(R.id.download_size, "");

		if (rightText)
			notificationLayout.setViewVisibility(R.id.download_number, View.GONE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "Downloads");
		mBuilder.setContent(notificationLayout);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setTicker(title);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setSmallIcon(R.drawable.progress_indeterminate_download);
		mBuilder.setAutoCancel(false);
		mBuilder.setOngoing(true);
		mBuilder.setVisibility(1);

		Notification notification = mBuilder.build();
		// Puts the service in the foreground under startId; cancelNotification and
		// showErrorNotification undo this.
		startForeground(startId, notification);

		return notification;
	}

	/**
	 * The notification can be dismissed and cancels itself when tapped, unlike the ongoing
	 * progress notification.
	 */
	protected void showErrorNotification(String message, String detail, int icon, Intent intent, int id) {

		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "Errors");
		mBuilder.setContentTitle(getResources().getString(R.string.parshub));
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setTicker(message);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setSmallIcon(icon);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText(detail);
		NotificationCompat.BigTextStyle mStyle = new NotificationCompat.BigTextStyle();
		mStyle.bigText(detail);
		mBuilder.setStyle(mStyle);
		mBuilder.setOngoing(false);
		mBuilder.setVisibility(1);
		mBuilder.setColor(ContextCompat.getColor(this, R.color.global_first_color));
		Notification notification = mBuilder.build();
		// Any earlier notification with this id is removed and the foreground notification dropped
		// before the error is shown.
		errorNotificationManager.cancel(id);
		stopForeground(true);

		errorNotificationManager.notify(id, notification);
	}

	protected boolean isCancelled() {
		return Thread.currentThread().isInterrupted();
	}

	/**
	 * Both notification managers are set here, so every notification method depends on onCreate
	 * having run.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		downloadNotificationManager = NotificationHelper.getNotificationManager("Downloads");
		errorNotificationManager = NotificationHelper.getNotificationManager("Errors");
	}

	/**
	 * Maps the exception code to a localized message, and returns null for codes not listed so the
	 * caller can choose its own text.
	 */
	public static String getErrorMessage(DownloadException dex, String symtoken) {
		switch (dex.code) {
		case 404:
			return getAppContext().getString(R.string.failed_download_404);
		case 500:
			return getAppContext().getString(R.string.failed_download_server_fault);
		case 401:
			return getAppContext().getString(R.string.failed_download_401);
		case 100:
			return getAppContext().getString(R.string.failed_download_no_login);
		case 124:
			return getAppContext().getString(R.string.failed_download_invalid_certificate);
		case 125:
			return getAppContext().getString(R.string.failed_download_not_paid);
		case 110:
			return getAppContext().getString(R.string.failed_download_no_derik);
		case 120:
			return getAppContext().getString(R.string.failed_download_no_resource);
			
			
		// Besides building the message, this case removes the account and logs out with symtoken.
		// The exception's detail is used when it has non-blank text, and the youre_blocked string
		// otherwise.
		case 103:
			String dnlbmsg = dex.detail;
			if ((dnlbmsg == null) || (dnlbmsg.trim().length() == 0))
				dnlbmsg = getAppContext().getString(R.string.youre_blocked);
			AccountUtil.removeAccountAndLogout(getAppContext(), null, symtoken);
			return dnlbmsg;

		}

		return null;
	}

	/**
	 * An inner class, so each entry holds a reference to the service that created it.
	 */
	public class DownloadEntry {

		public Future<?> future;
		public Dwn download;

		DownloadEntry(Future<?> future, Dwn download) {
			this.future = future;
			this.download = download;
		}

		/**
		 * Kept apart from the future so that cancelDownload can call cancel on the ServiceTask
		 * itself, not only interrupt its thread.
		 */
		private Runnable runnable;

		public Runnable getRunnable() {
			return runnable;
		}

		public void setRunnable(Runnable runnable) {
			this.runnable = runnable;
		}

	}

	/**
	 * A missing base64 key is treated as failure, and the response's error code is thrown as a
	 * DownloadException.
	 */
	public static SonKey requestDrmKey(String token, String fullToken, long bookId) {
		SonKey sonKey = JHubServiceClient.parsePublicKey().getKey2(token, fullToken, bookId);
		if (sonKey.getKeyBase64() == null) {
			logger.error("could not get download drm #" + sonKey.getErrorCode());
			throw new DownloadException(sonKey.getErrorCode());
		}
		return sonKey;
	}

	/**
	 * Like requestDrmKey, a null ticket becomes a DownloadException carrying the server's error
	 * code.
	 */
	public String requestTicket(long uuid, Boolean force, String token) {
		SonDownload download = JHubServiceClient.parsePublicKey().requestDownload(token, uuid, force);
		if (download.getDownloadTicket() == null) {
			logger.error("Could not get ticket #" + download.getErrorCode());
			throw new DownloadException(download.getErrorCode());
		}
		return download.getDownloadTicket();
	}

	/**
	 * withInstalledInfo is unboxed, so it must not be null. When true, the installed signature
	 * hashes, installed version and patch version of packageName are sent with the request; when
	 * false all three are null.
	 */
	public String requestDownloadTicket(long downloadId, String contentType, String format, long uuid,
			Long versionCode, String packageName, Boolean force, Boolean withInstalledInfo, String token) {
		JHubApi api = JHubServiceClient.parsePublicKey();
		Long contentUuid = uuid;
		String installedHash;
		if (withInstalledInfo) {
			installedHash = AppService.getInstance().getSignatureHashes(packageName, versionCode);
		} else {
			installedHash = null;
		}
		Long installedVersion;
		if (withInstalledInfo) {
			installedVersion = AppService.getInstance().getInstalledVersion(packageName, versionCode);
		} else {
			installedVersion = null;
		}
		Long installedSize;
		if (withInstalledInfo) {
			installedSize = AppService.getInstance().getPatchVersion(packageName, versionCode);
		} else {
			installedSize = null;
		}
		SonDownload download = api.requestDownload(token, contentType, format, contentUuid, versionCode,
				installedHash, installedVersion, installedSize, null, force);
		if (download.getDownloadTicket() == null) {
			logger.error("Could not get ticket #" + download.getErrorCode());
			throw new DownloadException(download.getErrorCode());
		}
		// The download may have been cancelled or removed while the ticket was requested
		Dwn dwn = AppService.getInstance().getDownload(downloadId);
		// The ticket is stored only while the download is still INITTING or PROGRESS. A null
		// return means it was cancelled or removed in the meantime, even though the server issued
		// a ticket.
		if (dwn != null && (dwn.getStatus() == Dwn.DownloadStatus.INITTING
				|| dwn.getStatus() == Dwn.DownloadStatus.PROGRESS)) {
			dwn.setDownloadTicket(download.getDownloadTicket());
			dwn.setStatus(Dwn.DownloadStatus.PROGRESS);
			AppService.getInstance().updateDownload(dwn);
			return download.getDownloadTicket();
		}
		logger.error("Got ticket but no download item to assign to. Cancelled or removed already. returning.");
		return null;
	}

	/**
	 * Always sends the installed-package details, unlike a plain request that may leave them out.
	 */
	public String requestUpdateTicket(long downloadId, String contentType, String format, long uuid,
			Long versionCode, String packageName, Boolean force, String token) {
		return requestDownloadTicket(downloadId, contentType, format, uuid, versionCode, packageName, force,
				Boolean.valueOf(true), token);
	}

	/**
	 * Looks up by uuid, not by database id. A null version code on either side matches any
	 * version, so with versionCode null the first entry with that uuid is returned.
	 */
	public static synchronized Dwn findDownload(long uuid, Long versionCode) {
		synchronized (activeDownloads) {
			for (Long dwn : activeDownloads.keySet()) {

				DownloadEntry de = activeDownloads.get(dwn);
				if (de.download.getUuid().longValue() == uuid) {
					if ((versionCode == null) || (de.download.getVersionCode() == null)
							|| (de.download.getVersionCode().equals(versionCode)))
						return de.download;
				}
			}
			return null;
		}
	}

	/**
	 * Same version rule as findDownload, and in addition the obb name must match: both null, or
	 * equal.
	 */
	public static synchronized Dwn findDownloadByObb(long uuid, Long versionCode, String obbName) {
		synchronized (activeDownloads) {
			for (Long dwn : activeDownloads.keySet()) {
				DownloadEntry de = activeDownloads.get(dwn);
				if (de.download.getUuid().longValue() == uuid) {
					if ((versionCode == null) || (de.download.getVersionCode() == null) || (de.download.getVersionCode().equals(versionCode))) {
						if ((obbName == null) && (de.download.getObbName() == null))
							return de.download;
						if ((obbName != null) && (obbName.equals(de.download.getObbName())))
							return de.download;
					}
				}
			}
			return null;
		}
	}

	/**
	 * The database is updated first, and the in-memory copy only if the id is still in the map.
	 */
	public static void updateStatus(long id, Dwn.DownloadStatus newStatus) {
		synchronized (activeDownloads) {
			AppService.getInstance().setDownloadStatus(id, newStatus);

			DownloadEntry downloadEntry = activeDownloads.get(id);
			if (downloadEntry != null) {
				downloadEntry.download.setStatus(newStatus);
				// FAILED, CANCELLED and DONE end the entry. Removing it frees the id, and
				// DownloadManager is told to start what is queued after it.
				if (newStatus.equals(Dwn.DownloadStatus.FAILED) || newStatus.equals(Dwn.DownloadStatus.CANCELLED)
						|| newStatus.equals(Dwn.DownloadStatus.DONE)) {
					activeDownloads.remove(id);
					DownloadManager.getInstance().startQueued(JHubApp.me, downloadEntry.download.getUuid());
				}
			} else
				logger.info("Changed status in database but nothing in download service map to change status!");
		}
	}

	/**
	 * Changes only the in-memory copy; ids not in the map are ignored.
	 */
	public static synchronized void updateProgress(Long id, int progress) {
		synchronized (activeDownloads) {
			DownloadEntry downloadEntry = activeDownloads.get(id);
			if (downloadEntry != null) {
				downloadEntry.download.setProgress(progress);
			}
		}
	}

	protected static synchronized void broadcastStateChange(InstallStateEvent.InstallEventType type, Integer progress,
			Long uuid, Long dbid, String contentType, Long versionCode, Long kbps, Long cur, Long total) {

		InstallStateEvent installStateEvent = new InstallStateEvent();
		installStateEvent.setEvent(type);
		installStateEvent.setProgress(progress);
		installStateEvent.setKbps(kbps);
		installStateEvent.setCur(cur);
		installStateEvent.setTotal(total);

		// UPDATED events also record progress in the map and send a null content type; other
		// events pass contentType through.
		if (type.equals(InstallStateEvent.InstallEventType.UPDATED)) {
			updateProgress(dbid, progress);
			sendDownloadBroadcast(installStateEvent, uuid, dbid, null, versionCode);
		} else {
			sendDownloadBroadcast(installStateEvent, uuid, dbid, contentType, versionCode);
		}

	}

	/**
	 * Ids and version code are sent as strings; the version key is left out when null, while the
	 * type key is always put, even as null.
	 */
	protected static void sendDownloadBroadcast(InstallStateEvent installStateEvent, Long uuid, Long dbId, String type,
			Long versionCode) {
		Bundle bundle = new Bundle();
		bundle.putString("BROADCAST_PARAM_DOWNLOAD_UUID", String.valueOf(uuid));
		if (versionCode != null)
			bundle.putString("BROADCAST_PARAM_DOWNLOAD_VERSION_CODE", String.valueOf(versionCode));
		bundle.putString("BROADCAST_PARAM_DOWNLOAD_DB_ID", String.valueOf(dbId));
		bundle.putSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT", installStateEvent);
		bundle.putString("BROADCAST_PARAM_DOWNLOAD_TYPE", type);
		BroadcastHelper.sendBroadcast("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED", bundle);
	}

	/**
	 * Interrupts the worker through future.cancel(true), then updateStatus removes the entry and
	 * starts the next queued download. The return value is whether the future was cancelled, or
	 * false when dbid is not in the map.
	 */
	public static synchronized boolean cancelDownload(long uuid, long dbid, boolean broadcast) {
		DownloadEntry downloadEntry = activeDownloads.get(dbid);
		if (downloadEntry != null) {
			downloadEntry.download.setStatus(Dwn.DownloadStatus.CANCELLED);
			boolean ok = downloadEntry.future.cancel(true);
			updateStatus(dbid, Dwn.DownloadStatus.CANCELLED);
			Runnable r = downloadEntry.getRunnable();
			// Only a ServiceTask has its own cancel hook; other runnables rely on the interrupt
			// alone.
			if (r instanceof ServiceTask)
				((ServiceTask) r).cancel();

			if (broadcast)
				broadcastStateChange(InstallStateEvent.InstallEventType.CANCELED, -1, uuid, dbid,
						downloadEntry.download.getType(), null, null, null, null);
			logger.info("removed uuid from download q:" + uuid + " cancelled executor thread: " + ok);
			return ok;
		} else {
			logger.error("failed removing uuid from download q:" + uuid);
			return false;
		}
	}

	// Returns false when a download of the same content kind is already running
	public static boolean hasConflictingDownload(String type) {
		// Content kinds are book, app, music and movie, and an empty map gives true.
		for (Long did : activeDownloads.keySet()) {
			Dwn dwn = activeDownloads.get(did).download;
			String downloadType = dwn.getType();

			if ((net.melsafen.jhub.content.types.ContentCatalog.isBookType(downloadType))
					&& (net.melsafen.jhub.content.types.ContentCatalog.isBookType(type)))
				return false;

			if ((net.melsafen.jhub.content.types.ContentCatalog.isAppType(downloadType))
					&& (net.melsafen.jhub.content.types.ContentCatalog.isAppType(type)))
				return false;

			if ((net.melsafen.jhub.content.types.ContentCatalog.isMusicType(downloadType))
					&& (net.melsafen.jhub.content.types.ContentCatalog.isMusicType(type)))
				return false;

			if ((net.melsafen.jhub.content.types.ContentCatalog.isMovieType(downloadType))
					&& (net.melsafen.jhub.content.types.ContentCatalog.isMovieType(type)))
				return false;

		}

		return true;
	}

	/**
	 * True for local IOExceptions, false for network ones. For example a FileNotFoundException
	 * gives true, while a SocketTimeoutException gives false because it is an
	 * InterruptedIOException.
	 */
	public static boolean isLocalIoError(Throwable throwable) {
		return (throwable instanceof IOException) && !(throwable instanceof InterruptedIOException)
				&& !(throwable instanceof HttpRetryException) && !(throwable instanceof UnknownHostException)
				&& !(throwable instanceof SocketException) && !(throwable instanceof ProtocolException);
	}

	private static Context getAppContext() {
		return JHubApp.me;
	}

	/**
	 * A partial wake lock tagged with the id and acquired with no timeout, so the caller must
	 * release it.
	 */
	public static PowerManager.WakeLock acquireWakeLock(int downloadId) {

		PowerManager.WakeLock wl = ((PowerManager) JHubApp.me.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, String.valueOf(downloadId));

		wl.acquire();
		return wl;
	}

	/**
	 * dwID is used as a uuid with no version filter, and only entries without an obb name match.
	 */
	public static synchronized Dwn getDownload(long dwID) {
		return findDownloadByObb(dwID, null, null);
	}

	/**
	 * Backoff in milliseconds: 15000, 30000, 60000 and 120000 for the first four failures, and
	 * 180000 for zero, negative or five or more.
	 */
	public static int getRetryDelay(int failedTries) {
		int delay = 180 * 1000;
		switch (failedTries) {
		case 1:
			delay = 5 * 3000;
			break;
		case 2:
			delay = 10 * 3000;
			break;
		case 3:
			delay = 20 * 3000;
			break;
		case 4:
			delay = 40 * 3000;
			break;
		}
		return delay;
	}

	/**
	 * Returns the live shared map itself, so changes by callers affect the service's state.
	 */
	public static Map<Long, DownloadEntry> getActiveDownloads() {
		return activeDownloads;
	}

	// Cycles through ids from 2^30 - 1 up to 2^31 - 4
	public static synchronized int nextId() {
		// synchronized gives each concurrent caller a distinct value until the range wraps.
		idCounter += 1;
		if (idCounter > 1024 * 1024 * 1024 + 1024 * 1024 * 1024 - 4)
			idCounter = 1024 * 1024 * 1024 - 1;
		return idCounter;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A redelivered or empty intent without a uuid stops this start request at once.
		if ((intent == null) || (!intent.hasExtra("uuid"))) {
			stopSelfResult(startId);
			return START_STICKY;
		}

		Long uuid = intent.getExtras().getLong("uuid");

		// A download with the same uuid already in the map makes this start a duplicate, so only
		// this start id is stopped.
		for (Long id : activeDownloads.keySet()) {
			DownloadEntry de = activeDownloads.get(id);
			Dwn dwn = de.download;
			if (dwn != null && dwn.getUuid().equals(uuid)) {
				stopSelfResult(startId);
				return START_STICKY;
			}
		}

		long downloadId = intent.getExtras().getLong("");
		Dwn dwn = AppService.getInstance().getDownload(downloadId);
		// Unlike the cases above, this path returns without stopSelfResult.
		if ((dwn == null) || (dwn.getStatus() == Dwn.DownloadStatus.CANCELLED)) {
			logger.error("Invalid download id or already cancelled before starting download service. ignored.");
			return START_STICKY;
		}

		// The task is created before the database id is checked against the map, so a duplicate id
		// gets a task that is never submitted.
		ServiceTask task = createDownloadTask(intent, startId);

		if (activeDownloads.get(downloadId) != null) {
			return START_STICKY;
		}

		// The task asks for its ticket only for a download that is being initialised.
		dwn.setStatus(Dwn.DownloadStatus.INITTING);
		AppService.getInstance().setDownloadStatus(downloadId, dwn.getStatus());
		// Submitting to the one-thread executor queues the task behind any running download.
		Future<?> future = executor.submit(task);
		DownloadEntry de = new DownloadEntry(future, dwn);
		de.setRunnable(task);
		activeDownloads.put(downloadId, de);

		broadcastStateChange(InstallStateEvent.InstallEventType.STARTED, -1, de.download.getUuid(),
				de.download.getId(), intent.getStringExtra("type"), de.download.getVersionCode(), null, null, null);

		DownloadManager.getInstance().addDownload(dwn);

		// Asks the system to deliver this intent again if the process is killed while the download
		// is pending.
		return START_REDELIVER_INTENT;
	}

}
