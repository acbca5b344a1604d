/*
 * Builds server URLs from two hosts held in static fields. The https host serves downloads and
 * streams under ws/dl, and the resource host serves images and files under ws/resource.
 * loadHttpsHost and loadResourceHost fill these fields from preferences, with default hosts as a
 * fallback, and must run before any builder, because the builders read the fields directly. The
 * setters write only the preference, so a new host takes effect at the next load call. Paths are
 * appended with no leading slash, so a host must end with one, as both defaults do.
 */
package net.melsafen.jhub.jstore.service;

import net.melsafen.jhub.AdsOperation;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.util.PreferenceStore;

public class ServerUrls {

	/**
	 * Set only by loadHttpsHost. getHttpHost, getMessagingUrl and each ws/dl builder read it.
	 */
	private static String httpsHost;
	private static String resourceHost;

	public static String getHttpsHost() {
		return httpsHost;
	}

	public static String adImageUrl(long adsId) {
		return getResourceHost() + "ws/resource/adv/image/" + adsId;
	}

	public static String musicPreviewUrl(long itemId, long mediaSonId) {
		return getResourceHost() + "ws/resource/music/preview/" + itemId + "/" + mediaSonId;
	}

	public static String proAvatarUrl(Long accountId) {
		return getResourceHost() + "ws/resource/proAvatar/" + accountId;
	}

	public static String audioPlaylistUrl(Long itemId, String packageName) {
		return getHttpsHost() + "ws/dl/audio/" + packageName + "/" + itemId + ".m3u8";
	}

	public static String iconUrl(String packageName, long mainOrSubType, Long subId) {
		// subId is appended only when it is neither null nor 0. For example, ("a.b", 3, 0L) gives
		// ".../icon/a.b/3", and ("a.b", 3, 7L) gives ".../icon/a.b/3/7".
		return getResourceHost() + "ws/resource/icon/" + packageName + "/" + mainOrSubType + (subId != null && subId != 0 ? "/" + subId : "");
	}

	public static String bannerUrl(String packageName, long mainOrSubType, Long subId, int devDensity) {
		// A devDensity of 0 selects the low path, and any other value selects the high path.
		// Unlike iconUrl, a subId of 0 is still appended here.
		return devDensity == 0 ? getResourceHost() + "ws/resource/banner/low/" + packageName + "/" + mainOrSubType
				+ (subId != null ? "/" + subId : "") : getResourceHost() + "ws/resource/banner/high/" + packageName + "/"
						+ mainOrSubType + (subId != null ? "/" + subId : "");
	}

	public static String coverUrl(String packageName, Long itemId) {
		return getResourceHost() + "ws/resource/cover/" + packageName + "/" + itemId;
	}

	public static String trailerUrl(String packageName, Long itemId, Long contentType, Long trailerId) {
		// Each optional segment is appended only when it is non-null. If contentType is null and
		// trailerId is 5, the URL ends ".../item/5", so trailerId takes the third slot.
		return getResourceHost() + "ws/resource/trailer/" + packageName + "/" + itemId + (contentType != null ? "/" + contentType : "")
				+ (trailerId != null ? "/" + trailerId : "");
	}

	public static String contentUrl(Object packageName, Object path) {
		// Both arguments are turned into text by string concatenation, so any object can be
		// passed.
		return getHttpsHost() + "ws/dl/content/" + packageName + (path != null ? "/" + path : "");
	}

	public static String shareCardUrl(String imageAgency, String packageName, long sample, int type, Long reviewId) {
		return getResourceHost() + "ws/resource/sc/" + imageAgency + "/" + packageName + "/" + sample + "/" + type + "/" + reviewId;
	}

	/**
	 * A null host is ignored. The httpsHost field keeps its value until loadHttpsHost runs again.
	 */
	public static void setHttpsHost(String host) {
		if (host != null)
			PreferenceStore.putStringPref(JHubApp.me, "PREFS_HOST_HTTPS", host);
	}

	public static String getResourceHost() {
		return resourceHost;
	}

	public static String assetUrl(long assetId) {
		return getResourceHost() + "ws/resource/asset/" + assetId;
	}

	public static String movieDashUrl(Long itemId, String packageName) {
		return getHttpsHost() + "ws/dl/movie/" + packageName + "/" + itemId + ".mpd";
	}

	public static String genreIconUrl(String packageName, long mainOrSubType, Long subId) {
		return getResourceHost() + "ws/resource/gicon/" + packageName + "/" + mainOrSubType + (subId != null && subId != 0 ? "/" + subId : "");
	}

	public static void setResourceHost(String host) {
		if (host != null)
			PreferenceStore.putStringPref(JHubApp.me, "PREFS_RES_HTTP", host);
	}

	public static String getHttpHost() {
		return getHttpsHost().replaceFirst("https", "http");
	}

	public static String avatarUrl(long accountIdSale) {
		return getResourceHost() + "ws/resource/avatar/" + accountIdSale;
	}

	public static String categoryUrl(long categoryId) {
		return getResourceHost() + "ws/resource/category/" + AdsOperation.LIFE_ADS + "/" + categoryId;
	}

	public static void loadHttpsHost() {
		// The default is used when the preference is absent.
		httpsHost = PreferenceStore.getStringOrDefault(JHubApp.me, "PREFS_HOST_HTTPS", "https://mobi.store.example/");
	}

	public static void loadResourceHost() {
		resourceHost = PreferenceStore.getStringOrDefault(JHubApp.me, "PREFS_RES_HTTP", "http://res.store.example/");
	}

	/** A clip frame picture by the path the server gave for it. */
	public static String getScreenShotUrl(String path) {
		return getResourceHost() + "ws/resource/screenshot/" + path;
	}

	/** The web socket of the chat messages: the PREFS_HOST_MESSAGING preference, else on the https host. */
	public static String getMessagingUrl() {
		return PreferenceStore.getStringOrDefault(JHubApp.me, "PREFS_HOST_MESSAGING", getHttpsHost().replaceFirst("https", "wss") + "ws/messaging");
	}

}
