/*
 * A settings row backed by a string preference. array holds label/value pairs; the stored value
 * picks an index, and saving writes the value at a chosen index. Switch rows treat index 0 as off
 * and 1 as on. Action rows built with a Runnable get an empty array and no key.
 */
package net.melsafen.jhub.util;

import android.Manifest;

import net.melsafen.jhub.JHubApp;
import app.db.entity.Entity;

public class SettingsItem implements Entity {

	public String title;
	public String description;
	public String prefsKey;
	public boolean disabled = false;
	private boolean isSwitch = false;

	public Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	String[][] array;

	private Runnable runOnClick;

	public String getCurrentValueLabel() {
		return array[getSelectedIndex()][0];
	}

	public String[] getItems() {
		if (array == null)
			return null;
		String[] res = new String[array.length];
		int i = 0;
		for (String[] pair : array) {
			res[i++] = new String(pair[0]);
		}
		return res;
	}

	public Runnable getRunOnClick() {
		return runOnClick;
	}

	/**
	 * Returns the first pair whose value equals the stored string; a missing or unmatched value
	 * yields 0. For example, with pairs {Off,"0"},{On,"1"} and "1" stored, the result is 1.
	 */
	public int getSelectedIndex() {
		String storedVal = PreferenceStore.getStringPref(JHubApp.me, prefsKey);
		int i = 0;
		for (String[] pair : array) {
			if (pair[1].equals(storedVal))
				return i;
			i++;
		}
		return 0;
	}

	public boolean isChecked() {
		if (prefsKey != null) {
			if (prefsKey.equals("PREFS_KEEP_DOWNLOADED_FREE_APKS")) {
				if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// turn the switch back off while the storage permission is missing
					saveToPrefs(0);
				}
			}
		}
		return getSelectedIndex() == 1;
	}

	public boolean isSwitch() {
		return isSwitch;
	}

	/**
	 * The value is used as an index into array. Saving the badge setting also triggers an update
	 * broadcast.
	 */
	public void saveToPrefs(long value) {
		PreferenceStore.putStringPref(JHubApp.me, prefsKey, array[(int) value][1]);
		if (prefsKey.equals("PREFS_SETTINGS_BADGE")) {
			BroadcastHelper.notifyUpdates();
		}
	}

	public void setArray(String[][] array) {
		this.array = array;
	}

	public SettingsItem(String title, String description, Runnable runOnClick) {
		this.title = title;
		this.description = description;
		this.runOnClick = runOnClick;
		array = new String[0][0];
	}

	public SettingsItem(String title, String description, String prefsKey, String[][] array, boolean isSwitch) {
		this.title = title;
		this.prefsKey = prefsKey;
		this.description = description;
		this.array = array;
		this.isSwitch = isSwitch;
	}

	/**
	 * (n + 1) % 2 turns 0 into 1 and 1 into 0. The result comes from isChecked, so it can read
	 * false again when that check resets the switch. Rows that are not switches save nothing.
	 */
	public boolean toggle() {
		if (isSwitch) {
			int n = getSelectedIndex();
			saveToPrefs((n + 1) % 2);
			return isChecked();
		}
		return false;
	}

}
