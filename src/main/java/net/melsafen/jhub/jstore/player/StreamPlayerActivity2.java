/*
 * Plays a DASH stream, taken from the launching intent's data URI, full screen with ExoPlayer.
 * onCreate reads the optional content id and resume position extras, installs a shared cookie
 * manager, sets up the view and then calls preparePlayer, which builds the player, bandwidth
 * meter, track selector and load control only once. PlaybackListener passes format changes to the
 * view, reloads quality choices into DashQualityManager when tracks change, and finishes the
 * activity when playback ends. onPause pauses, onRestart resumes and onDestroy releases the
 * player, and a back press returns the current position as the activity result.
 */
package net.melsafen.jhub.jstore.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;

/**
 * An activity that plays a stream with ExoPlayer.
 */
public class StreamPlayerActivity2 extends BaseActivity {

  private static LoggerFactory.Logger logger = LoggerFactory.getInstance()
      .getLogger("StreamPlayerActivity2");
  private ExoPlayer player;
  private Uri streamUri;
  private MediaSource mediaSource;
  private PlayerView playerView;

  /**
   * Static, so every instance shares one cookie store; the static block below limits it to cookies
   * from the server that sent them.
   */
  private final static CookieManager cookieManager = new CookieManager();

  /**
   * Holds the track selector, not a meter: the player, PlaybackListener and DashQualityManager all
   * read tracks through this one object.
   */
  private DefaultTrackSelector bandwidthMeter;

  /**
   * Both stay null when the matching intent extra is absent; a null resumePosition means no seek
   * is made.
   */
  private Long contentId;
  private Long resumePosition;

  private ActivityThemeHelper playerHelper;

  static {
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * The player is built only on the first call. Later calls, such as a retry through preparePlayback, reuse it
   * and only re-apply the resume position and media source.
   */
  private void preparePlayer(Uri streamUri) {
    // Create a default TrackSelector
    if (player == null) {

      DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
      final AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
      bandwidthMeter = new DefaultTrackSelector(this, videoTrackSelectionFactory);

      DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
      // Keeps 15 to 50 seconds buffered, starts playing once 1 second is buffered, and needs 2
      // seconds after a rebuffer.
      builder.setBufferDurationsMs(15000, 50000, 1000, 2000);
      player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(bandwidthMeter).setLoadControl(builder.build()).setBandwidthMeter(mBandwidthMeter).build();

      // The bandwidth meter is the transfer listener, so it measures the throughput of these
      // downloads, which the adaptive track selection then uses to pick a quality.
      DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
          new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))).setTransferListener(mBandwidthMeter);

      // This is the MediaSource representing the media to be played.
      DashMediaSource.Factory factory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
              dataSourceFactory);
      // Built once from the first call's URI; every later call reuses this source whatever URI it
      // is given.
      mediaSource = factory.createMediaSource(MediaItem.fromUri(streamUri));

      player.setPlayWhenReady(true); // Yes, play video when ready.
      player.addAnalyticsListener(new PlaybackListener(contentId, bandwidthMeter));
      // Bind the player to the view; its retry re-runs preparePlayer with the same URI.
      playerView.setPlayer(new ForwardingPlayer(player) {
        @Override
        public void prepare() {
          preparePlayback();
        }
      });
    }

    // Seeking before setMediaSource with resetPosition false keeps that position when the source
    // is prepared.
    if (resumePosition != null) {
      player.seekTo(resumePosition);
    }

    player.setMediaSource(mediaSource, false);
    player.prepare();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * The player is kept, not released, so onRestart can continue from the same spot; the null check
   * covers calls after onDestroy.
   */
  private void pausePlayer() {
    if (player != null) {
      player.setPlayWhenReady(false);
      player.getPlaybackState();
    }
  }

  private void resumePlayer() {
    if (player != null) {
      player.setPlayWhenReady(true);
      player.getPlaybackState();
    }
  }

  /**
   * Each override calls super first so the tracker's own handling still runs before the view and
   * quality updates.
   */
  private class PlaybackListener extends PlayerWatchTracker {

    public PlaybackListener(Long contentId, MappingTrackSelector bandwidthMeter) {
      super(contentId, bandwidthMeter);
    }

    @Override
    public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData event) {
      super.onDownstreamFormatChanged(eventTime, event);

      // Types 1 and 2 are ExoPlayer's audio and video track types; other types, such as text, are
      // ignored.
      switch (event.trackType) {
      case 1:
        playerView.updateAudioFormat(event.trackFormat);
        break;
      case 2:
        playerView.updateVideoFormat(event.trackFormat);
        break;
      }

    }

    @Override
    public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
      super.onTracksChanged(eventTime, tracks);

      // Re-reads the available qualities from the track selector on every track change so the
      // quality list matches the current stream.
      DashQualityManager.getInstance().loadTracks(bandwidthMeter);

      // seek just behind the current position
      if (player != null) {
        player.seekTo(player.getCurrentPosition() - 1);
      }

    }

    @Override
    public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime,
                  boolean playWhenReady, int playbackState) {
      super.onPlayerStateChanged(eventTime, playWhenReady, playbackState);

      // State 4 is ExoPlayer's ended state; the activity closes without setting a result, unlike a
      // back press.
      if (playbackState == 4) {
        StreamPlayerActivity2.this.finish();
      }

    }

  }

  public void dismissHelper() {
    playerHelper.applyTheme();
  }

  /**
   * Uses the URI stored in onCreate; the forwarding player's prepare lands here, so a retry
   * rebuilds nothing when the player still exists.
   */
  public void preparePlayback() {
    preparePlayer(streamUri);
  }

  @Override
  public void onBackPressed() {
    if (player != null) {
      Intent result = new Intent();
      // Position in milliseconds under the same key onCreate reads, so a caller can pass it back
      // to resume at that point.
      result.putExtra("PARAM_CURRENT_POSITION", player.getCurrentPosition());
      setResult(RESULT_OK, result);
    }

    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The quality manager is a singleton, so tracks from an earlier session are cleared before
    // this one loads.
    DashQualityManager.getInstance().reset();

    super.onCreate(savedInstanceState);
    playerHelper = new ActivityThemeHelper(this);
    dismissHelper();

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.play_stream_2);

    streamUri = getIntent().getData();
    if (getIntent().hasExtra("PARAM_UUID"))
      contentId = getIntent().getLongExtra("PARAM_UUID", -1);

    if (getIntent().hasExtra("PARAM_CURRENT_POSITION"))
      resumePosition = getIntent().getLongExtra("PARAM_CURRENT_POSITION",
          -1);

    // Sets the process-wide default, which affects every connection that uses the default cookie
    // handler, not just this player.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    playerView = (PlayerView) findViewById(R.id.player_view);

    int h = playerView.getResources().getConfiguration().screenHeightDp;
    int w = playerView.getResources().getConfiguration().screenWidthDp;
    logger.debug("height : " + h + " width: " + w);

    playerView.setUseController(true);
    playerView.requestFocus();
    // playerView must be assigned before preparePlayer, which binds the player to it.
    playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
    preparePlayer(streamUri);
    Toaster.makeText(this, getString(R.string.quality_depend_on_bandwidth), Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Setting the field to null makes later pause and resume calls do nothing.
    releasePlayer();
  }

  @Override
  protected void onPause() {
    super.onPause();
    pausePlayer();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Resumes only after the activity was stopped; a pause followed directly by onResume leaves
    // play-when-ready false.
    resumePlayer();
  }
}
