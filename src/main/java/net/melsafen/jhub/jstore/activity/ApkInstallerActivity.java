/*
 * Installs queued app downloads one at a time through the platform package installer. Each step
 * asks AppService for the next download, checks that the base APK and any split APKs exist and
 * that the version is newer, then copies the files into an install session on a background task
 * while a progress dialog is shown. After the copy it commits the session, and the result
 * broadcast comes back to the registered receiver. The receiver records the outcome and loads the
 * next download, and the activity finishes once the queue is empty. The flags resultReceived and
 * pendingAbandon, together with the session callback, decide when a confirmed session is abandoned
 * on resume.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.install.InstallListener;
import net.melsafen.jhub.install.InstallResult;
import net.melsafen.jhub.install.InstallResultReceiver;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.SplitData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.ObbFileHelper;
import app.download.logging.LoggerFactory;

public class ApkInstallerActivity extends BaseActivity {

	LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("ApkInstallerActivity");

	Dwn download;

	private InstallSessionCallback sessionCallback;
	/**
	 * Id of the session created for the current download. The session callback compares events
	 * against it and ignores any other session.
	 */
	private int sessionId;
	/**
	 * Set only after a successful copy, in onPostExecute. It is cleared for each new download and
	 * abandoned from onResume or when session setup fails.
	 */
	private PackageInstaller.Session session;
	/**
	 * Set when the confirmation screen started with request code 5 returns. Cleared by resetFlags
	 * whenever the current session reports any callback event.
	 */
	private boolean resultReceived;
	/**
	 * Set on the first resume after a confirmation result; a second resume with both flags set
	 * abandons the session.
	 */
	private boolean pendingAbandon;

	private SessionWriterTask installTask;
	/**
	 * Package-private because ProgressDialogRunnable creates it and CancelClickListener passes it
	 * to the cancel listener.
	 */
	Dialog progressDialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 matches the confirmation activity launched from onInstallExtras.
		if (requestCode == 5) {
			resultReceived = true;
		}
	}

	/**
	 * Receives the commit broadcast. A final result moves on to the next download. Extras carrying
	 * an intent launch that intent so the user can confirm the install.
	 */
	InstallResultReceiver resultReceiver = new InstallResultReceiver(new InstallListener() {
		@Override
		public void onInstallResult(InstallResult result) {
			log.debug(result.getStatus().name()+" "+result.getPackageName());
			// Every outcome is recorded as not installed here, whatever the status.
			reportInstallResult(false);
		}

		@Override
		public void onInstallExtras(Bundle extras) {
			Intent intent = (Intent)extras.get("android.intent.extra.INTENT");
			if (intent != null)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			try {
				startActivityForResult(intent, 5);
			} catch (ActivityNotFoundException e) {
				reportInstallResult(false);
			}
		}
	});

	/**
	 * Records the outcome for the current download, if any, and then always advances the queue.
	 * Every path that ends an install attempt goes through here.
	 */
	private void reportInstallResult(boolean installed) {
		if (download != null) {
			AppService.getInstance().updateDownloadState(download.getPackageName(),
					download.getVersionCode(), installed);
		}

		loadNextDownload();
	}

	/**
	 * Builds the base APK followed by one file per split, and keeps a running AND of existence.
	 * One missing file, or a version that is not older, skips the install.
	 */
	private void prepareInstall() {
		List<File> fileList = new ArrayList<>();
		boolean exists = true;

		File file = ObbFileHelper.FileStorage.getApkFile(download.getPackageName(), String.valueOf(download.getVersionCode()));
		fileList.add(file);
		exists &= file.exists();
		List<SplitData> splits = AppService.getInstance().getSplits(download.getId());
		if (splits != null) {
			for (SplitData data : splits) {
				file = ObbFileHelper.FileStorage.getSplitApkFile(download.getPackageName(), String.valueOf(download.getVersionCode()), data.getSplitId());
				fileList.add(file);
				exists &= file.exists();
			}
		}

		if (AppService.getInstance().isVersionOlder(download.getPackageName(), download.getVersionCode())
				&& exists && !fileList.isEmpty()) {
			install(fileList);
		} else {
			reportInstallResult(false);
		}
	}

	private Handler getMainHandler() {
		return new Handler(getMainLooper());
	}

	/**
	 * Clears per-download state before fetching, so the flags, the dialog and the session from the
	 * previous item cannot leak into the next one.
	 */
	private void loadNextDownload() {
		resetFlags();
		dismissProgress();
		session = null;
		download = AppService.getInstance().getNextDownload();
		if (download == null) {
			finish();
		} else {
			prepareInstall();
		}
	}

	private void resetFlags() {
		resultReceived = false;
		pendingAbandon = false;
	}

	/**
	 * Posts to the main looper so the dialog views are touched on the UI thread. A value of -1 is
	 * ignored. At 0.8 or above the cancel button is disabled and the bar becomes indeterminate.
	 * Below that the fraction is scaled onto 0..Integer.MAX_VALUE, so 0.5 lands at about half of
	 * it.
	 */
	public void updateProgress(final float progress) {
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null)
					return;

				ProgressBar progressBar = progressDialog.findViewById(android.R.id.progress);
				if (progress != -1.0f) {
					if (progress >= 0.8) {
						Button button2 = progressDialog.findViewById(android.R.id.button2);
						button2.setTextColor(ContextCompat.getColor(ApkInstallerActivity.this, R.color.checkbox_de_bg));
						button2.setEnabled(false);
						progressBar.setIndeterminate(true);
					} else {
						progressBar.setIndeterminate(false);
						progressBar.setMax(Integer.MAX_VALUE);
						progressBar.setProgress((int) (progress * Integer.MAX_VALUE));
					}
				}
			}
		});
	}

	public void showProgress(final DialogInterface.OnCancelListener listener) {
		getMainHandler().post(new ProgressDialogRunnable(this, listener));
	}

	public void install(final List<File> fileList) {

		// Sessions need API 21. Older devices can only hand a single APK to ApkInstallUtil, and
		// the queue advances right away without waiting for a result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			installSession(fileList);
		} else {
			if (fileList.size() == 1) {
				ApkInstallUtil.installApkFile(this, fileList.get(0));
			} else {
				log.error("Can't install split apks in devices bellow api 21");
			}

			reportInstallResult(false);

		}
	}

	public void installSession(final List<File> fileList) {
		try {
			PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();

			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);

			params.setAppPackageName(download.getPackageName());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				params.setInstallReason(PackageManager.INSTALL_REASON_USER);
			}

			// The session is only created here. SessionWriterTask opens it by sessionId off the
			// main thread, and any earlier task is cancelled first.
			sessionId = packageInstaller.createSession(params);
			if (installTask != null) {
				installTask.cancel(true);
			}

			installTask = new SessionWriterTask(fileList);
			installTask.execute();
		} catch (Exception e) {
			// Any failure abandons the session held from an earlier commit, if there is one, and
			// moves on.
			if (session != null) {
				session.abandon();
			}
			log.error("Couldn't install package", e);
			reportInstallResult(false);
		}
	}

	public void dismissProgress() {
		getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						log.error("cancelProgress", e);
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the activity is drawn as a dialog.
		setTheme(R.style.app_dialog);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.merge_empty);
		sessionCallback = new InstallSessionCallback();
		// The callback and the receiver are registered before the first download is loaded, so no
		// event for the first session is missed. onDestroy undoes both.
		getPackageManager().getPackageInstaller().registerSessionCallback(sessionCallback);
		registerReceiver(resultReceiver, new IntentFilter("SESSION_API_PACKAGE_INSTALLED"),
				JHubApp.me.getReceiverPermission(), null);

		loadNextDownload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPackageManager().getPackageInstaller().unregisterSessionCallback(sessionCallback);
		unregisterReceiver(resultReceiver);

		if (installTask != null) {
			installTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after the confirmation screen only arms pendingAbandon. A later resume
		// with no session event in between abandons the committed session.
		if (pendingAbandon && resultReceived) {
			if (session != null) {
				session.abandon();
				return;
			}
		}

		if (resultReceived) {
			pendingAbandon = true;
		}
	}

	/**
	 * Copies the files into the session and returns the open session, or null on failure. The
	 * UI-thread hooks show the dialog, commit the session, or advance the queue.
	 */
	private class SessionWriterTask extends AsyncTask<Void, Void, PackageInstaller.Session> {
		private List<File> files = new ArrayList<File>();

		public SessionWriterTask(List<File> fileList) {
			this.files = fileList;
		}

		@Override
		protected PackageInstaller.Session doInBackground(Void... params) {
			PackageInstaller.Session session;
			try {
				session = getPackageManager().getPackageInstaller().openSession(sessionId);
			} catch (IOException e) {
				return null;
			}
			session.setStagingProgress(0.0f);
			try {
				for (File file : files) {
					if (file != null) {
						InputStream inputStream = null;
						OutputStream sessionStream = null;
						try {
							inputStream = new FileInputStream(file);
							long sizeBytes = file.length();
							// Each file is written under its own name with its exact length.
							// Staging progress is reset per file, so 8192 of 16384 bytes gives 0.5
							// even when this is the second file.
							sessionStream = session.openWrite(file.getName(), 0, sizeBytes);
							byte[] buffer = new byte[16384];
							long written = 0;
							while (true) {
								int length = inputStream.read(buffer);
								if (length == -1) {
									session.fsync(sessionStream);
									break;
								}
								// On cancel the session is closed and copying of this file stops.
								// AsyncTask then calls onCancelled instead of onPostExecute.
								if (isCancelled()) {
									session.close();
									break;
								}

								sessionStream.write(buffer, 0, length);
								written += length;
								if (sizeBytes > 0) {
									session.setStagingProgress((float) written / (float) sizeBytes);
								}
							}
						} finally {
							try {
								if (sessionStream != null) {
									sessionStream.close();
								}
							} finally {
								if (inputStream != null) {
									inputStream.close();
								}
							}
						}
					}
				}

				return session;
			} catch (IOException | SecurityException e) {
				log.error("Could not write package", e);
				session.close();
				return null;
			} finally {
				// wake up any thread waiting on this task
				synchronized (this) {
					notifyAll();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog's cancel button cancels the running task, which leads to onCancelled and
			// the next download.
			showProgress(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (installTask != null) {
						installTask.cancel(true);
					}
				}
			});

		}

		@Override
		protected void onPostExecute(PackageInstaller.Session session) {
			if (session != null) {
				ApkInstallerActivity.this.session = session;
				// The commit result is delivered as the broadcast the resultReceiver listens for.
				Intent callbackIntent = new Intent("SESSION_API_PACKAGE_INSTALLED");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ApkInstallerActivity.this,
						0, callbackIntent, 0);
				ApkInstallerActivity.this.session.commit(pendingIntent.getIntentSender());
				// While the system installs, a tap outside the dialog-styled activity no longer
				// closes it.
				ApkInstallerActivity.this.setFinishOnTouchOutside(false);
			} else {
				reportInstallResult(false);
			}
		}

		@Override
		protected void onCancelled() {
			reportInstallResult(false);
		}
	}

	/**
	 * Any event for the current session clears the confirmation flags, so onResume abandons only
	 * when the session has gone quiet. onFinished only closes the dialog; the outcome arrives
	 * through the broadcast.
	 */
	private class InstallSessionCallback extends PackageInstaller.SessionCallback {
		@Override
		public void onCreated(int sessionId) {
			if (sessionId == ApkInstallerActivity.this.sessionId) {
				resetFlags();
			}
		}

		@Override
		public void onBadgingChanged(int sessionId) {
			if (sessionId == ApkInstallerActivity.this.sessionId) {
				resetFlags();
			}
		}

		@Override
		public void onActiveChanged(int sessionId, boolean active) {
			if (sessionId == ApkInstallerActivity.this.sessionId) {
				resetFlags();
			}
		}

		@Override
		public void onProgressChanged(int sessionId, float progress) {
			if (sessionId == ApkInstallerActivity.this.sessionId) {
				resetFlags();
				updateProgress(progress);
			}
		}

		@Override
		public void onFinished(int sessionId, boolean success) {
			if (sessionId == ApkInstallerActivity.this.sessionId) {
				dismissProgress();
			}
		}

	}
}
