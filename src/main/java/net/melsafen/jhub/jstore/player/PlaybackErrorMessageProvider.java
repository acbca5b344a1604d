package net.melsafen.jhub.jstore.player;

import android.util.Pair;

import d.b.a.b.c4.e0;
import d.b.a.b.d4.o;
import d.b.a.b.s2;
import d.b.a.b.w1;
import d.b.a.b.w3.u;
import d.b.a.b.w3.w;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;

public class PlaybackErrorMessageProvider implements o<s2> {

    @Override
    public Pair<Integer, String> a(s2 throwable) {
        String errorString = JHubApp.me.getString(R.string.fbreader_videoPlayerNotFound);
        // The connection message is used only when d_4 is 0 and the cause is e0.c_2. Any other
        // cause in that case keeps the default message.
        if (throwable instanceof w1 && ((w1) throwable).d_4 == 0) {
            Throwable cause = throwable.getCause();
            if (cause instanceof e0.c_2) {
                errorString = JHubApp.me.getString(R.string.error_connecting);
            }
        } else {
            Throwable cause = throwable.getCause();
            if (cause instanceof u.a) {
                u.a decoderInitializationException = (u.a) cause;

                // When field e is set, the "instantiate" message wins. Otherwise flag c chooses
                // the "secure decoder" wording.
                if (decoderInitializationException.e == null) {
                    if (decoderInitializationException.getCause() instanceof w.c_2) {
                        errorString = "Unable to query device decoders";
                    } else if (decoderInitializationException.c) {
                        errorString = "This device does not provide a secure decoder for " + decoderInitializationException.a;
                    } else {
                        errorString = "This device does not provide a decoder for " + decoderInitializationException.a;
                    }
                } else {
                    errorString = "Unable to instantiate decoder " + decoderInitializationException.e;
                }
            }
        }

        // The first element is always 0.
        return Pair.create(0, errorString);
    }
}
