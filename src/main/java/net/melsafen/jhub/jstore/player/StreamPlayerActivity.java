package net.melsafen.jhub.jstore.player;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

import d.b.a.b.b4.k;
import d.b.a.b.b4.o;
import d.b.a.b.b4.q;
import d.b.a.b.c4.x;
import d.b.a.b.c4.z;
import d.b.a.b.d4.p0;
import d.b.a.b.j2;
import d.b.a.b.q3.j1;
import d.b.a.b.r3.p;
import d.b.a.b.s1;
import d.b.a.b.y1;
import d.b.a.b.z3.e0;
import d.b.a.b.z3.i1;
import d.b.a.b.z3.l0;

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

    @Override
    public void onDismissed() {
        clearResumePosition();
        finish();
    }

    @Override
    public void onPlayItem(SonItem nextItem) {
        // Result code 50 with the "nextItem" extra tells the caller to play that item. The caller
        // must handle code 50.
        clearResumePosition();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("nextItem", nextItem);
        setResult(50, resultIntent);
        finish();
    }

    @Override
    public void onStandOutRequested() {
        // Without the overlay permission the dialog is shown with request code 1 and this activity
        // stays open.
        if (PermissionHelper.canDrawOverlays()) {
            // Saving player position before any action
            if (player != null) {
                // The position is saved first because this activity finishes at the end of this
                // branch and the player is released in onDestroy.
                AppService.getInstance().savePlayerPosition(contentId, player.F());
            }
            wei.mark.standout.a.c(this, MovieStandOutWindow.class, 0);

            Bundle data = new Bundle();
            // The bundle carries the same keys this activity reads from its intent. Ads are added
            // only when present.
            data.putLong("PARAM_UUID", contentId);
            data.putString("PARAM_CONTENT", contentUri.toString());

            if (ads != null) {
                data.putSerializable("PARAM_PLAYER_ADS", ads);
            }
            data.putBoolean("PARAM_PREMIUM_DATE", isPremiumDate());
            wei.mark.standout.a.b(this, MovieStandOutWindow.class, 0, 0, data, null, 0);

            finish();
        } else {
            PermissionHelper.showOverlayPermissionDialog(this, 1, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wei.mark.standout.a.a(this, MovieStandOutWindow.class);
        Toaster.makeText(this, getString(R.string.quality_depend_on_bandwidth), 0).show();
        if (isPremiumDate()) {
            // This warning is shown only when the PARAM_PREMIUM_DATE extra is true.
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
            // The ads loader must exist before the factory below. The lambda returns the adsLoader
            // field at the moment it is called.
            adsLoader = new d.b.a.b.u3.a.c_2.b_2(this).a();
            x bandwidthMeter = x.a(this);
            trackSelector = new k(this);
            s1.a loadControlBuilder = new s1.a();

            int minBufferAudio = 1000;
            int minBufferVideo = 2000;

            loadControlBuilder.a(50000, // DEFAULT_MIN_BUFFER_MS,
                                 50000, // DEFAULT_MAX_BUFFER_MS,
                                 minBufferAudio,
                                 minBufferVideo);

            z dataSourceFactory = new z(this, p0.a(this, getString(R.string.app_name)));
            e0 mediaSourceFactory = new e0(dataSourceFactory);
            mediaSourceFactory.a((e0.a) adsConfiguration -> adsLoader);
            mediaSourceFactory.a(playerView);

            y1.b_2 builder = new y1.b_2(this);
            builder.a(trackSelector);
            builder.a(bandwidthMeter);
            builder.a(mediaSourceFactory);
            builder.a(loadControlBuilder.a());
            player = builder.a();
            playerView.setPlayer(player);

            // This is done after the player is built because it needs the finished player.
            adsLoader.a(player);

            // Create the MediaItem to play, specifying the content URI and ad tag URI.
            j2.c_2 mediaItemBuilder = new j2.c_2();
            mediaItemBuilder.b(contentUri);

            // The ad tag is set only when the extra exists and is non-null. Otherwise the item
            // carries just the content URI.
            if (getIntent().hasExtra("PARAM_PLAYER_VAST_ADS")) {
                String adsTag = getIntent().getStringExtra("PARAM_PLAYER_VAST_ADS");
                if (adsTag != null) {
                    mediaItemBuilder.a(adsTag);
                }
            }
            j2 mediaItem = mediaItemBuilder.a();

            DashMediaSource contentMediaSource = new DashMediaSource.Factory(dataSourceFactory).a(mediaItem);
            player.a(contentMediaSource, false);
            player.a(mediaItem);

            p.b_2 parametersBuilder = new p.b_2();
            parametersBuilder.d(1);
            parametersBuilder.b(3);
            p parameters = parametersBuilder.a();

            player.a(parameters, true);
            player.b(true);
            player.b(new StreamPlayerEventListener(contentId, trackSelector));
            playerView.setPlayer(player);

            if (ads != null) {
                playerView.setAds(ads.getAds());
            }
            if (nextItem != null) {
                playerView.setNextItem(nextItem);
                playerView.setNextItemListener(this);
            }
            playerView.setBtnListenerListener(this);
        }

        // Seeking is done before prepare so that playback starts at the saved position. Without a
        // saved position it starts at the beginning.
        if (resumePosition != null) {
            player.seekTo(resumePosition);
        }
        player.prepare();
    }

    private class StreamPlayerEventListener extends PlayerWatchTracker {

        public StreamPlayerEventListener(Long uuid, o trackSelector) {
            super(uuid, trackSelector);
        }

        @Override
        public void a(j1.a eventTime, i1 trackGroups, q trackSelections) {
            super.a(eventTime, trackGroups, trackSelections);
            DashQualityManager.getInstance().loadTracks(StreamPlayerActivity.this.trackSelector);
        }

        @Override
        public void a(j1.a eventTime, l0 mediaLoadData) {
            super.a(eventTime, mediaLoadData);
            // 1: audio track, 0 and 2: default and video tracks
            switch (mediaLoadData.b) {
            case 0:
            case 2:
                StreamPlayerActivity.this.playerView.updateVideoFormat(mediaLoadData.c);
                break;
            case 1:
                StreamPlayerActivity.this.playerView.updateAudioFormat(mediaLoadData.c);
                break;
            }
        }

        @Override
        public void e(j1.a eventTime, int playbackState) {
            super.e(eventTime, playbackState);
            // 3: ready, 4: ended
            if (playbackState == 3 && StreamPlayerActivity.this.playerView.hasNextItem()) {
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
