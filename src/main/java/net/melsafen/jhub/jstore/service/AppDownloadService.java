/*
 * Runs app downloads as a started Android service: each start intent becomes one runner that holds
 * a wake lock, downloads synchronously on its own task and then asks the service to stop for its
 * start id. createDownloadTask picks one of three tasks: a single apk that may arrive as a binary
 * patch against the installed version, an apk plus its split apks, or an obb expansion file. Each
 * task is its own DownloadListener, turning transfer events into throttled progress notifications
 * and state broadcasts, and turning failures into exceptions that its download() method catches
 * and then maps to a message, retries up to five times, or records as FAILED. Downloaded files are
 * written to temp names and moved to final names before ApkInstallUtil installs them or, for obb,
 * before a pending record is saved.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.download.http.DownloadEvent;
import app.download.http.DownloadException;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.http.ResumableFileOutputStream;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.catalog.DwnCatalog;
import net.melsafen.jhub.exception.CancelledException;
import net.melsafen.jhub.exception.ChainedException;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.exception.JHubException;
import net.melsafen.jhub.exception.MessageException;
import net.melsafen.jhub.exception.StateException;
import net.melsafen.jhub.exception.ThreadCancelledException;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.install.InstallCallback;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.model.ObbData;
import net.melsafen.jhub.jstore.model.SplitData;
import net.melsafen.jhub.jstore.service.InstallStateEvent.InstallEventType;
import net.melsafen.jhub.resource.ResourceLoader;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DiffPatchTool;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;

/*
 * Service holds download progress status
 * and is responsible for generating install intent after download
 */
public class AppDownloadService extends BaseDownloadService {
	/**
	 * Logger shared by the runners and all three task classes of this service.
	 */
	LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("AppDownloadService");

	/**
	 * Moves the obb file parked at the market location (where installObb puts it when the apk is
	 * not yet installed) to the package's obb location. Returns the renameTo result, or false
	 * without touching anything when the target already exists.
	 */
	public static boolean moveFileIfAbsent(String pckg, String obb) {

		File newFile = FileStorage.getObbFile(pckg, obb);
		if (!newFile.exists())
			return FileStorage.getMarketObbFile(obb).renameTo(newFile);

		return false;
	}

	/**
	 * Runner for the plain apk case, chosen when the intent has neither non-null obb data nor a
	 * true split flag; it wraps an IncrementalDownloadTask built from the intent extras.
	 */
	class ApkDownloadRunner extends ServiceTask {
		public IncrementalDownloadTask task;
		/**
		 * Start id of the onStartCommand call that created this runner, passed to stopSelfResult
		 * when the download ends.
		 */
		private int startId;

		public ApkDownloadRunner(Intent intent, int startId) {
			this.startId = startId;
			Bundle bundle = intent.getExtras();
			// Extra keys must match what the starting code puts in the intent; by Bundle rules a
			// missing long reads as 0 and a missing string as null.
			task = new IncrementalDownloadTask(bundle.getLong("dwnId"), //
					bundle.getLong("uuid"), //
					bundle.getString("title"), //
					bundle.getLong("versionCode"), //
					bundle.getString("type"), //
					bundle.getString("packageName"));
		}

		@Override
		public void cancel() {
			if (task != null)
				task.cancel();
		}

		@Override
		public void run() {
			PowerManager.WakeLock wakeLock = null;
			try {
				// The wake lock is keyed by the task's notification id and held for the whole
				// synchronous download, including patching and retries.
				wakeLock = acquireWakeLock(task.getNotificationId());
				task.download();
			} finally {
				if (wakeLock != null) {
					// Released in finally so a runtime exception from download() does not leave
					// the device held awake.
					wakeLock.release();
				}
			}
			// stopSelfResult stops the service only if startId is the most recent start, so an
			// older runner finishing does not stop a service that has newer downloads pending.
			stopSelfResult(startId);
		}
	}

	/**
	 * Runner for obb files, chosen whenever the intent carries a non-null obbData extra; that
	 * string is the obb file name used for every storage path of the task.
	 */
	class ObbDownloadRunner extends ServiceTask {
		public ObbDownloadTask task;
		private int startId;

		public ObbDownloadRunner(Intent intent, int startId) {
			this.startId = startId;
			Bundle bundle = intent.getExtras();
			task = new ObbDownloadTask(bundle.getLong("dwnId"), //
					bundle.getLong("uuid"), //
					bundle.getString("title"), //
					bundle.getLong("versionCode"), //
					bundle.getString("type"), //
					bundle.getString("packageName"), //
					bundle.getString("obbData"));
		}

		@Override
		public void cancel() {
			if (task != null)
				task.cancel();
		}

		@Override
		public void run() {
			PowerManager.WakeLock wakeLock = null;
			try {
				wakeLock = acquireWakeLock(task.getNotificationId());
				log.debug("Got wake lock for " + task.getNotificationId());
				task.download();
			} finally {
				if (wakeLock != null) {
					wakeLock.release();
					log.debug("released wake lock ");
				}
			}
			stopSelfResult(startId);
		}
	}

	/**
	 * Runner for apks with split parts; the split flag is passed through so ApkDownloadTask loads
	 * the split list for this download.
	 */
	class SplitDownloadRunner extends ServiceTask {
		public ApkDownloadTask task;
		private int startId;

		public SplitDownloadRunner(Intent intent, int startId) {
			this.startId = startId;
			Bundle bundle = intent.getExtras();
			task = new ApkDownloadTask(bundle.getLong("dwnId"), //
					bundle.getLong("uuid"), //
					bundle.getBoolean("split"), //
					bundle.getString("title"), //
					bundle.getLong("versionCode"), //
					bundle.getString("type"), //
					bundle.getString("packageName"));
		}

		@Override
		public void cancel() {
			if (task != null)
				task.cancel();
		}

