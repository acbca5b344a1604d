/*
 * Holds reader settings: loadPrefs reads the default font and reading theme from preferences into
 * fields, and a separate flag mask is managed in memory only. Nothing is written back.
 */
package net.melsafen.jhub.util;

import android.content.Context;

public class ReaderPrefs {

	private Context context;
	private String readTheme;
	private String font;
	private int flags;

	public ReaderPrefs(Context context) {
		this.context = context;
	}

	public void clearFlags() {
		this.flags = 0;
	}

	/**
	 * Bits are ORed in, so adding the same flag twice changes nothing. For example, adding 1 and
	 * then 4 gives 5.
	 */
	public void addFlags(int flag) {
		flags |= flag;
	}

	public String getFont() {
		return font;
	}

	public int getFlags() {
		return flags;
	}

	public String getReadTheme() {
		return readTheme;
	}

	public void loadPrefs() {
		font = PreferenceStore.getStringPref(context, "defaultfont");
		readTheme = PreferenceStore.getStringPref(context, "readtheme");
		if ("DAY".equals(readTheme) || "NIGHT".equals(readTheme)) {
			// the shake setting is read but its value is not used
			PreferenceStore.getStringPref(context, "shakecontrol");
		}
	}

}
