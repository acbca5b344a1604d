/*
 * Keeps one shared map of two theme styles, "DAY" and "NIGHT", built on the first getInstance
 * call. Both get 10 dp of padding on every side, converted to pixels with the display density, and
 * differ only in color and the dark flag.
 */
package net.melsafen.jhub.theme;

import android.graphics.Color;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class ThemeCache {

    private static ThemeCache instance;

    /**
     * The metrics matter only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static ThemeCache getInstance(DisplayMetrics metrics) {
	if (instance == null)
	    instance = new ThemeCache(metrics);

	return instance;
    }

    private HashMap<String, ThemeStyle> styles = new HashMap<String, ThemeStyle>();

    private ThemeCache(DisplayMetrics metrics) {

	ThemeStyle day = new ThemeStyle();
	// The cast truncates: a density of 2.625 gives 26.25, stored as 26 pixels.
	day.paddingLeft = (int) (10 * metrics.density);
	day.paddingTop = (int) (10 * metrics.density);
	day.paddingRight = (int) (10 * metrics.density);
	day.paddingBottom = (int) (10 * metrics.density);
	day.color = Color.WHITE;
	day.dark = false;
	styles.put("DAY", day);

	ThemeStyle night = new ThemeStyle();
	night.paddingLeft = (int) (10 * metrics.density);
	night.paddingTop = (int) (10 * metrics.density);
	night.paddingRight = (int) (10 * metrics.density);
	night.paddingBottom = (int) (10 * metrics.density);
	night.color = Color.BLACK;
	night.dark = true;
	styles.put("NIGHT", night);
    };

    /**
     * Returns null for any id other than "DAY" or "NIGHT"; the returned object is shared, so
     * changes to it affect every caller.
     */
    public ThemeStyle getStyle(String id) {
	return styles.get(id);
    }
}
