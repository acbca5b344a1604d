/*
 * Turns a playback error into the single message that the player view shows. Errors that match no
 * case keep the default "player not found" text. Source errors caused by an HTTP failure get a
 * connection message. Other errors caused by a decoder initialization failure get an English
 * description of the decoder problem.
 */
package net.melsafen.jhub.jstore.player;

import android.util.Pair;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;

public class PlaybackErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

    @Override
    public Pair<Integer, String> getErrorMessage(PlaybackException throwable) {
        // The default for every error that matches no branch below.
        String errorString = JHubApp.me.getString(R.string.fbreader_videoPlayerNotFound);
        // The connection message is used only when type is 0 and the cause is HttpDataSourceException. Any other
        // cause in that case keeps the default message.
        if (throwable instanceof ExoPlaybackException && ((ExoPlaybackException) throwable).type == 0) {
            Throwable cause = throwable.getCause();
            if (cause instanceof HttpDataSource.HttpDataSourceException) {
                errorString = JHubApp.me.getString(R.string.error_connecting);
            }
        } else {
            Throwable cause = throwable.getCause();
            // Only the direct cause is inspected, so a decoder failure wrapped more deeply keeps
            // the default text.
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;

                // When codecInfo is set, the "instantiate" message wins. Otherwise secureDecoderRequired chooses
                // the "secure decoder" wording.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = "Unable to query device decoders";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = "This device does not provide a secure decoder for " + decoderInitializationException.mimeType;
                    } else {
                        errorString = "This device does not provide a decoder for " + decoderInitializationException.mimeType;
                    }
                } else {
                    errorString = "Unable to instantiate decoder " + decoderInitializationException.codecInfo;
                }
            }
        }

        // The integer in the pair is 0 for every message.
        return Pair.create(0, errorString);
    }
}
