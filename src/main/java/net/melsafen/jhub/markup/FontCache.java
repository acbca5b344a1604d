/*
 * Caches one Typeface per font name, loaded from the app assets at "fonts/<name>.ttf" on first
 * request and returned from the static map on later calls.
 */
package net.melsafen.jhub.markup;

import android.graphics.Typeface;

import java.util.HashMap;

import net.melsafen.jhub.JHubApp;

public class FontCache {
    private static HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(String fontName) {
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(JHubApp.me.getAssets(), "fonts/" + fontName + ".ttf");
            cache.put(fontName, typeface);

        }
        return typeface;
    }
}
