/*
 * Plays a single progressive media file from contentUri over HTTP with the app's user agent and
 * closes when playback ends. The player is built once. Then it seeks if resumePosition is set and
 * is prepared. For trailers, resumePosition is always null. loadResumePosition and
 * attachPlayerListener are the hooks MoviePlayerActivity overrides to add resume and watch
 * tracking.
 */
package net.melsafen.jhub.jstore.player;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import net.melsafen.jhub.charkhune.R;

public class TrailerPlayerActivity extends BasePlayerActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.play_trailer;
    }

    @Override
    protected void loadResumePosition() {
        // Always null here, so initializePlayer never seeks.
        resumePosition = null;
    }

    @Override
    protected void initializePlayer() {
        if (player == null) {
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
            trackSelector = new DefaultTrackSelector(this);
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

            // The 1000 and 2000 values are the playback-start and after-rebuffer thresholds in ms,
            // and 50000 is both the minimum and the maximum buffer.
            loadControlBuilder.setBufferDurationsMs(50000, // DEFAULT_MIN_BUFFER_MS,
                    50000, // DEFAULT_MAX_BUFFER_MS,
                    1000,
                    2000);

            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
            builder.setTrackSelector(trackSelector);
            builder.setBandwidthMeter(bandwidthMeter);
            builder.setLoadControl(loadControlBuilder.build());
            player = builder.build();

            // Uses a progressive source, which plays a plain file rather than an adaptive
            // manifest.
            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))));
            mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(contentUri));
            player.setMediaSource(mediaSource, false);

            AudioAttributes.Builder parametersBuilder = new AudioAttributes.Builder();
            parametersBuilder.setUsage(1);
            parametersBuilder.setContentType(3);
            AudioAttributes parameters = parametersBuilder.build();

            player.setAudioAttributes(parameters, true);
            player.setPlayWhenReady(true);

            // Called once per player creation and before the view is attached. An override
            // replaces this listener rather than adding a second one.
            attachPlayerListener();
            playerView.setPlayer(player);
        }

        if (resumePosition != null) {
            player.seekTo(resumePosition);
        }
        // Runs on every call, including when the player already existed.
        player.prepare();
    }

    public void attachPlayerListener() {
        player.addAnalyticsListener(new TrailerPlayerEventListener(trackSelector));
    }

    private class TrailerPlayerEventListener extends EventLogger {
        /**
         * The selector argument is not used.
         */
        public TrailerPlayerEventListener(MappingTrackSelector trackSelector) {
            super();
        }

        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int playbackState) {
            super.onPlaybackStateChanged(eventTime, playbackState);
            // 4: playback ended
            if (playbackState == 4) {
                finish();
            }
        }
    }
}
