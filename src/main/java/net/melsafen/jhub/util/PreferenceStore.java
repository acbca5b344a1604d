/*
 * Reads and writes app settings in the default SharedPreferences, with a static table of fallback
 * strings for string reads. Every method opens the default preferences from the given Context, and
 * writes go through apply(), which updates the in-memory values at once and saves to disk in the
 * background. Only the string getters that take no explicit default consult the table. A scope
 * suffix is appended to the key, so one setting can hold a separate value per scope.
 */
package net.melsafen.jhub.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import app.download.logging.LoggerFactory;

public class PreferenceStore {

    static {
        LoggerFactory l = LoggerFactory.getInstance();
        l.getLogger("UserPrefs");
    }

    /**
     * Fallback values keyed by the full stored key, including any scope suffix. They are all
     * strings and are used only by getStringPref and getScopedStringPref. For example,
     * "PREFS_SETTINGS_CACHE" falls back to "0" for a string read, but getIntPref on that key still
     * returns the caller's default.
     */
    public static HashMap<String, String> defaults;

    static {
        defaults = new HashMap<>();
        defaults.put("PREFS_SORT_", "n");
        defaults.put("PREFS_NATIONAILTY_", "d");
        defaults.put("PREFS_PAYMENT", "d");
        defaults.put("PREFS_SORT_LOCAL_", "CON_NAME");
        defaults.put("PREFS_SORT_LOCAL_BOOK", "CON_INSTALL_DATE");
        defaults.put("PREFS_SORT_LOCAL_MAGAZINE", "CON_PUBLISH_DATE");
        defaults.put("defaultfont", "BZar");
        defaults.put("readtheme", "DAY");
        defaults.put("shakecontrol", "DIS");
        defaults.put("PREFS_SETTINGS_CACHE", "0");

        defaults.put("PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "0");
        defaults.put("PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix", "259200000");
        defaults.put("PREFS_SETTINGS_UPDATE_SCHEDULE", "false");
        defaults.put("PREFS_SHORTCUT_D", "false");
        defaults.put("PREFS_SETTINGS_BADGE", "0");
        defaults.put("PREFS_MOVIE_PLAYER", "2");
        defaults.put("PREFS_INCREMENTAL_UPDATE", "0");
        defaults.put("PREFS_KEEP_DOWNLOADED_FREE_APKS", "false");
        defaults.put("PREFS_SHOW_UPDATE_ALL_IN_NOTIF", "true");
    }

    /**
     * The caller's default applies, not the table. A key stored with another type makes
     * SharedPreferences throw ClassCastException, so each key must be written and read as one
     * type.
     */
    public static int getIntPref(Context c, String key, int def) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return p.getInt(key, def);
    }

    /**
     * The default is the table entry for the key, or null if there is none.
     */
    public static String getStringPref(Context c, String key) {
        return getScopedStringPref(c, key, null);
    }

    /**
     * Reads key+scope. The default is the table entry for key+scope, or else the entry for the
     * bare key. For example, key "PREFS_SORT_LOCAL_" with scope "BOOK" reads
     * "PREFS_SORT_LOCAL_BOOK" and falls back to "CON_INSTALL_DATE". With scope "VIDEO" there is no
     * entry, so it falls back to "CON_NAME".
     */
    public static String getScopedStringPref(Context c, String key, String scope) {
        // A null scope means the bare key, so this matches getStringPref.
        if (scope == null)
            scope = "";
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        String defV = defaults.get(key);
        String scopedDef = defaults.get(key + scope);
        return p.getString(key + scope, scopedDef != null ? scopedDef : defV);
    }

    /**
     * Writes under key+scope, the same key the scoped getter reads, so a value saved with scope
     * "BOOK" is only seen with that scope.
     */
    public static void putScopedStringPref(Context c, String key, String scope, String value) {
        if (scope == null)
            scope = "";
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        p.edit().putString(key + scope, value).apply();
    }

    public static boolean getBooleanPref(Context c, String key, boolean def) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return p.getBoolean(key, def);
    }

    /**
     * Bypasses the table, so only the given default is returned when the key is unset.
     */
    public static String getStringOrDefault(Context c, String key, String defaultStringPref) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return p.getString(key, defaultStringPref);
    }

    public static void removePref(Context c, String key) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        p.edit().remove(key).apply();
    }

    public static void putIntPref(Context c, String key, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        p.edit().putInt(key, value).apply();
    }

    public static void putBooleanPref(Context c, String key, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        p.edit().putBoolean(key, value).apply();
    }

    /**
     * Same as a scoped write with no scope, so the value lands under the bare key.
     */
    public static void putStringPref(Context c, String key, String value) {
        putScopedStringPref(c, key, null, value);
    }
}