		@Override
		public void run() {
			PowerManager.WakeLock wakeLock = null;
			try {
				wakeLock = acquireWakeLock(task.getNotificationId());
				task.download();
			} finally {
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
			stopSelfResult(startId);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public ServiceTask createDownloadTask(Intent intent, int startId) {
		if (intent.hasExtra("obbData") && intent.getExtras().get("obbData") != null) {
			return new ObbDownloadRunner(intent, startId);
		} else if (intent.hasExtra("split") && intent.getExtras().getBoolean("split")) {
			return new SplitDownloadRunner(intent, startId);
		} else {
			return new ApkDownloadRunner(intent, startId);
		}
	}

// ---------------------- Download Tasks -------------------- //

	/*
	 * Downloads a single apk, applying an incremental patch when the server sends one
	 */
	private class IncrementalDownloadTask implements DownloadListener {
		/**
		 * Each task takes a fresh id from nextId(); it identifies both its notification and its
		 * wake lock, so concurrent downloads do not overwrite each other's notification.
		 */
		Integer notificationId = nextId();
		/**
		 * Loader of the transfer in progress; cancel() needs it, and it stays null until
		 * performApkDownload creates it.
		 */
		private ResourceLoader downloader;
		private Notification notification;
		private Long dwnId;
		private long uuid;
		/**
		 * Temp file the server response is written to, holding either a patch or a full apk;
		 * applyPatch keeps the final apk path in a local of the same name, so this. marks the temp
		 * file.
		 */
		private File apkFile;
		/**
		 * Last percent reported to the notification and broadcasts, used by onEvent to throttle
		 * updates.
		 */
		private int progress;
		private long lastUpdateTime = 0;
		private String title;
		private Long versionCode;
		private String userAgent;
		private final boolean incrementalEnabled;
		private String type;
		private String packageName;
		/**
		 * Count of consecutive failed attempts; each PROGRESS event resets it, so the limit of
		 * five applies to failures with no data received between them.
		 */
		private int retryCount = 0;
		/**
		 * Removes this task's progress notification once the installer reports completion.
		 */
		private InstallCallback installCallback = new InstallCallback() {

			@Override
			public void onComplete() {
				cancelNotification(getNotificationId());
			}

		};

		private IncrementalDownloadTask(Long dwnId, long uuid, String title, Long versionCode, String type, String packageName) {
			this.dwnId = dwnId;
			this.uuid = uuid;
			progress = 0;
			this.title = title;
			this.versionCode = versionCode;
			this.type = type;
			this.packageName = packageName;
			// Incremental updates are on when the stored preference is exactly "0".
			this.incrementalEnabled = PreferenceStore.getStringPref(AppDownloadService.this.getApplicationContext(), "PREFS_INCREMENTAL_UPDATE")
					.equals("0");
		}

		/**
		 * Builds the intent that opens the download list for this download's Dwn record;
		 * FLAG_ACTIVITY_NEW_TASK is needed because it is launched from outside an activity.
		 */
		private Intent createDownloadListIntent() {
			Intent intent = new Intent(AppDownloadService.this, DownloadListActivity.class);
			intent.putExtra("PARAM_DWN", new DwnCatalog().findById(dwnId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		private int getNotificationId() {
			return notificationId;
		}

		/**
		 * Chooses by the content-type header: application/octet-stream means the body is a patch
		 * to apply against the installed apk, anything else is treated as a full apk that only
		 * needs moving to its final name before install.
		 */
		private void applyPatch(PackageInfo oldPkg, Map<String, String> headers) throws JHubException {
			String contentType = headers.get("content-type");
			String apkCrc = headers.get("apk-crc");
			// The expected checksum comes from the apk-crc header; when the header is missing or
			// empty it stays 0, e.g. a header of 123456 gives crc 123456.
			Long crc = 0l;
			if (apkCrc != null && apkCrc.length() > 0)
				crc = Long.parseLong(apkCrc);

			File apkFile;
			try {
				// Final apk path for this package and version, the place both branches leave the
				// installable file.
				apkFile = FileStorage.getApkFile(packageName, String.valueOf(versionCode));
			} catch (Exception e) {
				throw new ChainedException("Unable to rename apk to prefered name+version ", e);
			}

			if (contentType.equals("application/octet-stream")) {
				updateNotificationTitle(notification, getNotificationId(), getString(R.string.install_patch));
				try {
					PackageInfo currentPkg = AppDownloadService.this.getPackageManager()
							.getPackageInfo(packageName, PackageManager.GET_META_DATA);
					// oldPkg was read before the download started; if the installed version now
					// differs, the patch base is no longer the same file, so patching is refused
					// with the package deleted or changed message.
					if (currentPkg == null || oldPkg.versionCode != currentPkg.versionCode)
						throw new MessageException("package deleted or changed");

					long fileSize = currentPkg == null ? 0 : new File(currentPkg.applicationInfo.sourceDir).length();
					// Space estimate is 1.2 times the installed apk plus the downloaded patch,
					// e.g. a 40 MB installed apk and a 5 MB patch need 54 MB free on the apk
					// file's storage.
					long neededSpace = (long) ((fileSize + this.apkFile.length()) * 1.2);

					long freeSpace = FileStorage.getFreeSpace(apkFile);
					log.warn("space for patching: required is " + neededSpace / 1024 / 1024 + "MB, available is  " + freeSpace / 1024
							/ 1024 + "MB for " + apkFile);
					if (freeSpace < neededSpace)
						throw new JHubException(new IOException("io exception, probably low space!"));

					// Arguments are the installed apk as base, the final apk as output and the
					// downloaded patch file.
					DiffPatchTool.patch(currentPkg.applicationInfo.sourceDir, apkFile.getAbsolutePath(), this.apkFile.getAbsolutePath());

					// don't let bad patch to reach installer
					// exception will notify user of a crash
					if (!apkFile.exists() || apkFile.length() < 1024) {
						apkFile.delete();
						throw new StateException();
					}
					// Checksum of the rebuilt apk must equal the header value; on mismatch the
					// rebuilt file is deleted and DataException maps to the crc patch error
					// message in download().
					Long patchCrc = JHubApp.computeFileCrc32(apkFile.getAbsolutePath());
					if (patchCrc == null || patchCrc.longValue() != crc.longValue()) {
						apkFile.delete();
						throw new DataException();
					}

					// delete the downloaded patch file
					this.apkFile.delete();
					ApkInstallUtil.installPackage(AppDownloadService.this, title, packageName, versionCode,
							Collections.singletonList(apkFile), installCallback);
				} catch (PackageManager.NameNotFoundException e) {
					throw new MessageException("package deleted");
				}

			} else {// full apk

				updateNotificationTitle(notification, getNotificationId(), getString(R.string.install_prepare));
				// The failure is wrapped with an IOException cause so download() shows the io
				// error message for it.
				if (!ViewUtils.moveFile(this.apkFile, apkFile)) {
					log.error("failed renaming " + this.apkFile + " to " + apkFile);
					throw new JHubException("failed renaming " + this.apkFile + " to " + apkFile,
							new IOException("failed rename, disk might be full."));
				}

				ApkInstallUtil.installPackage(AppDownloadService.this, title, packageName, versionCode, Collections.singletonList(apkFile),
						installCallback);
			}
		}

		/**
		 * Three outcomes: if the same version is installed, nothing is fetched; if the final apk
		 * already exists with content, it is installed directly; otherwise a ticket is obtained,
		 * the file downloaded or resumed, then patched or moved and installed. Every path that
		 * does not throw or return early ends by marking the download DONE.
		 */
		private void performApkDownload() throws JHubException {
			boolean versionEqual = AppService.getInstance().isVersionEqual(packageName, versionCode);
			File apkFile = FileStorage.getApkFile(packageName, String.valueOf(versionCode));

			// -1 is passed as the progress value of the FETCHED and DONE broadcasts.
			Integer stateFlag = -1;
			if (versionEqual) {
				log.debug("already installed skipping download.");
			} else {
				// A non-empty final apk left by an earlier run is installed without downloading
				// again.
				if (apkFile.exists() && apkFile.length() > 0) {
					log.debug("apk already exists launching install.");
					updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
					ApkInstallUtil.installPackage(AppDownloadService.this, title, packageName, versionCode, Collections.singletonList(apkFile),
							installCallback);
				} else {
					updateNotificationText(notification, getNotificationId(), title, null);
					updateProgressNotification(notification, getNotificationId(), progress, -1, -1, -1);
					updateNotificationTitle(notification, getNotificationId(), getString(R.string.download_prepare));

					PackageInfo currentPkg = null;
					// The installed package is looked up only when incremental updates are on; it
					// stays null when they are off or the package is not installed.
					if (incrementalEnabled) {
						try {
							currentPkg = AppDownloadService.this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
						} catch (PackageManager.NameNotFoundException e) {
							// ignored
						}
					}

					this.apkFile = FileStorage.getTempApkFile(packageName, String.valueOf(versionCode));

					// A missing or cancelled record stops the task with CancelledException, which
					// download() handles by just removing the notification.
					Dwn dwn = AppService.getInstance().getDownload(dwnId);

					if (dwn == null || dwn.getStatus() == DownloadStatus.CANCELLED)
						throw new CancelledException("already cancelled");

					// A ticket stored on the record is reused; otherwise a new one is requested,
					// telling the server whether the temp file is empty, i.e. whether this is a
					// fresh start rather than a resume.
					String loadSignature = dwn.getDownloadTicket() == null ? //
							requestUpdateTicket(dwnId, "app", "apk", uuid, versionCode, packageName, this.apkFile.length() == 0, userAgent)
							: dwn.getDownloadTicket();
					// Without a ticket the task returns here, leaving the record neither DONE nor
					// FAILED and broadcasting nothing.
					if (loadSignature == null)
						return;

					Request request = new Request(ServerUrls.contentUrl(loadSignature, userAgent), Request.HttpMethod.GET);
					try {
						this.apkFile = FileStorage.getTempApkFile(packageName, String.valueOf(versionCode));
						// Resume starts at the temp length rounded down to a multiple of 10240
						// bytes, e.g. 25000 bytes on disk gives a resume offset of 20480.
						if (this.apkFile.length() > 0) {// resume download
							request.setOutput(new ResumableFileOutputStream(this.apkFile));
							request.setFile(this.apkFile);
							request.resumeOffset = (this.apkFile.length() / 10240L) * 10240L;
						} else {
							request.setOutput(new FileOutputStream(this.apkFile));
							request.setFile(this.apkFile);
						}
					} catch (IOException e1) {
						throw new JHubException("Unable to make apk file", e1);
					}

					// Stored in the field before the blocking run so cancel() from another thread
					// can reach it.
					downloader = new ResourceLoader(request, this);

					updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
					// Blocks until the transfer ends; onEvent runs during it and reports failure,
					// mismatch or cancel by throwing.
					downloader.runSynchronously();
					// Response headers are only read after the transfer completes, because
					// applyPatch needs content-type and apk-crc from them.
					applyPatch(currentPkg, request.headers);
					broadcastStateChange(InstallEventType.FETCHED, stateFlag, uuid, dwnId, this.type, versionCode, null, null, null);
				}
			}
			updateStatus(dwnId, DownloadStatus.DONE);
			broadcastStateChange(InstallEventType.DONE, stateFlag, uuid, dwnId, this.type, versionCode, null, null, null);
		}

		private void removeNotification() {
			cancelNotification(getNotificationId());
		}

		public void cancel() {
			if (downloader != null)
				downloader.cancel();
		}

// --------- Listener Methods ---------- //

		@Override
		public void onEvent(Request request, DownloadEvent event) {
			// Once this download is gone from activeDownloads, any event except CANCEL stops the
			// transfer with CancelledException instead of updating a notification that has been
			// removed.
			if (!activeDownloads.containsKey(dwnId) && !event.equals(DownloadEvent.CANCEL)) {
				log.warn("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::"
						+ Thread.currentThread().isInterrupted());
				throw new CancelledException("Cancelled by user by http download listener");
			}

			if (event.equals(DownloadEvent.START)) {
				updateNotificationDetails(notification, getNotificationId(), title, null, progress, -1);
				broadcastStateChange(InstallEventType.STARTED, progress, uuid, dwnId, type, versionCode, null, null, null);
			} else if (event.equals(DownloadEvent.PROGRESS)) {
				// Receiving data counts as success, so the consecutive failure count starts over.
				retryCount = 0;
				if (progress != event.percent) {

					// An update is shown only when the percent moved by at least defaultPriority
					// and more than defaultTimeout ms passed since the last one; reaching 100
					// bypasses both limits, so a jump from 40 to 100 is always shown.
					if ((Math.abs(event.percent - progress) >= defaultPriority && Math.abs(System.currentTimeMillis() - lastUpdateTime) > defaultTimeout)
							|| event.percent == 100) {
						updateProgressNotification(notification, getNotificationId(), event.percent, event.speed, event.bytesDone, event.totalBytes);
						broadcastStateChange(InstallEventType.UPDATED, event.percent, uuid, dwnId, type, versionCode, event.speed, event.bytesDone,
								event.totalBytes);
						progress = event.percent;
						lastUpdateTime = System.currentTimeMillis();
					}
				}
			} else if (event.equals(DownloadEvent.COMPLETE)) {
				// Total is passed as -1 on completion and the bar is forced to 100.
				updateProgressNotification(notification, getNotificationId(), 100, event.speed, event.bytesDone, -1);
			} else if (event.equals(DownloadEvent.FAIL)) {
				// errorText stays empty when decoding fails, including when the request has no
				// error text.
				String errorText = "";
				try {
					errorText = URLDecoder.decode(request.errorText, "utf-8");
				} catch (Exception e) {
					// ignored
				}
				// The status code carried here drives the 204 handling, the retry decision and
				// setDownloadError in download().
				throw new DownloadException(request.exception, request.statusCode, errorText);
			} else if (event.equals(DownloadEvent.MISMATCH)) {
				// MISMATCH is signalled as ThreadCancelledException, which download() treats as a
				// crc check failure.
				throw new ThreadCancelledException();
			} else if (event.equals(DownloadEvent.CANCEL)) {
				throw new CancelledException("Cancelled by user by http download listener");
			}
		}

		/**
		 * Entry point used by the runner; every exception from the download is handled here, so
		 * nothing but runtime errors escapes to the runner. A retry calls this method again
		 * recursively, reusing the notification and the retry count.
		 */
		public void download() {
			try {
				// Built once per task so retries keep updating the same notification.
				if (notification == null)
					notification = buildProgressNotification(title, createDownloadListIntent(), getNotificationId(), true);

				// The account ticket is read again on every attempt and used both for ticket
				// requests and content URLs.
				userAgent = AccountUtil.getTicket();
				performApkDownload();
				return;
			} catch (CancelledException cancelled) {
				cancelNotification(getNotificationId());
				return;
			} catch (ThreadCancelledException crcError) {
				// Deleting the temp file makes the next attempt start from zero, since resuming
				// only happens when the temp file has content.
				boolean success = this.apkFile.delete();
				log.error("crc check failure, deleting " + this.apkFile.getName() + " = " + success, crcError);

				String message = getResources().getString(R.string.file) + " " + ViewUtils.shortenName(title) + " "
						+ getResources().getString(R.string.failed_crc_check);
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				updateStatus(dwnId, DownloadStatus.FAILED);
			} catch (DownloadException downloadError) {
				log.error("Download failed with error: " + downloadError.code, downloadError);

				// A non-null server-side message is shown as is and the attempt is not retried.
				String errorMessage = getErrorMessage(downloadError, userAgent);
				String message;
				if (errorMessage != null) {
					message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - " + errorMessage;
				} else {
					// A 204 response clears the stored ticket before the retry decision, so a
					// retry goes through the ticket lookup in performApkDownload again.
					if (downloadError.code == 204)
						clearDownloadTicket(dwnId);

					// A local I/O error is not retried; it is reported as an io error straight
					// away.
					if (isLocalIoError(downloadError.getCause())) {
						message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
								+ getString(R.string.io_error);
					} else if (++retryCount <= 5) {
						// wait before retrying, checking for cancellation
						int delay = getRetryDelay((int) retryCount);

						// Waits delay/500 passes of 500 ms each, integer division, e.g. a delay of
						// 2000 ms gives 4 passes with a RETRYING broadcast before each; a delay
						// under 500 ms retries without waiting.
						showRetryNotification(notification, getNotificationId(), R.drawable.ic_download_retrying, (Integer) progress);
						int pass = 500;
						try {
							// Each pass checks whether the download still exists; when it does
							// not, InterruptedException is thrown so a removed download and a real
							// thread interrupt leave through the same path.
							for (int i = 0; i < delay / pass; i++) {
								broadcastStateChange(InstallEventType.RETRYING, progress, uuid, dwnId, type, versionCode, 0L, null, null);
								Thread.sleep(pass);

								// check cancelled flag
								if (BaseDownloadService.findDownloadByObb(uuid, versionCode, null) == null) {// cancelled
									log.error("retry failed to abort. forcing interrupt");
									throw new InterruptedException();
								}
							}

						} catch (InterruptedException e) {
							log.error("cancelled during retry sleep!");
							removeNotification();
							return;
						}
						showRetryNotification(notification, getNotificationId(), R.drawable.ic_downloading, null);
						log.warn("retrying download...");
						// The retry re-runs the whole flow, including the record and ticket
						// checks, and resumes from whatever the temp file holds.
						download();
						return;
					} else {
						message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
								+ getString(R.string.failed_connect);
					}
				}
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				// The failure status and error code are written only when isCancelled() reports
				// false.
				if (!isCancelled()) {
					updateStatus(dwnId, DownloadStatus.FAILED);
					AppService.getInstance().setDownloadError(dwnId, downloadError.code);
				}
			} catch (JHubException importError) {
				log.error("Import failed with error: ", importError);

				// Checks run from the most specific exception type to the generic cause check; the
				// first three also delete the temp file because it holds a patch that cannot be
				// used as is.
				String message = null;
				if (importError instanceof MessageException) {

					this.apkFile.delete();
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title) + "-"
							+ getResources().getString(R.string.error_package_deleted_changed);
				} else if (importError instanceof StateException) {

					this.apkFile.delete();
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title) + "-"
							+ getResources().getString(R.string.error_patch);

				} else if (importError instanceof DataException) {

					this.apkFile.delete();
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title) + "-"
							+ getResources().getString(R.string.error_crc_patch);

				} else if (importError.getCause() instanceof IOException) {
					// Covers failures wrapped with an IOException cause, such as the temp file
					// that could not be opened or the move that failed.
					message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + "-"
							+ getString(R.string.io_error);
				} else {
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title);
				}
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				updateStatus(dwnId, DownloadStatus.FAILED);
			}
			// Reached after the crc, download error and import error paths; success, cancellation
			// and retry return before it.
			broadcastStateChange(InstallEventType.FAILED, -1, uuid, dwnId, this.type, versionCode, null, null, null);
		}
	}

	/*
	 * Downloads an apk together with its split apks
	 */
	private class ApkDownloadTask implements DownloadListener {
		/**
		 * Same per-task notification and wake lock id scheme as the single apk task.
		 */
		Integer notificationId = nextId();
		private ResourceLoader downloader;
		private Notification notification;
		private Long dwnId;
		private long uuid;
		private File apkFile;
		/**
		 * Split temp files downloaded in this attempt, one entry per completed split in list
		 * order; verifyTempFiles and deleteFiles walk it.
		 */
		private List<SplitFile> splitFiles;
		private int progress;
		private long lastUpdateTime = 0;
		private String title;
		private Long versionCode;
		private String userAgent;
		private String type;
		private String packageName;
		/**
		 * Split parts of this download, loaded in the constructor only when the split flag is
		 * true.
		 */
		private List<SplitData> splits;
		private int retryCount = 0;
		private InstallCallback installCallback = new InstallCallback() {

			@Override
			public void onComplete() {
				cancelNotification(getNotificationId());
			}

		};

		private ApkDownloadTask(Long dwnId, long uuid, Boolean split, String title, Long versionCode, String type, String packageName) {
			this.dwnId = dwnId;
			this.uuid = uuid;
			progress = 0;
			this.title = title;
			this.versionCode = versionCode;
			this.type = type;
			this.packageName = packageName;
			if (split != null && split == true)
				this.splits = AppService.getInstance().getSplits(dwnId);
		}

		/**
		 * Moves the temp apk and each completed split to their final names and reports whether all
		 * moves succeeded; because of result && ..., once one move fails the remaining splits are
		 * not moved.
		 */
		private boolean verifyTempFiles() {
			File newFile = FileStorage.getApkFile(packageName, String.valueOf(versionCode));
			boolean result = ViewUtils.moveFile(this.apkFile, newFile);
			for (SplitFile splitFile : splitFiles) {
				File splitNewFile = FileStorage.getSplitFile(packageName, String.valueOf(versionCode), splitFile.splitData.getSplitId());
				result = result && ViewUtils.moveFile(splitFile.getFile(), splitNewFile);
			}
			return result;
		}

		/**
		 * Deletes the temp apk and every split recorded in splitFiles.
		 */
		private void deleteFiles() {
			this.apkFile.delete();
			for (SplitFile splitFile : splitFiles) {
				splitFile.getFile().delete();
			}
		}

		private Intent createDownloadListIntent() {
			Intent intent = new Intent(AppDownloadService.this, DownloadListActivity.class);
			intent.putExtra("PARAM_DWN", new DwnCatalog().findById(dwnId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		private int getNotificationId() {
			return notificationId;
		}

		/**
		 * Same flow as the single apk task without patching: skip when the version is installed,
		 * install directly when every final file exists, otherwise download the base apk and then
		 * each split in order before moving and installing them together.
		 */
		private void downloadApkAndSplits() throws JHubException {
			String loadSignature;
			boolean versionEqual = AppService.getInstance().isVersionEqual(packageName, versionCode);

			Integer stateFlag = -1;
			if (versionEqual) {
				log.debug("already installed skipping download.");
			} else {
				// All final files present means an earlier run finished downloading, so the
				// install starts without any transfer.
				if (hasAllFiles()) {
					log.debug("apk already exists launching install.");
					updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
					ApkInstallUtil.installPackage(AppDownloadService.this, title, packageName, versionCode, getDownloadedFiles(), installCallback);
				} else {
					updateNotificationText(notification, getNotificationId(), title, null);
					updateProgressNotification(notification, getNotificationId(), progress, -1, -1, -1);
					updateNotificationTitle(notification, getNotificationId(), getString(R.string.download_prepare));

					this.apkFile = FileStorage.getTempApkFile(packageName, String.valueOf(versionCode));

					Dwn dwn = AppService.getInstance().getDownload(dwnId);

					if (dwn == null || dwn.getStatus() == DownloadStatus.CANCELLED)
						throw new CancelledException("already cancelled");

					// A stored ticket is reused for the base apk; otherwise a new one is
					// requested, with the fresh-start flag set when the temp apk is empty.
					loadSignature = dwn.getDownloadTicket() == null ? //
							requestDownloadTicket(dwnId, "app", "apk", uuid, versionCode, packageName, this.apkFile.length() == 0, false, userAgent)
							: dwn.getDownloadTicket();
					if (loadSignature == null)
						return;

					Request request = new Request(ServerUrls.contentUrl(loadSignature, userAgent), Request.HttpMethod.GET);
					try {
						this.apkFile = FileStorage.getTempApkFile(packageName, String.valueOf(versionCode));
						if (this.apkFile.length() > 0) {// resume download
							request.setOutput(new ResumableFileOutputStream(this.apkFile));
							request.setFile(this.apkFile);
							request.resumeOffset = (this.apkFile.length() / 10240L) * 10240L;
						} else {
							request.setOutput(new FileOutputStream(this.apkFile));
							request.setFile(this.apkFile);
						}
					} catch (IOException e1) {
						throw new JHubException("Unable to make apk file", e1);
					}

					downloader = new ResourceLoader(request, this);

					updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
					downloader.runSynchronously();

					// Rebuilt on every attempt so it lists only the splits completed in this
					// attempt.
					splitFiles = new ArrayList<SplitFile>();
					for (SplitData split : splits) {
						File splitFile = FileStorage.getTempSplitFile(packageName, String.valueOf(versionCode), split.getSplitId());
						// Each split needs its own ticket, requested by split id with the flag
						// telling whether its temp file is empty.
						loadSignature = requestTicket(split.getSplitId(), //
								splitFile.length() == 0, userAgent);

						// Without a ticket the task stops here; earlier splits stay in their temp
						// files and can be resumed on a later run.
						if (loadSignature == null)
							return;

						request = new Request(ServerUrls.contentUrl(loadSignature, userAgent), Request.HttpMethod.GET);
						try {
							if (splitFile.length() > 0) {// resume download
								request.setOutput(new ResumableFileOutputStream(splitFile));
								request.setFile(splitFile);
								request.resumeOffset = (splitFile.length() / 10240L) * 10240L;
							} else {
								request.setOutput(new FileOutputStream(splitFile));
								request.setFile(splitFile);
							}
						} catch (IOException e1) {
							throw new JHubException("Unable to make apk file", e1);
						}

						// The field is replaced so cancel() always reaches the split currently
						// being fetched.
						downloader = new ResourceLoader(request, this);

						updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
						downloader.runSynchronously();
						// A split is recorded only after its transfer returned without throwing.
						splitFiles.add(new SplitFile(split, splitFile));
					}
					installApk();
					broadcastStateChange(InstallEventType.FETCHED, stateFlag, uuid, dwnId, this.type, versionCode, null, null, null);
				}
			}
			updateStatus(dwnId, DownloadStatus.DONE);
			broadcastStateChange(InstallEventType.DONE, stateFlag, uuid, dwnId, this.type, versionCode, null, null, null);
		}

		/**
		 * Moves all temp files to final names first; if any move fails, the JHubException with an
		 * IOException cause shows the io error message and nothing is installed.
		 */
		private void installApk() throws JHubException {
			updateNotificationTitle(notification, getNotificationId(), getString(R.string.install_prepare));
			if (!verifyTempFiles()) {
				log.error("failed renaming temp");
				throw new JHubException("failed renaming temp", new IOException("failed rename, disk might be full."));
			}

			ApkInstallUtil.installPackage(AppDownloadService.this, title, packageName, versionCode, getDownloadedFiles(), installCallback);
		}

		private void removeNotification() {
			cancelNotification(getNotificationId());
		}

		public void cancel() {
			if (downloader != null)
				downloader.cancel();
		}

		// --------- Listener Methods ---------- //

		@Override
		public void onEvent(Request request, DownloadEvent event) {
			// Same guard as the single apk task: events for a download no longer in
			// activeDownloads stop the transfer unless the event is CANCEL.
			if (!activeDownloads.containsKey(dwnId) && !event.equals(DownloadEvent.CANCEL)) {
				log.warn("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::"
						+ Thread.currentThread().isInterrupted());
				throw new CancelledException("Cancelled by user by http download listener");
			}
			if (event.equals(DownloadEvent.START)) {
				updateNotificationDetails(notification, getNotificationId(), title, null, progress, -1);
				broadcastStateChange(InstallEventType.STARTED, progress, uuid, dwnId, type, versionCode, null, null, null);
			} else if (event.equals(DownloadEvent.PROGRESS)) {
				retryCount = 0;
				if (progress != event.percent) {
					// Same throttle as the single apk task, on the percent of the file currently
					// being downloaded.
					if ((((Math.abs(event.percent - progress) >= defaultPriority) && (Math.abs(System.currentTimeMillis() - lastUpdateTime) > defaultTimeout))) //
							|| event.percent == 100) {
						updateProgressNotification(notification, getNotificationId(), event.percent, event.speed, event.bytesDone, event.totalBytes);
						broadcastStateChange(InstallEventType.UPDATED, event.percent, uuid, dwnId, type, versionCode, event.speed, event.bytesDone,
								event.totalBytes);
						progress = event.percent;
						lastUpdateTime = System.currentTimeMillis();
					}
				}
			} else if (event.equals(DownloadEvent.COMPLETE)) {
				updateProgressNotification(notification, getNotificationId(), 100, event.speed, event.bytesDone, -1);
			} else if (event.equals(DownloadEvent.FAIL)) {
				String errorText = "";
				try {
					errorText = URLDecoder.decode(request.errorText, "utf-8");
				} catch (Exception ignored) {
				}
				throw new DownloadException(request.exception, request.statusCode, errorText);
			} else if (event.equals(DownloadEvent.MISMATCH)) {
				throw new ThreadCancelledException();
			} else if (event.equals(DownloadEvent.CANCEL)) {
				throw new CancelledException("Cancelled by user by http download listener");
			}
		}

		/**
		 * Same error handling as the single apk task, with up to five retries; on patch-type
		 * import errors every temp file of the attempt is removed with deleteFiles.
		 */
		public void download() {

			try {
				if (notification == null)
					notification = buildProgressNotification(title, createDownloadListIntent(), getNotificationId(), true);

				userAgent = AccountUtil.getTicket();
				downloadApkAndSplits();
				return;

			} catch (CancelledException cancelled) {
				cancelNotification(getNotificationId());
				return;
			} catch (DownloadException downloadError) {
				log.error("Download failed with error: " + downloadError.code, downloadError);

				String errorMessage = getErrorMessage(downloadError, userAgent);
				String message;
				if (errorMessage != null) {
					message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - " + errorMessage;
				} else {
					if (downloadError.code == 204)
						clearDownloadTicket(dwnId);

					if (isLocalIoError(downloadError.getCause())) {
						message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
								+ getString(R.string.io_error);
					} else if (++retryCount <= 5) {
						// wait before retrying, checking for cancellation
						int delay = getRetryDelay((int) retryCount);

						showRetryNotification(notification, getNotificationId(), R.drawable.ic_download_retrying, (Integer) progress);
						int pass = 500;
						try {
							for (int i = 0; i < delay / pass; i++) {
								broadcastStateChange(InstallEventType.RETRYING, progress, uuid, dwnId, type, versionCode, 0l, null, null);
								Thread.sleep(pass);

								// check cancelled flag
								if (BaseDownloadService.findDownloadByObb(uuid, versionCode, null) == null) {// cancelled
									log.error("retry failed to abort. forcing interrupt");
									throw new InterruptedException();
								}
							}

						} catch (InterruptedException e) {
							log.error("cancelled during retry sleep!");
							removeNotification();
							return;
						}
						showRetryNotification(notification, getNotificationId(), R.drawable.ic_downloading, null);
						log.warn("retrying download...");
						download();
						return;
					} else {
						message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
								+ getString(R.string.failed_connect);
					}
				}
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				if (!isCancelled()) {
					updateStatus(dwnId, DownloadStatus.FAILED);
					AppService.getInstance().setDownloadError(dwnId, downloadError.code);
				}
			} catch (JHubException importError) {
				log.error("Import failed with error: ", importError);

				String message = null;
				if (importError instanceof MessageException) {
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title) + "-"
							+ getResources().getString(R.string.error_package_deleted_changed);
					deleteFiles();
				} else if (importError instanceof StateException) {
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title) + "-"
							+ getResources().getString(R.string.error_patch);
					deleteFiles();
				} else if (importError instanceof DataException) {
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title) + "-"
							+ getResources().getString(R.string.error_crc_patch);
					deleteFiles();
				} else if (importError.getCause() instanceof IOException) {
					message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + "-"
							+ getString(R.string.io_error);
				} else {
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title);
				}
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				updateStatus(dwnId, DownloadStatus.FAILED);
			}
			broadcastStateChange(InstallEventType.FAILED, -1, uuid, dwnId, this.type, versionCode, null, null, null);
		}

		/**
		 * Final paths with the base apk first and then each split in list order, e.g. two splits
		 * give three files handed to the installer.
		 */
		public List<File> getDownloadedFiles() {
			List<File> files = new ArrayList<File>();
			files.add(FileStorage.getApkFile(packageName, String.valueOf(versionCode)));
			for (SplitData split : splits)
				files.add(FileStorage.getSplitFile(packageName, String.valueOf(versionCode), split.getSplitId()));
			return files;
		}

		/**
		 * True only when the list is non-empty and each file exists; only existence is checked,
		 * not length.
		 */
		public boolean hasAllFiles() {
			boolean success = false;
			for (File file : getDownloadedFiles()) {
				if (!file.exists())
					return false;
				else
					success = true;
			}
			return success;
		}

		/**
		 * Pairs a split's data with its temp file so verifyTempFiles can build the final name from
		 * the split id.
		 */
		class SplitFile {
			private SplitData splitData;
			private File file;

			public SplitFile(SplitData splitData, File file) {
				super();
				this.splitData = splitData;
				this.file = file;
			}

			public File getFile() {
				return file;
			}
		}
	}

