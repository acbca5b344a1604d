/*
 * Streams a DASH title, with optional IMA ads, resume, a next-item panel and a hand-off to a
 * floating window. initializePlayer builds the player with a media source factory that returns the
 * activity's ads loader for ad insertion. It sets the ad tag from the intent, seeks to the saved
 * position and prepares the player. The listener refreshes the quality lists and the shown
 * formats, and at the end it either shows the next-item panel or clears the position and closes.
 * The panel and control callbacks either close with a result for the next item or move playback
 * into MovieStandOutWindow.
 */
package net.melsafen.jhub.jstore.player;

import android.content.Intent;
import android.os.Bundle;

import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.player.ui.PlayerControlView;
import net.melsafen.jhub.jstore.player.ui.PlayerNextItemView;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.MovieStandOutWindow;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.views.Toaster;

public class StreamPlayerActivity extends BasePlayerActivity implements PlayerNextItemView.NextItemListener,
        PlayerControlView.BtnListener {

    /**
     * Dismissing the next-item panel ends the session, so the saved position is dropped.
     */
    @Override
    public void onDismissed() {
        clearResumePosition();
        finish();
    }

    @Override
    public void onPlayItem(SonItem nextItem) {
        clearResumePosition();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("nextItem", nextItem);
        setResult(50, resultIntent);
        finish();
    }

    @Override
    public void onStandOutRequested() {
        // Without the overlay permission, the activity shows the permission dialog with request
        // code 1 and stays open.
        if (PermissionHelper.canDrawOverlays()) {
            // Saving player position before any action
            if (player != null) {
                AppService.getInstance().savePlayerPosition(contentId, player.getCurrentPosition());
            }
            wei.mark.standout.a.c(this, MovieStandOutWindow.class, 0);

            Bundle data = new Bundle();
            // contentId must be non-null here, because unboxing a null Long would throw.
            data.putLong("PARAM_UUID", contentId);
            data.putString("PARAM_CONTENT", contentUri.toString());

            if (ads != null) {
                data.putSerializable("PARAM_PLAYER_ADS", ads);
            }
            data.putBoolean("PARAM_PREMIUM_DATE", isPremiumDate());
            // The Bundle passes the id, the content URI, any ads and the premium flag to
            // MovieStandOutWindow through wei.mark.standout.a, and then this activity closes.
            wei.mark.standout.a.b(this, MovieStandOutWindow.class, 0, 0, data, null, 0);

            finish();
        } else {
            PermissionHelper.showOverlayPermissionDialog(this, 1, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already built the player by the time the lines below run.
        super.onCreate(savedInstanceState);

        wei.mark.standout.a.a(this, MovieStandOutWindow.class);
        Toaster.makeText(this, getString(R.string.quality_depend_on_bandwidth), 0).show();
        if (isPremiumDate()) {
            Toaster.makeColoredText(this, getString(R.string.bandwidth_des), 1, 48, R.color.warning_install_color, R.color.white).show();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.play_stream;
    }

    @Override
    protected void initializePlayer() {
        if (player == null) {
            // Created before the media source factory, whose lambda returns this same loader for
            // every ads configuration.
            adsLoader = new ImaAdsLoader.Builder(this).build();
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
            trackSelector = new DefaultTrackSelector(this);
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

            int minBufferAudio = 1000;
            int minBufferVideo = 2000;

            loadControlBuilder.setBufferDurationsMs(50000, // DEFAULT_MIN_BUFFER_MS,
                                 50000, // DEFAULT_MAX_BUFFER_MS,
                                 minBufferAudio,
                                 minBufferVideo);

            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name))));
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            // The player view serves as the ad view provider for the ad overlay.
            mediaSourceFactory.setLocalAdInsertionComponents(adsConfiguration -> adsLoader, playerView);

            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
            builder.setTrackSelector(trackSelector);
            builder.setBandwidthMeter(bandwidthMeter);
            builder.setMediaSourceFactory(mediaSourceFactory);
            builder.setLoadControl(loadControlBuilder.build());
            player = builder.build();
            playerView.setPlayer(player);

            // The IMA loader needs the player set before playback starts.
            adsLoader.setPlayer(player);

            // Create the MediaItem to play, specifying the content URI and ad tag URI.
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            mediaItemBuilder.setUri(contentUri);

            // With no extra, or a null value, the item has no ads configuration and plays without
            // ads.
            if (getIntent().hasExtra("PARAM_PLAYER_VAST_ADS")) {
                String adsTag = getIntent().getStringExtra("PARAM_PLAYER_VAST_ADS");
                if (adsTag != null) {
                    mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(adsTag)).build());
                }
            }
            MediaItem mediaItem = mediaItemBuilder.build();

            DashMediaSource contentMediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            player.setMediaSource(contentMediaSource, false);
            // setMediaItem replaces the playlist, so the item actually played is built by
            // mediaSourceFactory, where the ads configuration is handled.
            player.setMediaItem(mediaItem);

            AudioAttributes.Builder parametersBuilder = new AudioAttributes.Builder();
            parametersBuilder.setUsage(1);
            parametersBuilder.setContentType(3);
            AudioAttributes parameters = parametersBuilder.build();

            player.setAudioAttributes(parameters, true);
            player.setPlayWhenReady(true);
            player.addAnalyticsListener(new StreamPlayerEventListener(contentId, trackSelector));
            playerView.setPlayer(player);

            if (ads != null) {
                // Used only when the intent carried ads.
                playerView.setAds(ads.getAds());
            }
            if (nextItem != null) {
                // The panel and its callbacks are set up only when the intent supplied a next
                // item.
                playerView.setNextItem(nextItem);
                playerView.setNextItemListener(this);
            }
            playerView.setBtnListenerListener(this);
        }

        // The seek happens before prepare, and a null position starts from the beginning.
        if (resumePosition != null) {
            player.seekTo(resumePosition);
        }
        player.prepare();
    }

    private class StreamPlayerEventListener extends PlayerWatchTracker {

        public StreamPlayerEventListener(Long uuid, MappingTrackSelector trackSelector) {
            super(uuid, trackSelector);
        }

        @Override
        public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
            super.onTracksChanged(eventTime, tracks);
            // Reads the outer activity's selector explicitly, since the constructor argument is
            // passed only to the parent class.
            DashQualityManager.getInstance().loadTracks(StreamPlayerActivity.this.trackSelector);
        }

        @Override
        public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
            super.onDownstreamFormatChanged(eventTime, mediaLoadData);
            // 1: audio track, 0 and 2: default and video tracks
            switch (mediaLoadData.trackType) {
            case 0:
            case 2:
                StreamPlayerActivity.this.playerView.updateVideoFormat(mediaLoadData.trackFormat);
                break;
            case 1:
                StreamPlayerActivity.this.playerView.updateAudioFormat(mediaLoadData.trackFormat);
                break;
            }
        }

        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int playbackState) {
            super.onPlaybackStateChanged(eventTime, playbackState);
            // 3: ready, 4: ended
            if (playbackState == 3 && StreamPlayerActivity.this.playerView.hasNextItem()) {
                // When playback becomes ready again, a visible next-item panel is hidden. At the
                // end, the panel is shown instead of closing whenever a next item exists.
                StreamPlayerActivity.this.playerView.hideNextItem();
            } else if (playbackState == 4) {
                if (StreamPlayerActivity.this.playerView.hasNextItem()) {
                    StreamPlayerActivity.this.playerView.showNextItem();
                } else {
                    clearResumePosition();
                    finish();
                }
            }
        }
    }
}
