/*
 * Converts density-independent pixels to screen pixels by multiplying dp by the display density of
 * the given context and rounding to the nearest int, so 3 dp at density 1.5 gives 4.5, which
 * rounds to 5.
 */
package net.melsafen.jhub.jmedia.wavebar.soundParser;

import android.content.Context;

public class WaveformUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
