/*
 * Turns an Android package broadcast into a change record that is sent off the calling thread.
 * handleIntent reads the package name from the intent data, the version code from AppService and
 * the replacing and data-removed extras. Only three exact combinations of action and flags produce
 * a change (REMOVE, REPLACE or ADD); any other broadcast returns without doing anything. The
 * chosen fields, together with the cloud messaging registration id, go into a PackageChangeTask
 * that runs through AsyncTask and passes them to JHubServiceClient's saveSetting.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Intent;
import android.os.AsyncTask;

import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.service.JHubServiceClient;
import app.download.logging.LoggerFactory;

public class PackageChangeHandler {

	private static PackageChangeHandler instance = null;

	static {
		LoggerFactory.getInstance().getLogger("PackageChangeService");
	}

	/**
	 * Creates the shared handler on first call and returns the same one afterwards.
	 */
	public static PackageChangeHandler getInstance() {
		if (instance == null) {
			instance = new PackageChangeHandler();
		}
		return instance;
	}

	/**
	 * Queues the task on AsyncTask's shared background executor, so the saveSetting call runs
	 * outside the thread that delivered the broadcast.
	 */
	private void executeChange(String packageName, Integer versionCode,
			String change, String deviceId) {
		Runnable r = new PackageChangeTask(packageName, versionCode, change,
				deviceId);
		AsyncTask.execute(r);
	}

	public void handleIntent(Intent intent) {
		boolean dataRemoved = intent.getExtras().getBoolean(
				Intent.EXTRA_DATA_REMOVED);
		boolean replacing = intent.getExtras().getBoolean(
				Intent.EXTRA_REPLACING);
		String packageName = intent.getData().getSchemeSpecificPart();
		int versionCode = AppService.getInstance().getVersionCode(packageName);
		Integer versionCodeInt = Integer.valueOf(versionCode);

		String deviceId;
		String change;
		// A full uninstall needs all three: the REMOVED action, no replacing flag and data wiped.
		// A REMOVED broadcast with replacing set is the first half of an update, so it reaches the
		// final return.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
				&& (!replacing) && dataRemoved) {
			deviceId = CloudMessagingHelper.getRegistrationId();
			change = "REMOVE";
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
				&& replacing && (!dataRemoved)) {
			deviceId = CloudMessagingHelper.getRegistrationId();
			change = "REPLACE";
		} else {
			// An ADDED broadcast with replacing set is the second half of an update, which the
			// REPLACED branch covers. Only a fresh install, with neither flag set, gives ADD.
			if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
					&& (!replacing) && (!dataRemoved)) {
				deviceId = CloudMessagingHelper.getRegistrationId();
				change = "ADD";
			} else {
				return;
			}
		}

		executeChange(packageName, versionCodeInt, change, deviceId);
	}

	private class PackageChangeTask implements Runnable {

		private String packageName;
		/**
		 * Holds the version code that the constructor receives.
		 */
		private Integer packageId;
		private String action;
		private String deviceId;

		public PackageChangeTask(String packageName, Integer versionCodeInt,
				String change, String deviceId2) {
			this.packageName = packageName;
			this.packageId = versionCodeInt;
			this.action = change;
			this.deviceId = deviceId2;
		}

		@Override
		public void run() {
			// -1 means the package is unknown, so no id is sent
			JHubServiceClient.parsePublicKey().saveSetting(packageName,
					packageId != -1 ? packageId : null, action, deviceId);
		}

	}

}
