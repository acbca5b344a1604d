package net.melsafen.jhub.jstore.player;

import d.b.a.b.b4.o;
import d.b.a.b.q3.j1;

import net.melsafen.jhub.jstore.service.AppService;

public class MoviePlayerActivity extends TrailerPlayerActivity {

    @Override
    protected void loadResumePosition() {
        // Replaces the trailer's null so that a movie resumes from the position AppService stored
        // under contentId.
        resumePosition = AppService.getInstance().getPlayerPosition(contentId);
    }

    @Override
    public void attachPlayerListener() {
        // This overrides the hook in TrailerPlayerActivity so that watch time is tracked against
        // contentId.
        player.b(new MoviePlayerEventListener(contentId, trackSelector));
    }

    private class MoviePlayerEventListener extends PlayerWatchTracker {
        public MoviePlayerEventListener(Long uuid, o trackSelector) {
            super(uuid, trackSelector);
        }

        @Override
        public void e(j1.a eventTime, int playbackState) {
            super.e(eventTime, playbackState);
            // 4: playback ended
            if (playbackState == 4) {
                // The stored position is dropped at the end, so the next open starts from the
                // beginning.
                clearResumePosition();
                finish();
            }
        }
    }
}
