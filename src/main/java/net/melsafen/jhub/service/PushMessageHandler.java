/*
 * Handles one decoded push message as a Runnable: run passes it to handlePush, which dispatches on
 * the action code. Install and update codes go through processPush and fetchAndHandle, and for
 * apps through startDownload. startDownload weighs the offer against the installed package and its
 * obb files, then launches the app, notifies, installs or queues downloads. Other codes show a
 * notification, store the message or forward it to PushNotifier. handlePush catches every
 * Throwable, so no failure escapes run.
 */
package net.melsafen.jhub.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.List;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.exception.SimpleMessageException;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.PushedViewActivity;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class PushMessageHandler implements Runnable{

	private Context context;
	private SonGcmData data;

	private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ManagePushMessage");

	public PushMessageHandler(Context context, SonGcmData data) {
		this.context = context;
		this.data = data;
	}

	private Context getContext() {
		return context;
	}
	
	/**
	 * Builds an intent aimed at UpdateNotifyService in the app's own package, carrying an INST
	 * message as JSON under the extra "message". Its url uses the app scheme with Constants.TWO as
	 * the uuid.
	 */
	public static Intent createNotifyIntent(Context context) {
		Intent intent = new Intent();
		SonGcmData data = new SonGcmData();
		data.setAction("INST");
		data.setProduct(JHubApp.me.getString(R.string.parshub));
		data.setUrl(context.getString(R.string.schemeName) + "://APP?uuidString=" + Constants.TWO);
		intent.putExtra("message", JSonService.gson().toJson(data));
		return intent.setComponent(new ComponentName("net.melsafen.jhub.charkhune", UpdateNotifyService.class.getName()));
	}

	/**
	 * Does nothing when the package manager has no launch intent for the package.
	 * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
	 */
	private void launchApp(Context context, SonContent content, SonGcmData data) {
		try {
			Intent launchApp = context.getPackageManager().getLaunchIntentForPackage(content.getPackageName());
			if (launchApp != null) {
				if (data.getReport() != null && data.getReport())
					EventTracker.trackPush(getContext(), data, "view");
				launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchApp);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides on an app offer by cost, installed version and obb presence. Each branch either
	 * returns, launches the installed app (PUSH only) or falls through to showContent. paid means
	 * a positive cost; derik means free with a positive deric value.
	 */
	private void startDownload(SonContent content, SonGcmData data) {
		try {			
			boolean paid = content.getCost() != null && content.getCost() > 0;
			boolean derik = !paid && content.getDeric() != null && content.getDeric() > 0;
			PackageInfo pi = null;
			try {
				pi = JHubApp.me.getPackageManager().getPackageInfo(content.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// Update actions apply only to installed packages. pi stays null when getPackageInfo
			// throws NameNotFoundException.
			if (pi == null
					&& (data.getAction().equals("NUPD")
						|| data.getAction().equals("FUPD")))
				return;
			// A package that is not installed counts as version 0.
			Long currentVersion = pi == null ? 0 : (long) pi.versionCode;
			// CHECKING .OBB FILE
			ViewUtils.prepareContent(content);
			boolean isAPKFile = ViewUtils.hasApkFile(content);
			// hasObb starts true and is ANDed with one check per declared obb: the file must exist
			// in the package's obb directory or among the downloaded obb files. With no obb
			// declared it stays true; with the data obb present but the patch obb missing it
			// becomes false.
			boolean hasObb = true;
			if (content.getDataObb() != null) {
				hasObb &= ((FileStorage.getObbDir(content.getPackageName()).exists() && FileStorage.getObbFile(
						content.getPackageName(), content.getDataObb()).exists()) || FileStorage
						.getDownloadedObbFile(content.getDataObb()).exists());
			}
			if (content.getPatchObb() != null) {
				hasObb &= ((FileStorage.getObbDir(content.getPackageName()).exists() && FileStorage.getObbFile(
						content.getPackageName(), content.getPatchObb()).exists()) || FileStorage
						.getDownloadedObbFile(content.getPatchObb()).exists());
			}
			// Paid and not installed: stops when the apk or an obb is missing and the content is
			// not marked paid, otherwise continues to showContent.
			if (paid) {
				if (pi == null) {
					if ((!isAPKFile || !hasObb) && (content.getPaid() == null || !content.getPaid())) {
						return;
					}
				} else {
					// Same version with all obbs present: PUSH launches the app and other actions
					// stop. Same version with an obb missing falls through to showContent.
					if (currentVersion.equals(content.getVersionCode())) {
						if (hasObb) {
							if (!data.getAction().equals("PUSH"))
								return;
							launchApp(JHubApp.me, content, data);
							return;
						}
					} else {
						// Installed version newer than the offer, e.g. 12 against 10: PUSH
						// launches and other actions stop. Older installs take the same paid check
						// as a fresh install.
						if (currentVersion > content.getVersionCode()) {
							if (!data.getAction().equals("PUSH"))
								return;
							else
								launchApp(JHubApp.me, content, data);
							return;
						} else {
							if ((!isAPKFile || !hasObb) && (content.getPaid() == null || !content.getPaid())) {
								return;
							}
						}
					}
				}
			} else if (derik) {
				// For derik offers, only the installed same-version-with-obbs and newer cases
				// launch or stop; every other case reaches showContent.
				if (pi == null) {
					if ((!isAPKFile || !hasObb) && (content.getPaid() == null || !content.getPaid())) {
						// deric content goes on to download either way
					}
				} else {
					if (currentVersion.equals(content.getVersionCode())) {
						if (hasObb) {
							if (!data.getAction().equals("PUSH"))
								return;
							launchApp(JHubApp.me, content, data);
							return;
						}
					} else {
						if (currentVersion > content.getVersionCode()) {
							if (!data.getAction().equals("PUSH"))
								return;
							else
								launchApp(JHubApp.me, content, data);
							return;
						} else {
							if ((!isAPKFile || !hasObb) && (content.getPaid() == null || !content.getPaid())) {
								// deric content goes on to download either way
							}
						}
					}
				}
			} else {
				// Free content that is not installed goes straight to showContent. Installed
				// copies follow the same version rules, with no paid check.
				if (pi != null) {
					if (currentVersion.equals(content.getVersionCode())) {
						if (hasObb) {
							if (!data.getAction().equals("PUSH"))
								return;
							launchApp(JHubApp.me, content, data);
							return;
						}
					} else {
						if (currentVersion > content.getVersionCode()) {
							if (!data.getAction().equals("PUSH"))
								return;
							else
								launchApp(JHubApp.me, content, data);
							return;
						}
					}
				}
			}
			showContent(content, data);
		} catch (Throwable e) {
			logger.error("start download", e);
			return;
		}
	}

	/**
	 * Records a received event only when the message asks for reporting. Unknown actions do
	 * nothing, and a null action makes the string switch throw, which the catch logs.
	 */
	private void handlePush(SonGcmData message) {
		try {
			if (message.getReport() != null && message.getReport())
				EventTracker.trackPush(getContext(), message, "received");
			switch (message.getAction()) {
				case "NUPD":
				case "FUPD":
				case "INST":
				case "PUSH":
					processPush(message);
					return;
				case "UNTF":
				case "CATG":
				case "COLL":
				case "SRCH":
				case "SURF":
				case "MESG":
				// These actions show a notification that opens PushedViewActivity with the whole
				// message, and they are also stored as cloud messages. FNTF below uses the social
				// notification and is not stored.
				case "PROP": {
					Intent intent = new Intent(getContext(), PushedViewActivity.class);
					intent.putExtra("PARAM_MESSAGE", message);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NotificationHelper.showGcmNotification(intent, message, message.getNotificationTitle(), message.getNotificationMessage(), ViewUtils.getLargeIcon(message), false, true, -1,
							"Promotions");
					saveCloudMessage(message);
					break;
				}
				case "FNTF": {
					Intent intent = new Intent(getContext(), PushedViewActivity.class);
					intent.putExtra("PARAM_MESSAGE", message);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NotificationHelper.showSocialNotification(intent, message, ViewUtils.getLargeIcon(message));
					break;
				}
				case "FUPDA":
					PushNotifier.onPushReceived(getContext(), message, PushNotifier.PushEvent.FUPDA_PUSH_RECEIVED);
					break;
				case "CUPD":
					PushNotifier.onPushReceived(getContext(), message, PushNotifier.PushEvent.CUPD_PUSH_RECEIVED);
					break;
			}
		} catch (Throwable e) {
			logger.error("failed handling push", e);
		}
	}

	/**
	 * NUPD only notifies: the notification opens the content page with the installed app's icon
	 * and carries the message as gcmData only when reporting is on. Other actions record a view,
	 * build the download list, and then install an apk already on disk instead of queuing. A
	 * failure while building downloads aborts even when the apk exists, because that step comes
	 * first.
	 */
	private void showContent(SonContent content, SonGcmData pushedMessage) {
		if (pushedMessage.getAction().equals("NUPD")) {
			Intent intent = ViewUtils.createContentIntent(JHubApp.me,
					pushedMessage.getContentType(), content.getUuid(), null, content.getPackageName(), null, content.getTcCount(),
					content.getPvCount() > 0, content.getTitle(), content.getVersionCode(), null, null, null);
			if (pushedMessage.getReport() != null && pushedMessage.getReport())
				intent.putExtra("gcmData", pushedMessage);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Drawable notificationIcon = ViewUtils.getAppIcon(content.getPackageName());
			NotificationHelper.showGcmNotification(intent, pushedMessage, content.getTitle(),
					pushedMessage.getNotificationMessage(), ViewUtils.toLargeIcon(notificationIcon), true, true, -1,
					"Promotions");
		} else {
			if (pushedMessage.getReport() != null && pushedMessage.getReport())
				EventTracker.trackPush(getContext(), pushedMessage, "view");
			List<Dwn> downloads = null;
			try {
				downloads = ViewUtils.createDownloads(content, pushedMessage.getContentType());
			} catch (SimpleMessageException e) {
				e.printStackTrace();
				return;
			}
			if (ViewUtils.hasApkFile(content)) {
				ApkInstallUtil.installContent(getContext(), content, ViewUtils.getApkFile(content));
				return;
			}
			DownloadManager.getInstance().enqueueAll(getContext(), downloads);
		}
	}

	/**
	 * For non-app content, update actions are ignored. Content AppService already has is opened in
	 * the matching viewer for PUSH and ignored for other actions. App content and content not yet
	 * held go on to fetchAndHandle.
	 */
	private void processPush(SonGcmData pushedMessage) {
		try {			
			if (!ContentCatalog.isAppType(pushedMessage.getContentType())) {
				if (pushedMessage.getAction().equals("NUPD")
						|| pushedMessage.getAction().equals("FUPD")) {
					return;
				}
				if (AppService.getInstance().hasContent(pushedMessage.getUuid(), pushedMessage.getContentType())) {
					if (pushedMessage.getAction().equals("PUSH")) {
						if (ContentCatalog.isBookType(pushedMessage.getContentType())) {
							ViewUtils.openReader(JHubApp.me, pushedMessage.getUuid(), true);
						} else if (ContentCatalog.isMusicOrAudioBookType(pushedMessage.getContentType())) {
							ViewUtils.openAudioPlayer(JHubApp.me, pushedMessage.getUuid(), true);
						} else if (ContentCatalog.hasLibrary(pushedMessage.getContentType())) {
							Intent intent = ViewUtils.createThemeIntent(JHubApp.me, pushedMessage.getContentType(), true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
						} else if (ContentCatalog.isMovieType(pushedMessage.getContentType())) {
							ViewUtils.openVideoPlayer(JHubApp.me, pushedMessage.getUuid(), true);
						}
						EventTracker.trackPush(getContext(), pushedMessage, "view");
					}
					return;
				}
			}
			fetchAndHandle(pushedMessage);
		} catch (Throwable e) {
			logger.error("failed process push", e);
		}
	}
	
	/**
	 * Stores each message id only once: an already saved message returns early and skips the
	 * broadcast. New entries start unread.
	 */
	private void saveCloudMessage(SonGcmData message) {
		try {
			CloudMessageData cloudMessage = AppService.getInstance().getCloudMessage(message.getId());
			if (cloudMessage != null)
				return;
			cloudMessage = new CloudMessageData();
			cloudMessage.setMessageId(message.getId());
			cloudMessage.setProduct(message.getProduct());
			cloudMessage.setAction(message.getAction());
			cloudMessage.setNotificationTitle(message.getNotificationTitle());
			cloudMessage.setNotificationMessage(message.getNotificationMessage());
			cloudMessage.setText(message.getText());
			cloudMessage.setUrl(message.getUrl());
			cloudMessage.setPictureUrl(message.getPictureUrl());
			cloudMessage.setReport(message.getReport());
			cloudMessage.setRead(false);
			AppService.getInstance().saveCloudMessage(cloudMessage);
			// notify cloudMessage activity !!!
			BroadcastHelper.sendBroadcast("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE");
		} catch (Exception e) {
			logger.error("unable to save cloudMessage", e);
		}
	}

	/**
	 * Exceptions from the server call or the later steps are not caught here; processPush, its
	 * only caller, logs them.
	 */
	private void fetchAndHandle(SonGcmData message) {
		String ticket = AccountUtil.getTicket();
		JHubApi service = JHubServiceClient.parsePublicKey();
		SonContent vo = service.getContentDetail(ticket, message.getUuid(), message.getContentType(), null, null,
				null);
		// A null or zero error code means success. Errors are shown only for PUSH and are dropped
		// silently for other actions. Unlisted codes get the generic failed_download text without
		// the product name.
		if (vo.getErrorCode() != null && 0 != vo.getErrorCode()) {
			String errMessage = "";
			if (message.getAction().equals("PUSH"))
				switch (vo.getErrorCode()) {
				case 110:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_download_no_derik);
					break;
				case 98:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_download_404);
					break;
				case 101:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_download_not_paid);
					break;
				case 100:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_download_no_login);
					break;
				case 500:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_download_server_fault);
					break;
				case 503:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_temp_down);
					break;
				case 120:
					errMessage = getContext().getString(R.string.error_downloading) + " " + message.getProduct() + " - "
							+ getContext().getString(R.string.failed_download_no_resource);
					break;
				default:
					errMessage = getContext().getString(R.string.failed_download);
				}
			else
				return;
			JHubApp.me.showMessage(null, errMessage);
			return;
		}
		// Level 0 is reported as incompatible, only for PUSH. Levels 1 and 2 continue, and any
		// other level drops the message.
		switch (vo.getCompatibilityLevel()) {
		case 0:
			if (!message.getAction().equals("PUSH"))
				return;
			String errMessage = ActivityThemeHelper.getTypeTitle(getContext(), message.getContentType()) + " "
					+ message.getProduct() + " " + getContext().getString(R.string._is_incompatible_with_your_devive);
			JHubApp.me.showMessage(null, errMessage);
			return;
		case 1:
		case 2:
			break;
		default:
			return;
		}
		if (ContentCatalog.isAppType(message.getContentType())) {
			// apps go through the installed-version and obb checks first
			startDownload(vo, message);
		} else {
			// Non-app content is queued by uuid, and its view is tracked without checking
			// getReport.
			EventTracker.trackPush(getContext(), message, "view");
			Dwn download = new Dwn();
			download.setTitle(message.getProduct());
			download.setType(message.getContentType());
			download.setUuid(message.getUuid());
			download.setStatus(Dwn.DownloadStatus.QUEUED);
			DownloadManager.getInstance().enqueue(JHubApp.me, download);
		}
	}

	@Override
	public void run() {
		handlePush(data);
	}
}
