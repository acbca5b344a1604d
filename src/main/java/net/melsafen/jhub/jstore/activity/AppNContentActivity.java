/*
 * Drives the action buttons of an app detail screen by choosing each button's label and click
 * handler from several inputs: the installed package and its version code, the downloaded APK and
 * OBB files, the payment flags and the compatibility level. Apart from buyClickListener, the
 * handlers are ActionClickListener objects tagged with an action type. A click first makes sure
 * storage permission is held when OBB files are involved; if it is not, the listener parks itself
 * in pendingAction for retryPendingAction, and otherwise it launches, installs, downloads or
 * starts a purchase. A download passes signature, OBB and Dwn-creation checks before it is
 * enqueued in DownloadManager, either at once or within a chosen time window. A version list
 * fetched by VersionListTask and cached lets the user reload the screen for another version code.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.exception.SimpleMessageException;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.json.SonVersion;
import net.melsafen.jhub.json.SonVersionList;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.ListChooserDialog;
import net.melsafen.jhub.views.Toaster;

public class AppNContentActivity extends BaseContentActivity {

	/**
	 * Named logger for failures while reading signatures, showing the version dialog and handling
	 * immediate downloads.
	 */
	LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("AppNContentActivity");

	// action types: 0 launch, 1 install, 3 download, 5 purchase
	private ActionClickListener downloadAction = new ActionClickListener(3);
	/**
	 * Download type with scheduled set, so startDownload opens the schedule dialog instead of
	 * enqueueing at once.
	 */
	private ActionClickListener scheduleDownloadAction = new ActionClickListener(3, true);
	/**
	 * Purchase type used on the secondary button in the updatable branch of bindActionButtons;
	 * runAction reads the scheduled flag only for type 3.
	 */
	private ActionClickListener versionAction = new ActionClickListener(5, true);
	private ActionClickListener launchAction = new ActionClickListener(0);
	private ActionClickListener installAction = new ActionClickListener(1);
	/**
	 * Purchase type used on the primary button in the updatable branch when the content is not yet
	 * paid.
	 */
	private ActionClickListener versionDialogAction = new ActionClickListener(5);
	/**
	 * Listener that stopped to ask for storage permission; retryPendingAction reruns it through
	 * runAction.
	 */
	private ActionClickListener pendingAction;
	/**
	 * Versions from the last successful VersionListTask; showVersions reuses them when the list is
	 * non-empty instead of fetching again.
	 */
	private List<SonVersion> versionList;
	/**
	 * Latest fetch started by showVersions, which cancels it before starting a new one.
	 */
	private VersionListTask versionTask;

	/**
	 * Picks the label for a first install. With no OBB declared, obbInstalled stays true. Example:
	 * APK downloaded but data OBB missing gives do_download_obb; neither APK nor OBB present gives
	 * do_download_plus_obb; APK downloaded and no OBB declared gives install_apk.
	 */
	private int getPrimaryButtonText() {
		// appInstalled means the APK file is already downloaded, as checked by hasApkFile,
		// not that the package is on the device. Whether it is on the device comes from the
		// PackageManager elsewhere.
		boolean appInstalled = ViewUtils.hasApkFile(content);
		boolean obbInstalled = true;

		if (hasDataObb()) {
			// && binds tighter than ||, so a declared OBB counts as present when the package OBB
			// directory and the file inside it both exist, or when the downloaded copy exists; &=
			// makes one missing OBB keep the result false.
			obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getDataObb()).exists()
					|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getDataObb()).exists();
		}

		if (hasPatchObb()) {
			obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getPatchObb()).exists()
					|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getPatchObb()).exists();
		}

		if (hasObb()) {
			if (appInstalled) {
				return (obbInstalled) ? R.string.install_apk : R.string.do_download_obb;
			} else {
				return (obbInstalled) ? R.string.download : R.string.do_download_plus_obb;
			}					
		} else {
			if (appInstalled) {
				return R.string.install_apk;
			} else {
				return R.string.download;
			}					
		}
	}

	/**
	 * Same decision as getPrimaryButtonText but with update wording. Example: APK downloaded and
	 * every declared OBB present gives install_apk; APK not downloaded and no OBB declared gives
	 * update; APK not downloaded and an OBB missing gives do_update_plus_obb.
	 */
	private int getUpdateButtonText() {
		boolean appInstalled = ViewUtils.hasApkFile(content);
		boolean obbInstalled = true;

		if (hasDataObb()) {
			obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getDataObb()).exists()
					|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getDataObb()).exists();
		}

		if (hasPatchObb()) {
			obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() & ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getPatchObb()).exists()
					|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getPatchObb()).exists();
		}

		if (hasObb()) {
			if (appInstalled) {
				return (obbInstalled) ? R.string.install_apk : R.string.do_update_obb;
			} else {
				return (obbInstalled) ? R.string.update : R.string.do_update_plus_obb;
			}					
		} else {
			if (appInstalled) {
				return R.string.install_apk;
			} else {
				return R.string.update;
			}					
		}

	}

	/**
	 * hasDataObb and hasPatchObb test only for a non-null name, so this is true when either name
	 * is set.
	 */
	private boolean hasObb() {
		return hasDataObb() || hasPatchObb();
	}

	private boolean hasDataObb() {
		return content.getDataObb() != null;
	}

	private boolean hasPatchObb() {
		return content.getPatchObb() != null;
	}

	/**
	 * Does nothing when the APK file is not downloaded; otherwise it passes the content and its
	 * APK file to ApkInstallUtil.
	 */
	private void installAction() {
		if (ViewUtils.hasApkFile(content)) {
			ApkInstallUtil.installContent(AppNContentActivity.this, content, ViewUtils.getApkFile(content));
		}
	}

	/**
	 * Launch is refused with a message while any declared OBB is not installed for the package. A
	 * null launch intent, which means the package has no launchable activity or is not found, ends
	 * in the same toast as any thrown error.
	 */
	private void launchApp() {
		try {
			Intent runIntent = getPackageManager().getLaunchIntentForPackage(content.getPackageName());
			if (runIntent != null) {
				if ((content.getDataObb() != null && !ObbFileHelper.FileStorage.isObbInstalled(content.getPackageName(), content.getDataObb())) || (content.getPatchObb() != null && !ObbFileHelper.FileStorage.isObbInstalled(content.getPackageName(), content.getPatchObb())))
					DialogHelper.showMessage(AppNContentActivity.this, getString(R.string.lunch), getString(R.string.download_data_fist));
				else
					startActivity(runIntent);
			} else {// No such app found
				Toaster.makeText(getBaseContext(), getText(R.string.service_not_lunch), Toast.LENGTH_LONG).show();
			}
		} catch (Throwable e) {
			Toaster.makeText(getBaseContext(), getText(R.string.service_not_lunch), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies the referrer extra of the opening intent into the app-wide map keyed by package name;
	 * without the extra, the map is left unchanged.
	 */
	private void storeReferrer() {
		if (getIntent().hasExtra("PARAM_REFERRER")) {
			JHubApp.referrerHashMap.put(content.getPackageName(), getIntent().getStringExtra("PARAM_REFERRER"));
		}
	}

	/**
	 * Returns false only when the package is on the device and an expected signature is missing
	 * from it. Each installed signature is hashed with MD5 and turned to hex, and
	 * content.getSignature() holds the expected hashes separated by semicolons, with empty pieces
	 * skipped. Example: expected "A;;B" passes against installed {A, B, C} and fails against
	 * installed {A}. No expected value, no installed package or an error reading signatures all
	 * return true.
	 */
	private boolean verifySignatures() {
		if (content.getSignature() == null || content.getSignature().length() == 0)
			return true;

		if (!ViewUtils.isPackageInstalled(content.getPackageName()))
			return true;

		List<String> packageSignatures = new ArrayList<>();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(content.getPackageName(), PackageManager.GET_SIGNATURES);
			for (int i = 0; i < packageInfo.signatures.length; i++) {
				Signature signature = packageInfo.signatures[i];
				byte[] signatureArray = signature.toByteArray();
				// A new digest for each signature, so no state carries over between entries.
				MessageDigest instance = MessageDigest.getInstance("MD5");
				instance.update(signatureArray);
				String str = ViewUtils.toHexString(instance.digest());
				packageSignatures.add(str);
			}
		} catch (Exception e) {
			log.error("failed getting signature from installed apk", e);
			return true;
		}

		for (String sigString : content.getSignature().split(";")) {
			if (sigString == null || sigString.length() <= 0)
				continue;

			// Every expected hash must be present; extra installed signatures do not matter.
			if (!packageSignatures.contains(sigString)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Builds a chooser over the given versions with a custom row view; picking one reloads the
	 * whole screen for that version code.
	 */
	private void showVersionDialog(List<SonVersion> versionList) {
		ListChooserDialog versionDialog = new ListChooserDialog(this, getString(R.string.versions),
				versionList, R.drawable.global_selector_shape, false) {
			@Override
			protected View getItemView(Object obj, int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so the layout is inflated only when no old view is passed in,
				// and every field is set again below.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.row_content_version_list, parent,
							false);
				}

				SonVersion currentV = (SonVersion) obj;

				TextView versionText = (TextView) convertView.findViewById(R.id.textRightTop);
				versionText.setText(" " + TextFormatter.localizeDigits(currentV.getVersionName()));
				TextView compatibilityText = (TextView) convertView.findViewById(R.id.textLeftBottom);

				TextView versionCodeText = (TextView) convertView.findViewById(R.id.textRightBottom);
				versionCodeText.setText(getString(R.string.version_code) + " "
						+ TextFormatter.localizeDigits(String.valueOf(currentV.getVersionCode())));

				Drawable background;
				// The version equal to the shown content's version code gets the checked radio
				// icon, tinted with the app or game color; the others get a gray unchecked icon.
				if (currentV.getVersionCode().equals(content.getVersionCode())) {
					background = AppCompatResources.getDrawable(getContext(), R.drawable.ic_radio_button_checked_black);
					DrawableCompat.setTint(background, ContextCompat.getColor(getContext(),
							(contentType.getValue().equals("APP")) ? R.color.app_first_color: R.color.game_first_color));
				} else {
					background = AppCompatResources.getDrawable(getContext(), R.drawable.ic_radio_button_unchecked_black);
					DrawableCompat.setTint(background, ContextCompat.getColor(getContext(),
							R.color.gray_600));
				}

				AppCompatImageView statusView = (AppCompatImageView) convertView.findViewById(R.id.imageActive);
				statusView.setImageDrawable(background);

				// Level 0 shows incompatible in the not-install color, 1 shows compatible in the
				// warning color, and any other value shows compatible in the title color.
				int compLevel = currentV.getCompatibilityLevel();
				switch (compLevel) {
				case 0:
					compatibilityText.setTextColor(ContextCompat.getColor(AppNContentActivity.this,
							R.color.not_install_color));
					compatibilityText.setText(R.string.incompatible);
					break;
				case 1:
					compatibilityText.setTextColor(ContextCompat.getColor(AppNContentActivity.this,
							R.color.warning_install_color));
					compatibilityText.setText(R.string.compatible);
					break;
				default:
					compatibilityText.setTextColor(ContextCompat.getColor(AppNContentActivity.this,
							R.color.title_color));
					compatibilityText.setText(R.string.compatible);
					break;
				}
				return convertView;
			}
		};

		versionDialog.setOnItemSelectedListener(new ListChooserDialog.OnVersionSelectedListener() {

			@Override
			public void onItemSelected(Object sonVersion, int position) {

				// The choice and the content's identifiers go into the activity's own intent
				// extras here, before content is set to null below, so they must be read now.
				selectedVersion = ((SonVersion) sonVersion).getVersionCode();
				ViewUtils.putContentExtras(getIntent(), content.getUuid(), content.getPackageName(), content.getTcCount(),
						content.getPvCount() > 0, content.getTitle(), selectedVersion);

				// The old content, its refresh timer, the listener and the pending view are
				// dropped, and the list and views are reset before loadContent starts over.
				content = null;

				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				listener = null;
				pendingView = null;

				setContentLoaded(false);
				adapter.clear();
				resetContentViews();
				loadContent();
			}
		});

		// Errors from show are logged instead of thrown; the log text points to the activity
		// finishing before the dialog could appear.
		try {
			versionDialog.show();
		} catch (Exception e) {
			log.error("failed showing up version lsit dialog, maybe activity already finished.", e);
		}
	}

	/**
	 * The primary button stays enabled unless the package is on the device and the user has
	 * disabled it, or its enabled state cannot be read. A missing package makes getPackageInfo
	 * throw, and the empty outer catch leaves isEnable true. Only the disabled look is applied
	 * here.
	 */
	@Override
	protected void updateEnableState(ContentViewHolder holder) {

		boolean isEnable = true;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(content.getPackageName(),
					PackageManager.GET_META_DATA);

			if (packageInfo != null) {

				try {
					int state = getPackageManager().getApplicationEnabledSetting(content.getPackageName());
					isEnable = !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
				} catch (Exception e) {
					isEnable = false;
				}
			}
		} catch (Exception e) {

		}

		holder.primaryButton.setEnabled(isEnable);
		if (!isEnable) {
			holder.primaryButton.setBackgroundResource(R.drawable.btn_diactive);
			holder.primaryButton.setTextColor(ContextCompat.getColor(this, R.color.gray_500));
		}

	}

	/**
	 * Shows a notice by compatibility level: 0 gives a red incompatible note and hides both
	 * buttons, 1 gives an orange probable-incompatibility note, and 2 gives no notice. Any other
	 * level leaves the status text as it was. Returns early when no content is loaded.
	 */
	@Override
	protected void bindCompatibilityNotice(ContentViewHolder holder) {
		if (content == null)
			return;

		int ci = content.getCompatibilityLevel();
		switch (ci) {
			case 0:
				holder.statusText.setText(R.string.notify_incompatible_app);
				holder.statusText.setVisibility(View.VISIBLE);
				// -1 as an ARGB int is opaque white.
				holder.statusText.setTextColor(-1);
				holder.statusText.setBackgroundResource(R.drawable.bg_notify_red);

				// hide button on some incompatible conditions
				holder.primaryButton.setVisibility(View.INVISIBLE);
				// GONE frees the secondary button's space, while the primary button above is
				// INVISIBLE and keeps its place in the layout.
				holder.secondaryButton.setVisibility(View.GONE);
				break;
			case 1:
				holder.statusText.setText(R.string.notify_probable_incompatible_app);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setTextColor(ContextCompat.getColor(this, R.color.title_color));
				holder.statusText.setBackgroundResource(R.drawable.bg_notify_orange);
				break;
			case 2:
				holder.statusText.setText("");
				holder.statusText.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Resets both buttons, then picks label and listener in this order: package not on device,
	 * same version installed, newer version installed, all files downloaded, not paid, and
	 * otherwise download with a schedule option. The plain branch skips the payment check.
	 * Example: installed 10, offered 12, files not downloaded and paid gives an update download
	 * plus a schedule button; the same but unpaid in the purchasable branch gives a buy button.
	 */
	@Override
	protected void bindActionButtons(ContentViewHolder holder) {
		holder.primaryButton.setVisibility(View.VISIBLE);
		holder.secondaryButton.setVisibility(View.GONE);
		holder.extraView.setVisibility(View.GONE);

		ViewUtils.prepareContent(content);
		PackageInfo packageInfo = null;
		// Stays 0 when the package is not found; it is compared only when packageInfo is non-null.
		Long installedVersion = 0L;
		try {
			packageInfo = getPackageManager().getPackageInfo(content.getPackageName(), PackageManager.GET_META_DATA);

			if (packageInfo != null) {
				// PackageInfo.versionCode is an int, widened here to compare with the content's
				// version code.
				installedVersion = (long) packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		boolean appInstalled = ViewUtils.hasApkFile(content);
		boolean obbInstalled = true;

		if (hasDataObb()) {
			obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getDataObb()).exists()
					|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getDataObb()).exists();
		}

		if (hasPatchObb()) {
			obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getPatchObb()).exists()
					|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getPatchObb()).exists();
		}

		// With a Plus subscription covering paid content, the plus icon is shown and the buy
		// labels below become download or update.
		boolean showPlusIcon = (content.getPlus() != null && content.getPlus() && content.getCost() != null
				&& content.getCost() > 0 && AccountUtil.getAccount() != null && ContentSyncTask.isPlusSubscribed());

		if (showPlusIcon)
			setButtonIcon(holder.primaryButton, R.drawable.ic_dashboard_plus_black_dis_18dp);

		if (holder.purchasable) {
			if (packageInfo == null) {
				if (appInstalled && obbInstalled) { // apk is not installed yet and we have all data files
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(installAction);
				} else if (content.getPaid() == null || !content.getPaid()) {
					holder.primaryButton.setText(getString(showPlusIcon? R.string.download : R.string.do_buy));
					holder.primaryButton.setOnClickListener(buyClickListener);
				} else {
					// Paid content not yet installed: the secondary button offers a scheduled
					// download next to the immediate one.
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(downloadAction);
				}
			} else if (installedVersion.equals(content.getVersionCode())) {
				// apk is installed and up to date, data files may be missing
				if (!obbInstalled) {
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(downloadAction);
				} else {
					holder.primaryButton.setText(getString(R.string.lunch));
					holder.primaryButton.setOnClickListener(launchAction);
				}
			} else if (installedVersion > content.getVersionCode()) {
				// installed version is newer than this one
				holder.primaryButton.setText(getString(R.string.lunch));
				holder.primaryButton.setOnClickListener(launchAction);
			} else if (appInstalled && obbInstalled) {
				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(installAction);
				holder.secondaryButton.setVisibility(View.GONE);
			} else if (content.getPaid() == null || !content.getPaid()) {
				holder.primaryButton.setText(getString(showPlusIcon? R.string.update : R.string.do_buy_new_version));
				holder.primaryButton.setOnClickListener(buyClickListener);
			} else {
				holder.secondaryButton.setVisibility(View.VISIBLE);
				holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(downloadAction);
			}
		} else if (holder.isUpdatable) {
			// In the updatable branch, unpaid content gets the purchase-type listeners on both
			// buttons instead of buyClickListener.
			if (packageInfo == null) {
				if (appInstalled && obbInstalled) {
					holder.primaryButton.setText(getUpdateButtonText());
					holder.primaryButton.setOnClickListener(installAction);
				} else if (content.getPaid() == null || !content.getPaid()) {
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(versionAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(versionDialogAction);
				} else {
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(downloadAction);
				}
			} else if (installedVersion.equals(content.getVersionCode())) {
				// apk is installed and up to date, data files may be missing
				if (!obbInstalled) {
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(downloadAction);
				} else {
					holder.primaryButton.setText(getString(R.string.lunch));
					holder.primaryButton.setOnClickListener(launchAction);
				}

			} else if (installedVersion > content.getVersionCode()) {
				// run if installed version is newer than current version.
				holder.primaryButton.setText(getString(R.string.lunch));
				holder.primaryButton.setOnClickListener(launchAction);
			} else if (appInstalled && obbInstalled) {
				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(installAction);
			} else if (content.getPaid() == null || !content.getPaid()) {
				holder.secondaryButton.setVisibility(View.VISIBLE);
				holder.secondaryButton.setOnClickListener(versionAction);
				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(versionDialogAction);
			} else {
				holder.secondaryButton.setVisibility(View.VISIBLE);
				holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(downloadAction);
			}
		} else {
			// Plain branch: there is no payment check, so anything not ready to install or launch
			// is offered as a download with a schedule option.
			if (packageInfo == null) {
				if (appInstalled && obbInstalled) { // apk is not installed yet and we have all data files
					holder.primaryButton.setText(getString(R.string.install_apk));
					holder.primaryButton.setOnClickListener(installAction);
				} else {
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(downloadAction);
				}
			} else if (installedVersion.equals(content.getVersionCode())) {
				// apk is installed and up to date, data files may be missing
				if (!obbInstalled) {
					holder.secondaryButton.setVisibility(View.VISIBLE);
					holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
					holder.primaryButton.setText(getPrimaryButtonText());
					holder.primaryButton.setOnClickListener(downloadAction);
				} else {
					holder.primaryButton.setText(getString(R.string.lunch));
					holder.primaryButton.setOnClickListener(launchAction);
				}
			} else if (installedVersion > content.getVersionCode()) {
				// installed version is newer than this one
				holder.primaryButton.setText(getString(R.string.lunch));
				holder.primaryButton.setOnClickListener(launchAction);
			} else if (appInstalled && obbInstalled) {

				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(installAction);
			} else {
				holder.secondaryButton.setVisibility(View.VISIBLE);
				holder.secondaryButton.setOnClickListener(scheduleDownloadAction);
				holder.primaryButton.setText(getUpdateButtonText());
				holder.primaryButton.setOnClickListener(downloadAction);
			}
		}

	}

	/**
	 * Both immediate and scheduled requests go straight to startDownload, without the permission
	 * check of ActionClickListener.
	 */
	@Override
	public void onDownloadRequested(boolean isScheduled) {
		startDownload(isScheduled);
	}

	/**
	 * Reruns the parked listener through runAction, so the permission check is not repeated.
	 */
	@Override
	protected void retryPendingAction() {
		if (pendingAction != null)
			pendingAction.runAction();
	}

	@Override
	protected String getPurchaseLabel() {
		return getString(R.string.buy_this_app);
	}

	/**
	 * An empty or missing cached list triggers a new fetch on every call.
	 */
	@Override
	public void showVersions() {
		if (versionList != null && versionList.size() > 0)
			showVersionDialog(versionList);
		else {
			if (versionTask != null) {
				versionTask.cancel(true);
			}
			versionTask = new VersionListTask();
			versionTask.execute(new Void[0]);
		}
	}

	@Override
	public void onDownloadClicked() {
		downloadAction.checkPermissionAndRun();
	}

	/**
	 * Follows the decision order of bindActionButtons without touching views, then runs the chosen
	 * listener through the permission check. It returns without acting when the installed version
	 * is equal and all OBBs are present, when a newer version is installed, and for costed content
	 * not yet paid. Example: no cost, package absent and APK not downloaded gives downloadAction.
	 * Errors are logged and swallowed.
	 */
	@Override
	protected void handleImmediateDownload() {
		try {
			// hasCost stands in for the holder flags: only content with a positive cost can be
			// stopped by the paid check.
			boolean hasCost = (content.getCost() != null && content.getCost() > 0);

			ViewUtils.prepareContent(content);
			PackageInfo packageInfo = null;
			Long installedVersion = 0L;
			try {
				packageInfo = getPackageManager().getPackageInfo(content.getPackageName(), PackageManager.GET_META_DATA);
				if (packageInfo != null)
					installedVersion = (long) packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {

			}

			boolean appInstalled = ViewUtils.hasApkFile(content);
			boolean obbInstalled = true;

			if (hasDataObb()) {
				obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getDataObb()).exists()
						|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getDataObb()).exists();
			}

			if (hasPatchObb()) {
				obbInstalled &= ObbFileHelper.FileStorage.getObbDir(content.getPackageName()).exists() && ObbFileHelper.FileStorage.getObbFile(content.getPackageName(), content.getPatchObb()).exists()
						|| ObbFileHelper.FileStorage.getDownloadedObbFile(content.getPatchObb()).exists();
			}

			ActionClickListener clickListener = downloadAction;
			if (hasCost) {
				if (packageInfo != null) {
					if (installedVersion.equals(content.getVersionCode())) {
						if (obbInstalled) {
							return;
						} else {
							clickListener = downloadAction;
						}
					} else if (installedVersion > content.getVersionCode()) {
						return;
					} else if (appInstalled && obbInstalled) {
						clickListener = installAction;
					} else if (content.getPaid() == null || !content.getPaid()) {
						return;
					} else {
						clickListener = downloadAction;
					}
				} else if (appInstalled && obbInstalled) {
					clickListener = installAction;
				} else if (content.getPaid() == null || !content.getPaid()) {
					return;
				} else {
					clickListener = downloadAction;
				}
			} else {
				if (packageInfo == null) {
					clickListener = (appInstalled && obbInstalled) ? installAction : downloadAction;
				} else if (installedVersion.equals(content.getVersionCode())) {
					if (obbInstalled) {
						return;
					} else {
						clickListener = downloadAction;
					}
				} else if (installedVersion > content.getVersionCode()) {
					return;
				} else if (appInstalled && obbInstalled) {
					clickListener = installAction;
				} else {
					clickListener = downloadAction;
				}
			}
			clickListener.checkPermissionAndRun();
		} catch (Throwable e) {
			log.error("handle Immediately Download Requested", e);
		}
	}

	/**
	 * Checks run in order and any failing one stops the download: ownership, matching signatures,
	 * OBB notices, then creating the Dwn list. The update hint dialog does not stop it, and the
	 * download goes on while the hint shows.
	 */
	private void startDownload(boolean isScheduled) {
		// Returns silently unless the content is free or already owned.
		if (!isFree() && !isOwned())
			return;

		// Shown when the installed package lacks a signature the content expects; Android refuses
		// updates signed with a different key.
		if (!verifySignatures()) {
			DialogHelper.showMultiLineAlert(AppNContentActivity.this, getString(R.string.update), new String[] {
					getString(R.string.error_mismatching_signatures), getString(R.string.error_mismatching_signatures2),
					getString(R.string.error_mismatching_signatures3) });
			return;
		}

		// A non-null notice array stops the download after it is shown under the OBB download
		// title.
		String[] obbWarnings = ViewUtils.getObbNotices(content);

		if (obbWarnings != null) {
			DialogHelper.showMultiLineAlert(this, getString(R.string.do_download_obb), obbWarnings);
			return;
		}

		// The hint appears only for an unscheduled, non-split update of an installed package, when
		// the incremental-update preference is "0" and PREFS_HINT_UPDATE_DYK is unset or "false";
		// that key is passed to the dialog with the dont-ask-again label.
		if (ViewUtils.isPackageInstalled(content.getPackageName()) && 
				(content.getSplit() == null || !content.getSplit())
				&& !isScheduled
				&& PreferenceStore.getStringPref(this, "PREFS_INCREMENTAL_UPDATE").equals("0") && 
				(PreferenceStore.getStringPref(this, "PREFS_HINT_UPDATE_DYK") == null || PreferenceStore.getStringPref(this, "PREFS_HINT_UPDATE_DYK").equals("false"))) {
			DialogHelper.showMultiLineHint(
					this,
					getString(R.string.do_you_know),
					new String[] { getString(R.string.update_des_1), getString(R.string.update_des_2),
							getString(R.string.update_des_3), getString(R.string.update_des_4) },
					"PREFS_HINT_UPDATE_DYK", getString(R.string.dont_ask_again), null);
		}

		// final so the schedule callback below can use the same list.
		final List<Dwn> downloads;
		try {
			downloads = ViewUtils.createDownloads(content, contentType.getValue());
		} catch (SimpleMessageException e) {
			DialogHelper.showMessage(this, getString(R.string.error), e.getMessage());
			return;
		}
		
		// An empty list ends without any feedback.
		if (downloads.size() == 0) {
			return;
		}

		if (!isScheduled) {
			DownloadManager.getInstance().enqueueAll(this, downloads);
			onDownloadStarted();			
		} else {
			// In onScheduled, the chosen start and end times become minutes of the day on each Dwn
			// before all are enqueued together; onDownloadNow is empty, so nothing is enqueued on
			// that path.
			DialogHelper.showScheduleDownload(this, null, true, new DialogHelper.ScheduleDownloadListener() {

				@Override
				public void onScheduled(long scheduleStart, long scheduleEnd, boolean isEveryday) {
					for (Dwn dwn : downloads) {
						dwn.setStartTimeMin(AppService.getInstance().toMinuteOfDay(Long.valueOf(scheduleStart)));
						dwn.setEndTimeMin(AppService.getInstance().toMinuteOfDay(Long.valueOf(scheduleEnd)));
					}

					DownloadManager.getInstance().enqueueAll(AppNContentActivity.this, downloads);
					onDownloadStarted();
					// runOnUiThread posts the toast to the main thread whichever thread calls
					// onScheduled.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toaster.makeText(AppNContentActivity.this, getString(R.string.download_scheduled), Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				@Override
				public void onDownloadNow(boolean isChecked) {
				}
			});			
		}
	}

	/**
	 * Fetches the versions for the content's uuid in the background. Progress shows from
	 * onPreExecute until success or failure, and both of those do nothing once the activity is
	 * finishing.
	 */
	private class VersionListTask extends ResultTask<Void, Void, SonVersionList> {

		@Override
		protected SonVersionList doInBackground(Void... params) {
			return JHubServiceClient.parsePublicKey().listVersions(content.getUuid());
		}

		@Override
		protected void showWarnings(List<String> warnings) {
			// ignore it
		}

		/**
		 * Shows the error text that ViewUtils derives from the failed result; versionList is left
		 * as it was.
		 */
		@Override
		protected void onFailure(SonVersionList result) {
			if (isFinishing())
				return;

			showProgress(false);

			Toaster.makeText(AppNContentActivity.this, ViewUtils.getErrorMessage(AppNContentActivity.this, result), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onSuccess(SonVersionList result) {
			if (isFinishing())
				return;

			showProgress(false);

			// Cached so the next showVersions call opens the dialog without a fetch, provided the
			// list is non-empty.
			versionList = result.getVersions();
			showVersionDialog(versionList);

		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
	}

	/**
	 * One listener object per button role: actionType picks what runAction does, and scheduled
	 * matters only for the download type.
	 */
	private class ActionClickListener implements View.OnClickListener {

		private int actionType;
		private boolean scheduled;
		
		ActionClickListener(int actionType) {
			this.actionType = actionType;
			this.scheduled = false;
		}

		ActionClickListener(int actionType, boolean scheduled) {
			this.actionType = actionType;
			this.scheduled = scheduled;
		}

		@Override
		public void onClick(View v) {
			checkPermissionAndRun();
		}

		/**
		 * Asks for permission only for download and purchase types on content that declares an
		 * OBB. Without the permission, the listener stores itself in pendingAction, requests with
		 * code 1246 and returns without acting; in every other case it runs at once.
		 */
		private void checkPermissionAndRun() {
			if (content.getDataObb() != null || content.getPatchObb() != null) {
				// download and purchase need storage access for obb files
				if (actionType == 3 || actionType == 5) {
					if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						pendingAction = this;
						PermissionHelper.requestPermissionOrExplain(AppNContentActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								getString(R.string.storage_permission), 1246);
						return;
					}
				}
			}

			runAction();
		}

		/**
		 * Install and download store the referrer first; launch and purchase do not. Action types
		 * other than 0, 1, 3 and 5 do nothing.
		 */
		private void runAction() {
			switch (actionType) {
				case 0:
					launchApp();
					break;
				case 1:
					storeReferrer();
					installAction();
					break;
				case 3:
					storeReferrer();
					startDownload(scheduled);
					break;
				case 5:
					startPurchase();
					break;
			}
		}
	}


}
