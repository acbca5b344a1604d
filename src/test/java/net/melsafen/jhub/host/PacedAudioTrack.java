package net.melsafen.jhub.host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack counts each frame written as played at once, so ExoPlayer plays a file to
 * its end as fast as it can write it, whatever the clock. This track plays the frames written as the
 * main looper's clock runs (the clock the tests' waits run), as a device's track plays them in time.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {

    @RealObject
    AudioTrack track;

    /** Frames played before the last start, and the clock's time of that start (-1 while not playing). */
    long played;
    long startedMs = -1;

    long byClock() {
        return played + (startedMs < 0 ? 0 : (SystemClock.uptimeMillis() - startedMs) * track.getSampleRate() / 1000);
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), byClock());
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (startedMs < 0)
            startedMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        played = Math.min(super.getPlaybackHeadPosition(), byClock());
        startedMs = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        played = 0;
        startedMs = startedMs < 0 ? -1 : SystemClock.uptimeMillis();
    }
}