	/*
	 * Downloads an obb expansion file
	 */
	private class ObbDownloadTask implements DownloadListener {
		Integer notificationId = nextId();
		private ResourceLoader downloader;
		private Notification notification;
		private Long dwnId;
		private long uuid;
		/**
		 * Temp obb file, null until the download branch of performObbDownload sets it; installObb
		 * treats null as the file already being in place.
		 */
		private File obbTempFile;
		/**
		 * Kept as a double and cast to int for each notification and broadcast.
		 */
		private double progress;
		private long lastUpdateTime = 0;
		private String obbData;
		private String packageName;
		private String title;
		private Long versionCode;
		private String userAgent;
		private String type;
		private int retryCount = 0;

		private ObbDownloadTask(Long dwnId, long uuid, String title, Long versionCode, String type, String packageName, String obbData) {
			this.dwnId = dwnId;
			this.uuid = uuid;
			this.progress = 0;
			this.lastUpdateTime = 0;
			this.title = title;
			this.versionCode = versionCode;
			this.type = type;
			this.packageName = packageName;
			this.obbData = obbData;
		}

		private Intent createDownloadListIntent() {
			Intent intent = new Intent(AppDownloadService.this, DownloadListActivity.class);
			intent.putExtra("PARAM_DWN", new DwnCatalog().findById(dwnId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		private int getNotificationId() {
			return notificationId;
		}

		/**
		 * Places the obb file: with the matching apk version installed it goes straight to the
		 * package's obb location, otherwise to the market location plus a pending ObbData record
		 * for use after the apk install. Every failure, including a failed rename, is rethrown as
		 * ChainedException.
		 */
		private void installObb() throws ChainedException {
			boolean versionEqual = false;
			try {
				versionEqual = AppService.getInstance().isVersionEqual(packageName, versionCode);

				boolean changeDest = false;
				File destFile;
				if (versionEqual) {
					log.debug("apk already installed. installing obb to final destination...");
					destFile = FileStorage.getObbFile(packageName, obbData);
				} else {
					// The market location holds the obb until the apk is installed.
					destFile = FileStorage.getMarketObbFile(obbData);// market
																		// file
					changeDest = true;
					log.debug("installing obb data " + obbData + " to " + destFile.getAbsolutePath());
					// An old file at the destination is deleted only when a new temp file is about
					// to replace it.
					if (obbTempFile != null && destFile.exists())
						destFile.delete();
				}

				// without a downloaded temp file there is nothing to rename
				if ((obbTempFile != null ? obbTempFile.renameTo(destFile) : true)) {// rename
																					// successful?
					log.debug("Renamed.");
					// Only the market destination needs the pending record that ties the obb to
					// its package, version and uuid.
					if (changeDest) {
						log.debug("Creating pending obb in table for after apk install");
						ObbData obbData = new ObbData();
						obbData.setObbData(this.obbData);
						obbData.setPackageName(packageName);
						obbData.setVersionCode(versionCode);
						obbData.setUuid(uuid);
						AppService.getInstance().saveObb(obbData);
					}
					cancelNotification(getNotificationId());
				} else {
					throw new Exception("Unable to rename OBB");
				}
			} catch (Exception e) {
				throw new ChainedException("Unable to rename OBB", e);
			}
		}

		/**
		 * Skips the transfer when the final obb file has content, installs from the market copy
		 * when that has content, and otherwise downloads into a temp file and installs it; all
		 * three paths that finish normally mark the download DONE.
		 */
		private void performObbDownload() throws JHubException {
			File obbFile = FileStorage.getObbFile(packageName, obbData);
			File marketObbFile = FileStorage.getMarketObbFile(obbData);

			if (obbFile.exists() && obbFile.length() > 0) {
				updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
				log.debug("obb final file already exists. skipped download: " + obbFile.getAbsolutePath());
			} else if (marketObbFile.exists() && marketObbFile.length() > 0) {
				log.debug("obb final file inside market already exists. skipped download: " + obbFile.getAbsolutePath());
				updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));

				installObb();
			} else {
				updateNotificationText(notification, getNotificationId(), title, null);
				updateProgressNotification(notification, getNotificationId(), (int) progress, -1, -1, -1);
				String loadSignature;

				Dwn dwn = AppService.getInstance().getDownload(dwnId);

				if (dwn == null || dwn.getStatus() == DownloadStatus.CANCELLED)
					throw new CancelledException("already cancelled");

				// The ticket kind depends on the obb name: a name starting with main, in any case,
				// asks for obb, any other name asks for patch.
				loadSignature = dwn.getDownloadTicket() == null ? //
						requestDownloadTicket(dwnId, "app", obbData.toLowerCase().startsWith("main") ? "obb" : "patch", uuid, versionCode, packageName,
								false, false, userAgent) : dwn.getDownloadTicket();
				if (loadSignature == null)
					return;

				// Resume works as for apks: a non-empty temp file is continued from its length
				// rounded down to a multiple of 10240 bytes.
				Request request = new Request(ServerUrls.contentUrl(loadSignature, userAgent), Request.HttpMethod.GET);
				try {
					obbTempFile = FileStorage.getTempObbFile(obbData);
					if (obbTempFile.length() > 0) {// resume download
						request.setOutput(new ResumableFileOutputStream(obbTempFile));
						request.setFile(obbTempFile);
						request.resumeOffset = (obbTempFile.length() / 10240L) * 10240L;
					} else {
						request.setOutput(new FileOutputStream(obbTempFile));
						request.setFile(obbTempFile);
					}
				} catch (IOException e1) {
					throw new JHubException("Unable to make obb file", e1);
				}

				downloader = new ResourceLoader(request, this);

				updateNotificationTitle(notification, getNotificationId(), getString(R.string.app_name));
				downloader.runSynchronously();
				updateNotificationTitle(notification, getNotificationId(), getString(R.string.installing));
				installObb();
				broadcastStateChange(InstallEventType.FETCHED, -1, uuid, dwnId, this.type, versionCode, null, null, null);
			}
			updateStatus(dwnId, DownloadStatus.DONE);
			broadcastStateChange(InstallEventType.DONE, -1, uuid, dwnId, this.type, versionCode, null, null, null);
		}

		private void removeNotification() {
			cancelNotification(getNotificationId());
		}

		public void cancel() {
			if (downloader != null)
				downloader.cancel();
		}

		// ---------------- Listener Tasks

		@Override
		public void onEvent(Request request, DownloadEvent event) {
			// Unlike the apk tasks, this guard also applies to CANCEL, which ends in the same
			// CancelledException anyway.
			if (!activeDownloads.containsKey(dwnId)) {
				log.warn("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::"
						+ Thread.currentThread().isInterrupted());
				throw new CancelledException("Cancelled by user by http download listener");
			}

			if (event.equals(DownloadEvent.START)) {
				updateNotificationDetails(notification, getNotificationId(), title, null, (int) progress, -1);
				broadcastStateChange(InstallEventType.STARTED, (int) progress, uuid, dwnId, type, versionCode, null, null, null);
			} else if (event.equals(DownloadEvent.PROGRESS)) {
				retryCount = 0;
				// Time-only throttle: at most one update per 1000 ms, except that 100 percent is
				// always shown.
				if (event.percent == 100 || System.currentTimeMillis() - lastUpdateTime > 1000) {
					broadcastStateChange(InstallEventType.UPDATED, event.percent, uuid, dwnId, type, versionCode, event.speed, event.bytesDone,
							event.totalBytes);
					updateProgressNotification(notification, getNotificationId(), event.percent, event.speed, event.bytesDone, event.totalBytes);
					lastUpdateTime = System.currentTimeMillis();
					progress = event.percent;
				}
			} else if (event.equals(DownloadEvent.COMPLETE)) {
				updateProgressNotification(notification, getNotificationId(), 100, event.speed, event.bytesDone, -1);
			} else if (event.equals(DownloadEvent.FAIL)) {
				String errorText = "";
				try {
					errorText = URLDecoder.decode(request.errorText, "utf-8");
				} catch (Exception e) {
				}
				throw new DownloadException(request.exception, request.statusCode, errorText);
			} else if (event.equals(DownloadEvent.MISMATCH)) {
				throw new ThreadCancelledException();
			} else if (event.equals(DownloadEvent.CANCEL)) {
				throw new CancelledException("Cancelled by user by http download listener");
			}
		}

		public void download() {
			try {
				if (notification == null)
					notification = buildProgressNotification(title, createDownloadListIntent(), getNotificationId(), true);

				userAgent = AccountUtil.getTicket();
				performObbDownload();
				return;

			} catch (CancelledException cancelled) {
				cancelNotification(getNotificationId());
				return;
			} catch (ThreadCancelledException crcError) {
				// The temp obb file is deleted so a later attempt starts from zero; this path
				// broadcasts FAILED itself and returns.
				boolean success = obbTempFile.delete();
				log.error("crc check failure, deleting " + obbTempFile.getName() + " = " + success, crcError);

				String message = getResources().getString(R.string.file) + " " + ViewUtils.shortenName(title) + " "
						+ getResources().getString(R.string.failed_crc_check);
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				updateStatus(dwnId, DownloadStatus.FAILED);

				broadcastStateChange(InstallEventType.FAILED, -1, uuid, dwnId, this.type, versionCode, null, null, null);
				return;
			} catch (DownloadException downloadError) {
				log.error("Download failed with error: ", downloadError);

				String errorMessage = getErrorMessage(downloadError, userAgent);
				String message;
				if (errorMessage != null) {
					message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - " + errorMessage;
				} else {
					if (downloadError.code == 204) {
						clearDownloadTicket(dwnId);
					}

					if (isLocalIoError(downloadError.getCause())) {
						message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
								+ getString(R.string.io_error);
					} else if (++retryCount <= 5) {
						// wait before retrying, checking for cancellation
						int delay = getRetryDelay((int) retryCount);

						showRetryNotification(notification, getNotificationId(), R.drawable.ic_download_retrying, (Integer) (int) progress);
						int pass = 500;
						try {
							// Same wait loop as the apk tasks, but the existence check looks the
							// download up by uuid and obb name, with no version code.
							for (int i = 0; i < delay / pass; i++) {
								broadcastStateChange(InstallEventType.RETRYING, (int) progress, uuid, dwnId, type, versionCode, 0l, null, null);
								Thread.sleep(pass);

								// check cancelled flag
								if (findDownloadByObb(uuid, (Long) null, obbData) == null) {// cancelled
									log.error("retry failed to abort. forcing interrupt");
									throw new InterruptedException();
								}
							}

						} catch (InterruptedException e) {
							log.error("cancelled during retry sleep!");
							removeNotification();
							return;
						}
						showRetryNotification(notification, getNotificationId(), R.drawable.ic_downloading, null);
						log.warn("retrying download...");
						download();
						return;
					} else {
						message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
								+ getString(R.string.failed_connect);
					}
				}
				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				if (!isCancelled()) {
					updateStatus(dwnId, DownloadStatus.FAILED);
					AppService.getInstance().setDownloadError(dwnId, downloadError.code);
				}
			} catch (JHubException importError) {
				log.error("Import failed with error: ", importError);

				String message = null;
				// Import errors here have no patch cases: a cause of IOException shows the io
				// error, anything else the generic import error.
				if (importError.getCause() instanceof IOException) {
					message = getResources().getString(R.string.error_downloading) + " " + ViewUtils.shortenName(title) + " - "
							+ getString(R.string.io_error);
				} else {
					message = getResources().getString(R.string.error_importing) + " " + ViewUtils.shortenName(title);
				}

				showErrorNotification(title, message, R.drawable.ic_download_error, createDownloadListIntent(), getNotificationId());
				updateStatus(dwnId, DownloadStatus.FAILED);
			}
			broadcastStateChange(InstallEventType.FAILED, -1, uuid, dwnId, this.type, versionCode, null, null, null);
		}
	}
}
