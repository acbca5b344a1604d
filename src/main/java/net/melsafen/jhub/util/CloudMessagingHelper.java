/*
 * Registers the device for cloud messaging with the app's own server and keeps that registration
 * current, with its state kept in the app's private SharedPreferences. initCloudMessaging runs on
 * a worker thread. It calls registerCloud when no registration id is stored. It calls updateCloud
 * when needsUpdate finds the request changed or the last registration older than 12 hours. Both
 * calls save the time, the server's id and a hash of the request JSON, which needsUpdate compares
 * against. broadcastSource sends its intent only once an id exists.
 */
package net.melsafen.jhub.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.SonCloudRegister;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;

public class CloudMessagingHelper {
	
	private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("CMHelper");
	
	private static SharedPreferences getPreferences(Context c) {
		return c.getSharedPreferences(JHubApp.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * The worker threads started by initCloudMessaging hold this lock, so two calls cannot
	 * register or update at the same time.
	 */
	private static final Boolean lock = false;
	
	public static final Integer SOURCE_REGISTERED = 1;
	public static final Integer SOURCE_UNREGISTERED = 0;
	
	public static void broadcastSource(Integer source) {
		if (getRegistrationId() == null)
			return;

		Intent registrationIntent = new Intent("net.melsafen.dwall.c2dm.intent.RECEIVE");
		registrationIntent.putExtra("source", source);
		// must set package name. or else it would be sent to other apps.
		registrationIntent.setPackage("net.melsafen.jhub.charkhune");
		JHubApp.me.sendBroadcast(registrationIntent);
	}

	private static void saveRegistrationId(String registration_id) {
		SharedPreferences preferences = getPreferences(JHubApp.me.getApplicationContext());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("registration_id", registration_id);
		edit.apply();
	}

	private static void saveRequestHash(ReqGcm gcmServerRegRequest) {
		SharedPreferences preferences = getPreferences(JHubApp.me.getApplicationContext());
		SharedPreferences.Editor edit = preferences.edit();
		// Only the hash of the request JSON is kept, so any change to ticket, host id,
		// registration id or the device info that DeviceInfo fills in makes needsUpdate report a
		// change.
		edit.putInt("request_gcm_registration_id", JSonService.gson().toJson(gcmServerRegRequest).hashCode());
		edit.apply();
	}

	public static String getRegistrationId() {
		return getPreferences(JHubApp.me.getApplicationContext()).getString("registration_id", null);
	}
	
	private static Long getRegistrationIdTime() {
		SharedPreferences preferences = getPreferences(JHubApp.me.getApplicationContext());
		// A missing time reads as 0, so a device that never saved one counts as older than 12
		// hours.
		return preferences.getLong("registration_id_time", 0);
	}

	private static Integer getRequestHash() {
		SharedPreferences preferences = getPreferences(JHubApp.me.getApplicationContext());
		return preferences.getInt("request_gcm_registration_id", 0);
	}

	private static boolean needsUpdate() {
		ReqGcm gcmServerRegRequest = new ReqGcm();
		gcmServerRegRequest.setTicket(AccountUtil.getTicket());
		gcmServerRegRequest.setHostId(JHubApp.hostId);
		gcmServerRegRequest.setRegId(getRegistrationId());
		DeviceInfo.setDeviceInfo(gcmServerRegRequest);
		// The request is rebuilt the same way registerCloud and updateCloud build it, with the
		// stored id, so the hash matches only if nothing changed. The age limit is 12 × 3600 ×
		// 1000 = 43,200,000 ms; because of Math.abs, a stored time that far in the future also
		// triggers an update.
		return JSonService.gson().toJson(gcmServerRegRequest).hashCode() != getRequestHash()
				|| Math.abs(System.currentTimeMillis() - getRegistrationIdTime()) > 12 * 3600 * 1000;
	}
	
	public static void initCloudMessaging() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					try {
						if (getRegistrationId() == null) {
							registerCloud();
						} else if (needsUpdate()) {
							updateCloud();
						}
					} catch (Exception e) {
						logger.error("Unable to register or update cloud messaging information", e);
					}
				}
			}
		}).start();

		// The Firebase token is fetched separately and only logged; it is not part of the request
		// sent to the server.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					logger.warn("Fetching FCM registration token failed", task.getException());
					return;
				}

				String token = task.getResult();
				logger.debug("Firebase token: " + token);
			}
		});

	}

	private static boolean registerCloud() {
		String ticket = AccountUtil.getTicket();
		ReqGcm gcmServerRegRequest = new ReqGcm();
		gcmServerRegRequest.setTicket(ticket);
		gcmServerRegRequest.setHostId(JHubApp.hostId);
		DeviceInfo.setDeviceInfo(gcmServerRegRequest);
		SonCloudRegister serverGcmResponse = JHubServiceClient.parsePublicKey().registerCloud(ticket, gcmServerRegRequest);

		// A null or 0 error code counts as success. The hash is saved after the new id is put into
		// the request, so the next needsUpdate, which rebuilds the request with the stored id,
		// sees no change.
		if (serverGcmResponse.getErrorCode() == null || serverGcmResponse.getErrorCode() == 0) {
			logger.info("#registered CM with server OK.");
			saveRegistrationTime();
			saveRegistrationId(serverGcmResponse.getRegId());
			gcmServerRegRequest.setRegId(serverGcmResponse.getRegId());
			saveRequestHash(gcmServerRegRequest);
		} else {
			logger.info("failed register CM, error code is  " + serverGcmResponse.getErrorCode());
			return false;
		}
		return true;
	}

	private static void saveRegistrationTime() {
		SharedPreferences preferences = getPreferences(JHubApp.me.getApplicationContext());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong("registration_id_time", System.currentTimeMillis());
		edit.apply();
	}

	private static boolean updateCloud() {
		String ticket = AccountUtil.getTicket();
		ReqGcm gcmServerRegRequest = new ReqGcm();
		gcmServerRegRequest.setTicket(ticket);
		gcmServerRegRequest.setHostId(JHubApp.hostId);
		gcmServerRegRequest.setRegId(getRegistrationId());
		DeviceInfo.setDeviceInfo(gcmServerRegRequest);
		SonCloudRegister serverGcmResponse = JHubServiceClient.parsePublicKey().updateCloud(ticket, gcmServerRegRequest);
		if (serverGcmResponse.getErrorCode() == null || serverGcmResponse.getErrorCode() == 0) {
			logger.info("#updated CM with server OK.");
			saveRegistrationTime();
			// A different id from the server is stored and the hash is recomputed with it, and the
			// method returns true; with the same id the hash is still refreshed and false is
			// returned.
			if (!serverGcmResponse.getRegId().equals(getRegistrationId())) {
				saveRegistrationId(serverGcmResponse.getRegId());
				gcmServerRegRequest.setRegId(serverGcmResponse.getRegId());
				saveRequestHash(gcmServerRegRequest);
				return true;
			} else {
				saveRequestHash(gcmServerRegRequest);
				return false;
			}
		} else {
			logger.info("failed update CM, error code is  " + serverGcmResponse.getErrorCode());
			// For error 185 the stored id is cleared, since putting null removes the key, and a
			// fresh registration is tried, whose result is returned. Other errors save nothing, so
			// the next run tries again.
			if (serverGcmResponse.getErrorCode() == 185) {
				saveRegistrationId(null);
				return registerCloud();
			}
		}
		return false;
	}
}
