package net.melsafen.jhub.jstore.player;

import d.b.a.b.b4.k;
import d.b.a.b.b4.o;
import d.b.a.b.c4.x;
import d.b.a.b.c4.z;
import d.b.a.b.d4.p0;
import d.b.a.b.i3;
import d.b.a.b.j2;
import d.b.a.b.q3.j1;
import d.b.a.b.r3.p;
import d.b.a.b.s1;
import d.b.a.b.z3.x0;

import net.melsafen.jhub.charkhune.R;

public class TrailerPlayerActivity extends BasePlayerActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.play_trailer;
    }

    @Override
    protected void loadResumePosition() {
        // Trailers never resume. MoviePlayerActivity overrides this to load the stored position.
        resumePosition = null;
    }

    @Override
    protected void initializePlayer() {
        if (player == null) {
            x bandwidthMeter = x.a(this);
            trackSelector = new k(this);
            s1.a loadControlBuilder = new s1.a();

            loadControlBuilder.a(50000, // DEFAULT_MIN_BUFFER_MS,
                    50000, // DEFAULT_MAX_BUFFER_MS,
                    1000,
                    2000);

            i3.b_2 builder = new i3.b_2(this);
            builder.a(trackSelector);
            builder.a(bandwidthMeter);
            builder.a(loadControlBuilder.a());
            player = builder.a();

            // Unlike the live and stream players, this does not build a DashMediaSource.
            x0.b_2 mediaSourceFactory = new x0.b_2(new z(this, p0.a(this, getString(R.string.app_name))));
            mediaSource = mediaSourceFactory.a(j2.a(contentUri));
            player.a(mediaSource, false);

            p.b_2 parametersBuilder = new p.b_2();
            parametersBuilder.d(1);
            parametersBuilder.b(3);
            p parameters = parametersBuilder.a();

            player.a(parameters, true);
            player.b(true);

            // This is a hook so subclasses can attach a different listener. MoviePlayerActivity
            // uses it for watch tracking.
            attachPlayerListener();
            playerView.setPlayer(player);
        }

        // This stays null here unless a subclass's loadResumePosition sets it.
        if (resumePosition != null) {
            player.seekTo(resumePosition);
        }
        player.prepare();
    }

    public void attachPlayerListener() {
        player.b(new TrailerPlayerEventListener(trackSelector));
    }

    private class TrailerPlayerEventListener extends d.b.a.b.d4.p {
        public TrailerPlayerEventListener(o trackSelector) {
            super(trackSelector);
        }

        @Override
        public void e(j1.a eventTime, int playbackState) {
            super.e(eventTime, playbackState);
            // 4: playback ended
            if (playbackState == 4) {
                // The trailer ends the activity when playback ends and saves no position.
                finish();
            }
        }
    }
}
