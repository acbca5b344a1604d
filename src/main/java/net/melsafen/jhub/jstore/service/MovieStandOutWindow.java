/*
 * Plays a DASH stream with ExoPlayer inside a layout inflated into a FrameLayout, and remembers
 * the playback position for each uuid through AppService. When new params arrive, any running
 * player's position is saved and that player is released. The content Uri and uuid are then read,
 * the saved position is loaded, and a fresh player is built and prepared at that position. The
 * position is saved again before the player is released in c and before playback is handed to
 * StreamPlayerActivity in g(). PlayerListener clears the saved position when playback ends.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.player.PlaybackErrorMessageProvider;
import net.melsafen.jhub.jstore.player.PlayerWatchTracker;
import net.melsafen.jhub.jstore.player.StreamPlayerActivity;
import net.melsafen.jhub.jstore.player.ui.PlayerView;

public class MovieStandOutWindow extends wei.mark.standout.a {
    protected Uri contentUri;
    protected Bundle params;
    protected Long uuid;
    /**
     * Despite its name, this holds the track selector, which is also handed to PlayerListener.
     */
    protected DefaultTrackSelector bandwidthMeter;
    
    protected ExoPlayer player;
    protected PlayerView playerView;
    /**
     * Null when no position is stored, in which case playback starts at the default position.
     */
    protected Long resumePosition;
    
    private void initPlayerView(View view) {
        playerView = view.findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
    }
    
    private void pausePlayer() {
        if (player != null) {
            // Pauses playback but keeps the player and its position.
            player.setPlayWhenReady(false);
            int playbackState = player.getPlaybackState();
        }
    }
    
    private void releasePlayer() {
        if (player != null) {
            player.release();
            
            // Every other method checks for null, and initPlayer builds a new player only when
            // this is null.
            player = null;
        }
    }
    
    @Override
    public wei.mark.standout.a.b_2 a(int arg0, wei.mark.standout.e.b_2 params) {
        
        int width = 0;
        // Portrait takes 90% of the screen width and landscape 90% of the screen height; any other
        // orientation leaves the width at 0.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                width = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
                break;
        }
        // Gives a 16:9 area plus 35 pixels. A width of 972 yields round(972 × 9 / 16) =
        // round(546.75) = 547, plus 35, for a height of 582.
        int height = Math.round(width * 9.0f / 16.0f) + 35;
        
        return new wei.mark.standout.a.b_2(arg0, width, height, Integer.MAX_VALUE, 0);
    }
    
    @Override
    public void a(int id, int window, Bundle params, Class<? extends wei.mark.standout.a> toClass, int toId) {
        if (player != null) {
            // The old player's position must be saved under the old uuid before readParams
            // replaces uuid.
            AppService.getInstance().savePlayerPosition(uuid, player.getCurrentPosition());
            releasePlayer();
        }
        readParams(params);
        loadResumePosition();
        initPlayer();
    }
    
    @Override
    public void a(int id, FrameLayout window) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is attached directly to the given FrameLayout, and the player view is then
        // found inside it.
        View view = inflater.inflate(R.layout.stand_out, window, true);
        initPlayerView(view);
        
    }
    
    protected void readParams(Bundle params) {
        this.params = params;
        contentUri = Uri.parse(params.getString("PARAM_CONTENT"));
        // A missing PARAM_UUID reads as 0.
        uuid = params.getLong("PARAM_UUID");
    }
    
    @Override
    public int b() {
        return R.drawable.ic_notification;
    }
    
    @Override
    public boolean c(int id, wei.mark.standout.e.b_2 window) {
        if (player != null) {
            // The position can be read only while the player exists, so it is saved before the
            // player is released.
            AppService.getInstance().savePlayerPosition(uuid, player.getCurrentPosition());
        }
        pausePlayer();
        releasePlayer();
        
        return super.c(id, window);
    }
    
    @Override
    public int e(int id) {
        // Adds four flags to whatever the superclass returns.
        return super.e(id) | wei.mark.standout.d.a.g | wei.mark.standout.d.a.m | wei.mark.standout.d.a.l
                | wei.mark.standout.d.a.b;
    }
    
    @Override
    public Intent g(int id) {
        return a(this, MovieStandOutWindow.class, id);
    }
    
    @Override
    public void g() {
        // The position is stored first, so it is saved before the activity starts.
        if (player != null) {
            AppService.getInstance().savePlayerPosition(uuid, player.getCurrentPosition());
        }
        Intent i = new Intent(this, StreamPlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("PARAM_THEME", "MOVIE");
        i.putExtra("PARAM_UUID", uuid);
        // The ads and premium extras are copied only when they are present in the window's params.
        if (params.getSerializable("PARAM_PLAYER_ADS") != null)
            i.putExtra("PARAM_PLAYER_ADS", params.getSerializable("PARAM_PLAYER_ADS"));
        if (params.getBoolean("PARAM_PREMIUM_DATE"))
            i.putExtra("PARAM_PREMIUM_DATE", true);
        i.setData(contentUri);
        
        startActivity(i);
        
    }
    
    @Override
    public String h(int id) {
        return getString(R.string.click_for_stop);
    }
    
    protected void loadResumePosition() {
        resumePosition = AppService.getInstance().getPlayerPosition(uuid);
    }
    
    @Override
    public String i(int id) {
        return getString(R.string.is_playing);
    }
    
    protected void initPlayer() {
        // An existing player is not rebuilt; it is only repositioned and prepared again.
        if (player == null) {
            DefaultBandwidthMeter trackSelector = DefaultBandwidthMeter.getSingletonInstance(this);
            
            bandwidthMeter = new DefaultTrackSelector(this);
            
            DefaultLoadControl.Builder loadControl = new DefaultLoadControl.Builder();
            // Sets a minimum and maximum buffer of 50 s each, with 1 s buffered before playback
            // starts and 2 s after a rebuffer.
            loadControl.setBufferDurationsMs(50000, 50000, 1000, 2000);
            // HTTP requests carry a user agent built from the app name.
            DefaultDataSource.Factory dataSourceFactory =
                    new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name))));
            
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
            
            playerBuilder.setTrackSelector(bandwidthMeter);
            playerBuilder.setBandwidthMeter(trackSelector);
            
            playerBuilder.setLoadControl(loadControl.build());
            
            player = playerBuilder.build();
            
            playerView.setPlayer(player);
            
            MediaItem.Builder media2Builder = new MediaItem.Builder();
            media2Builder.setUri(contentUri);
            final MediaItem media2 = media2Builder.build();
            
            DashMediaSource videoSource = new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(media2);
            
            player.setMediaItem(media2);
            
            // Replaces the item set just above with the DASH source; passing false keeps the
            // current position instead of resetting it.
            player.setMediaSource(videoSource, false);
            
            AudioAttributes.Builder paramsBuilder = new AudioAttributes.Builder();
            paramsBuilder.setUsage(1);
            paramsBuilder.setContentType(3);
            AudioAttributes param = paramsBuilder.build();
            // Passing true lets the player manage audio focus itself.
            player.setAudioAttributes(param, true);
            
            player.setPlayWhenReady(true);
            
            player.addAnalyticsListener(new PlayerListener(uuid, bandwidthMeter));
            
            playerView.setPlayer(player);
        }
        
        // Seeking before prepare means playback begins at the saved position.
        if (resumePosition != null)
            player.seekTo(resumePosition);
        
        player.prepare();
        
    }
    
    protected void clearResumePosition() {
        AppService.getInstance().removePlayerMetaById(uuid);
    }
    
    private class PlayerListener extends PlayerWatchTracker {
        
        /**
         * The tracker receives the uuid and the track selector.
         */
        public PlayerListener(Long uuid, MappingTrackSelector clock) {
            super(uuid, clock);
        }
        
        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
            super.onPlaybackStateChanged(eventTime, state);
            // playback reached its end
            if (state == 4) {
                
                // Removing the stored position makes a later start play from the beginning instead
                // of resuming at the end.
                MovieStandOutWindow.this.clearResumePosition();
                
                MovieStandOutWindow.this.b(0);
            }
        }
    }
    
}
