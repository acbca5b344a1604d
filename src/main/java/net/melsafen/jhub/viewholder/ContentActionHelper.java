/*
 * Decides and performs the action for a content item's main button. processRequest is the single
 * public entry after construction, and every private helper is reached only from it. For app items
 * it compares the installed version code with the catalog one and checks for a local APK and for
 * the data and patch OBB files; it then installs, launches or downloads OBB data. For other types
 * it opens owned content, syncs it into the library or queues a download; any case matching none
 * of these falls through to the purchase deep link, and thrown errors are logged rather than
 * rethrown.
 */
package net.melsafen.jhub.viewholder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.exception.SimpleMessageException;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class ContentActionHelper {

	private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("AdsDownloadBtnHelper");

	private Context context;
	private SonContent content;
	private SonItem item;
	/**
	 * The host is expected to be a Fragment or an Activity, and its type decides which permission
	 * request API is used; a host of any other type gets no request.
	 */
	private Object host;

	public ContentActionHelper(Context ctx, SonContent content, SonItem item, Object host) {
		this.context = ctx;
		this.content = content;
		this.host = host;
		this.item = item;
	}

	public static ContentActionHelper create(Context ctx, SonContent content, SonItem item, Object host) {
		return new ContentActionHelper(ctx, content, item, host);
	}

	private void buyContent() {
		Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse(context.getString(R.string.schemeName) + "://menu/buycontent/" + item.getContentType() + "/" + item.getUuid()));
		context.startActivity(i);
	}

	/**
	 * Returns true when storage write permission is missing, after starting a request through the
	 * host, so that callers stop. It also returns true when the host is neither a Fragment nor an
	 * Activity and no request was made.
	 */
	private boolean ensureStoragePermission() {
		if(!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if(host instanceof Fragment) {
				PermissionHelper.requestPermissionOrExplain(((Fragment)host), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    context.getString(R.string.storage_permission), 1246);
			}
			else if(host instanceof Activity) {
				PermissionHelper.requestPermissionOrExplain(((Activity)host), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    context.getString(R.string.storage_permission), 1246);
			}
			return true;
		}
		return false;
	}

	/**
	 * Syncs the content through ContentSyncer.syncAbook and then opens it. markAsFavorite and
	 * markAsHidden follow the same pattern with syncMovie and syncMusic.
	 */
	private void addToLibrary() {
		new ContentSyncer().syncAbook(content);
		openContent();
	}

    private void downloadObb() {
        // Storage permission is demanded only when the content declares a data or patch OBB.
        if(content.getDataObb() != null || content.getPatchObb() != null) {
            if( ensureStoragePermission())
                return;
        }

		String[] suggestedObbFiles = ViewUtils.getObbNotices(content);
		// When ViewUtils reports OBB notices, they are shown in an alert and nothing is
		// downloaded.
		if(suggestedObbFiles != null) {
			DialogHelper.showMultiLineAlert(context, context.getString(R.string.do_download_obb), suggestedObbFiles);
			return;
		}

		List<Dwn> downloads;
		try {
			downloads = ViewUtils.createDownloads(content, item.getContentType());
		} catch (SimpleMessageException e) {
			return;
		}
		if(downloads.size() == 0)
			return;
		DownloadManager.getInstance().enqueueAll(context, downloads);
	}

	private void queueDownload() {
		if(ensureStoragePermission()) {
			return;
		}

		// Builds a queued download record from the item's title, type and UUID and hands it to the
		// shared DownloadManager.
		Dwn download = new Dwn();
		download.setTitle(item.getTitle());
		download.setType(item.getContentType());
		download.setUuid(item.getUuid());
		download.setStatus(Dwn.DownloadStatus.QUEUED);
		DownloadManager.getInstance().enqueue(context, download);
	}

	private void markAsFavorite() {
		new ContentSyncer().syncMovie(content);
		openContent();
	}

	private void markAsHidden() {
		new ContentSyncer().syncMusic(content);
		openContent();
	}

	private void purchaseContent() {
		// Installs only when a local APK file exists for the content; otherwise it does nothing.
		if(ViewUtils.hasApkFile(content)) {
			ApkInstallUtil.installContent(context, content, ViewUtils.getApkFile(content));
		}
	}

	private void launchApp() {
		try {
			// A null launch intent means the package cannot be launched. With an intent, each
			// declared OBB must be present before the app starts, or a message asks the user to
			// download the data first. Any throwable shows the same toast as the null-intent case.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(content.getPackageName());
			if (i != null) {
				if (content.getDataObb() != null && !FileStorage.hasObb(content.getPackageName(), content.getDataObb())) {
                    DialogHelper.showMessage(context, context.getString(R.string.lunch),
                        context.getString(R.string.download_data_fist));
                } else if (content.getPatchObb() != null && !FileStorage.hasObb(content.getPackageName(), content.getPatchObb())) {
                    DialogHelper.showMessage(context, context.getString(R.string.lunch),
                        context.getString(R.string.download_data_fist));
                } else {
					context.startActivity(i);
				}
			} else {
                Toaster.makeText(context, context.getText(R.string.service_not_lunch), 1).show();
			}

		} catch (Throwable e) {
            Toaster.makeText(context, context.getText(R.string.service_not_lunch), 1).show();
		}
	}

	private void openContent() {
		// Book types open through ViewUtils, with the content re-read from ContentService by UUID.
		// Music, audiobook and movie types start a built intent, and any other type does nothing.
		if (ContentCatalog.isBookType(item.getContentType())) {
            ViewUtils.openContent(context, ContentService.getInstance().getContent(content.getUuid()));
		} else {
			Intent i;
			if (ContentCatalog.isMusicType(item.getContentType())) {
                i = ViewUtils.createMusicIntent(context, 1, content.getUuid());

			} else if (ContentCatalog.isAudioBookType(item.getContentType())) {
                i = ViewUtils.createAudioBookIntent(context, 1, content.getUuid());
			} else if (ContentCatalog.isMovieType(item.getContentType())) {
				i = ViewUtils.createMovieIntent(context, 1, content.getUuid());
			} else
				return;

			context.startActivity(i);
		}
	}

	public void processRequest() {
		try {
			Long tcPrice = item.getCost();
			// A null or non-positive cost counts as free; for example, a cost of 0 gives isPaid
			// false.
			boolean isPaid = (tcPrice != null && item.getCost() > 0);

			if (ContentCatalog.isAppType(item.getContentType())) {
                ViewUtils.prepareContent(content);

				PackageInfo packageInfo = null;
				// Stays 0 when the package is not installed, and packageInfo stays null in that
				// case; the branches below test packageInfo, not this value.
				Long installedVersionCode = 0l;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(content.getPackageName(),
						PackageManager.GET_META_DATA);
					if (packageInfo != null) {
						installedVersionCode = (long) packageInfo.versionCode;
					}
				} catch (PackageManager.NameNotFoundException ignored) {
				}

				boolean isPaidO = ViewUtils.hasApkFile(content);
				boolean isInstallable = isPaidO;

				// True when no OBB is declared. Each declared OBB needs either the file inside the
				// package's OBB directory or the fallback file; because && binds tighter than ||,
				// an existing fallback file covers a missing directory.
				boolean hasData = true;
				if (content.getDataObb() != null) {
					hasData = hasData
						& (FileStorage.getObbDir(content.getPackageName()).exists()
						&& FileStorage.getObbFile(content.getPackageName(), content.getDataObb()).exists()
						|| FileStorage.getFallbackObbFile(content.getDataObb()).exists());

				}
				if (content.getPatchObb() != null) {
					hasData = hasData
						& (FileStorage.getObbDir(content.getPackageName()).exists()
						&& FileStorage.getObbFile(content.getPackageName(), content.getPatchObb()).exists()
						|| FileStorage.getFallbackObbFile(content.getPatchObb()).exists());
				}

				// Free apps: when not installed, an APK plus data means install. The same version
				// with data, or a newer installed version, means launch. An older installed
				// version with APK and data means install, and every other case downloads OBB
				// data.
				if (!isPaid) { // it is free
					if (packageInfo == null) { // not installed
						if (isInstallable && hasData) {
							purchaseContent();
							return;
						}

					} else { // is installed
						if (installedVersionCode.equals(content.getVersionCode())) {
							if (hasData) {
								launchApp();
								return;
							}
						} else if (installedVersionCode > content.getVersionCode()) {
							launchApp();
							return;
						} else { // installedVersionCode < content.getVersionCode()
							if (isInstallable && hasData) {
								purchaseContent();
								return;
							}
						}
					}
					downloadObb();
					return;
				} else { // it is paid
					if (packageInfo == null) { // not installed
						if (isInstallable && hasData) {
							purchaseContent();
							return;
						}
						if (content.getPaid() != null && content.getPaid()) {
							downloadObb();
							return;
						}
					} else { // is installed
						if (installedVersionCode.equals(content.getVersionCode())) {
							if (hasData) {
								launchApp();
								return;
							} else {
								downloadObb();
								return;
							}
						} else if (installedVersionCode > content.getVersionCode()) {
							launchApp();
							return;
						} else { // installedVersionCode < content.getVersionCode()
							if (isInstallable && hasData) {
								purchaseContent();
								return;
							}
							if (content.getPaid() != null && content.getPaid()) {
								downloadObb();
								return;
							}
						}
					}
				}

			} else {
				// Content already held by AppService is opened directly. Otherwise, each type is
				// synced or queued when the user is subscribed, the item is free or
				// content.getPaid() is true, and it falls to the purchase link otherwise.
				if (AppService.getInstance().hasContent(item.getUuid(), item.getContentType())) {
					openContent();
					return;
				} else if (ContentCatalog.isMusicType(item.getContentType())) {
					if (ContentSyncTask.isSubscribedTo(item.getContentType())) {
						markAsHidden();
						return;
					} else if (!isPaid) {
						markAsHidden();
						return;
					} else if (content.getPaid() != null && content.getPaid()) {
						markAsHidden();
						return;
					}
				} else if (ContentCatalog.isMovieType(item.getContentType())) {
					// For the subscription path, movies need both stream support and a
					// subscription; a subscription alone is not enough.
					if (content.getStreamSupport() != null && content.getStreamSupport() && ContentSyncTask
						.isSubscribedTo(item.getContentType())) {
						markAsFavorite();
						return;
					} else if (!isPaid) {
						markAsFavorite();
						return;
					} else if (content.getPaid() != null && content.getPaid()) {
						markAsFavorite();
						return;
					}
				} else if (ContentCatalog.isAudioBookType(item.getContentType())) {
					if (ContentSyncTask.isSubscribedTo(item.getContentType())) {
						addToLibrary();
						return;
					} else if (!isPaid) {
						addToLibrary();
						return;
					} else if (content.getPaid() != null && content.getPaid()) {
						addToLibrary();
						return;
					}
				} else if (!isPaid) {
					queueDownload();
					return;
				} else if (content.getPaid() != null && content.getPaid()) {
					queueDownload();
					return;
				}
			}

			// Reached by every case above that did not return.
			buyContent();
		} catch (Throwable e) {
			logger.error("handle Immediately Download Requested", e);
		}
	}
}
