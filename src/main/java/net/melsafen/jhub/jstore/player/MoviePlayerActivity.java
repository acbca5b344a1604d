/*
 * Plays a movie like TrailerPlayerActivity, but resumes from the position AppService stored for
 * contentId. It also installs a PlayerWatchTracker listener in place of the trailer listener.
 */
package net.melsafen.jhub.jstore.player;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import net.melsafen.jhub.jstore.service.AppService;

public class MoviePlayerActivity extends TrailerPlayerActivity {

    @Override
    protected void loadResumePosition() {
        resumePosition = AppService.getInstance().getPlayerPosition(contentId);
    }

    @Override
    public void attachPlayerListener() {
        player.addAnalyticsListener(new MoviePlayerEventListener(contentId, trackSelector));
    }

    private class MoviePlayerEventListener extends PlayerWatchTracker {
        public MoviePlayerEventListener(Long uuid, MappingTrackSelector trackSelector) {
            super(uuid, trackSelector);
        }

        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int playbackState) {
            super.onPlaybackStateChanged(eventTime, playbackState);
            // 4: playback ended
            if (playbackState == 4) {
                // The stored position is cleared before closing, so the next opening starts from
                // the beginning.
                clearResumePosition();
                finish();
            }
        }
    }
}
