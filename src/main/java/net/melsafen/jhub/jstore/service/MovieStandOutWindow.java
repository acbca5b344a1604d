package net.melsafen.jhub.jstore.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

import d.b.a.b.b4.o;
import d.b.a.b.c4.x;
import d.b.a.b.c4.z;
import d.b.a.b.d4.p0;
import d.b.a.b.i3;
import d.b.a.b.j2;
import d.b.a.b.q3.j1;
import d.b.a.b.r3.p;
import d.b.a.b.s1;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.player.PlaybackErrorMessageProvider;
import net.melsafen.jhub.jstore.player.PlayerWatchTracker;
import net.melsafen.jhub.jstore.player.StreamPlayerActivity;
import net.melsafen.jhub.jstore.player.ui.PlayerView;

/**
 * Floating window that plays the DASH stream in PARAM_CONTENT and keeps a per-uuid position so
 * playback resumes.
 */
public class MovieStandOutWindow extends wei.mark.standout.a {
    protected Uri contentUri;
    protected Bundle params;
    protected Long uuid;
    protected d.b.a.b.b4.k bandwidthMeter;
    
    protected i3 player;
    protected PlayerView playerView;
    protected Long resumePosition;
    
    private void initPlayerView(View view) {
        playerView = view.findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
    }
    
    private void pausePlayer() {
        if (player != null) {
            player.b(false);
            int playbackState = player.getPlaybackState();
        }
    }
    
    private void releasePlayer() {
        if (player != null) {
            player.release();
            
            player = null;
        }
    }
    
    @Override
    public wei.mark.standout.a.b_2 a(int arg0, wei.mark.standout.e.b_2 params) {
        
        // Width is 90% of screen width in portrait, or of screen height in landscape. Other
        // orientations leave it 0. Height fits 16:9 plus 35 px: 1080 gives width 972 and height
        // round(546.75) + 35 = 582.
        int width = 0;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                width = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
                break;
        }
        int height = Math.round(width * 9.0f / 16.0f) + 35;
        
        return new wei.mark.standout.a.b_2(arg0, width, height, Integer.MAX_VALUE, 0);
    }
    
    @Override
    public void a(int id, int window, Bundle params, Class<? extends wei.mark.standout.a> toClass, int toId) {
        // Order matters: readParams sets uuid before loadResumePosition reads it, and contentUri
        // before initPlayer uses it.
        readParams(params);
        loadResumePosition();
        initPlayer();
    }
    
    @Override
    public void a(int id, FrameLayout window) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.stand_out, window, true);
        initPlayerView(view);
        
    }
    
    protected void readParams(Bundle params) {
        this.params = params;
        contentUri = Uri.parse(params.getString("PARAM_CONTENT"));
        // getLong gives 0 if PARAM_UUID is missing.
        uuid = params.getLong("PARAM_UUID");
    }
    
    @Override
    public int b() {
        return R.drawable.ic_notification;
    }
    
    @Override
    public boolean c(int id, wei.mark.standout.e.b_2 window) {
        if (player != null) {
            // The position is saved before releasePlayer sets player to null.
            AppService.getInstance().savePlayerPosition(uuid, player.F());
        }
        pausePlayer();
        releasePlayer();
        
        return super.c(id, window);
    }
    
    @Override
    public int e(int id) {
        return super.e(id) | wei.mark.standout.d.a.g | wei.mark.standout.d.a.m | wei.mark.standout.d.a.l
                | wei.mark.standout.d.a.b;
    }
    
    @Override
    public Intent g(int id) {
        return a(this, MovieStandOutWindow.class, id);
    }
    
    @Override
    public void g() {
        if (player != null) {
            // The position is saved first, as on close. Ads and the premium flag are copied only
            // when set.
            AppService.getInstance().savePlayerPosition(uuid, player.F());
        }
        Intent i = new Intent(this, StreamPlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("PARAM_THEME", "MOVIE");
        i.putExtra("PARAM_UUID", uuid);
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
        // The player is built once. The seek and prepare below run on every call.
        if (player == null) {
            x trackSelector = x.a(this);
            
            bandwidthMeter = new d.b.a.b.b4.k(this);
            
            s1.a loadControl = new s1.a();
            loadControl.a(50000, 50000, 1000, 2000);
            z dataSourceFactory =
                    new z(this, p0.a(this, getString(R.string.app_name)));
            
            i3.b_2 playerBuilder = new i3.b_2(this);
            
            playerBuilder.a(bandwidthMeter);
            playerBuilder.a(trackSelector);
            
            playerBuilder.a(loadControl.a());
            
            player = playerBuilder.a();
            
            playerView.setPlayer(player);
            
            j2.c_2 media2Builder = new j2.c_2();
            media2Builder.b(contentUri);
            final j2 media2 = media2Builder.a();
            
            DashMediaSource videoSource = new DashMediaSource.Factory(dataSourceFactory)
                    .a(media2);
            
            player.a(videoSource, false);
            
            player.a(media2);
            
            p.b_2 paramsBuilder = new p.b_2();
            paramsBuilder.d(1);
            paramsBuilder.b(3);
            p param = paramsBuilder.a();
            player.a(param, true);
            
            player.b(true);
            
            player.b(new PlayerListener(uuid, bandwidthMeter));
            
            playerView.setPlayer(player);
        }
        
        // Null means no stored position, so playback starts from the default position.
        if (resumePosition != null)
            player.seekTo(resumePosition);
        
        player.prepare();
        
    }
    
    protected void clearResumePosition() {
        AppService.getInstance().removePlayerMetaById(uuid);
    }
    
    private class PlayerListener extends PlayerWatchTracker {
        
        public PlayerListener(Long uuid, o clock) {
            super(uuid, clock);
        }
        
        @Override
        public void e(j1.a eventTime, int state) {
            super.e(eventTime, state);
            // playback reached its end
            if (state == 4) {
                
                // The stored position is cleared so the next open doesn't resume at the end.
                MovieStandOutWindow.this.clearResumePosition();
                
                MovieStandOutWindow.this.b(0);
            }
        }
    }
    
}
