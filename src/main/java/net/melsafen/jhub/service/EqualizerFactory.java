package net.melsafen.jhub.service;

import android.content.Context;
import android.media.audiofx.Equalizer;

/**
 * The equalizer on the shared player's audio session, made once.
 */
public class EqualizerFactory {

    private static Equalizer equalizer;

    public static synchronized Equalizer getEqualizer(Context context) {
        if (equalizer == null) {
            equalizer = new Equalizer(0, PlayerProvider.getPlayer(context).getAudioSessionId());
        }
        return equalizer;
    }
}
