package net.melsafen.jhub.jstore.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h.c.d;
import com.google.android.exoplayer2.h.c.g;
import com.google.android.exoplayer2.h.j;
import com.google.android.exoplayer2.h.p;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.j.c;
import com.google.android.exoplayer2.k.m;
import com.google.android.exoplayer2.k.o;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.l.ab;
import com.google.android.exoplayer2.l.ac;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.y;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.activity.ActivityHelper;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.views.CustomToast;
import app.download.logging.LoggerFactory;

/**
 * An activity that plays a stream with ExoPlayer.
 */
public class StreamPlayerActivity2 extends BaseActivity
    implements y {

  private static LoggerFactory.Logger logger = LoggerFactory.getInstance()
      .getLogger("StreamPlayerActivity2");
  private ag player;
  private Uri streamUri;
  private com.google.android.exoplayer2.h.i mediaSource;
  private PlayerView playerView;

  /**
   * One cookie store shared by every instance of this activity. The static block below sets its
   * policy once, when the class loads.
   */
  private final static CookieManager cookieManager = new CookieManager();

  private c bandwidthMeter;

  private Long contentId;
  private Long resumePosition;

  private ActivityHelper playerHelper;

  static {
    // Accepts cookies only when their domain matches the host that answered the request.
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * The player is built only on the first call. Later calls, such as a retry through g_, reuse it
   * and only re-apply the resume position and media source.
   */
  private void preparePlayer(Uri streamUri) {
    // Create a default TrackSelector
    if (player == null) {

      m mBandwidthMeter = new m();
      final com.google.android.exoplayer2.j.a_2.a_3 videoTrackSelectionFactory = new com.google.android.exoplayer2.j.a_2.a_3(mBandwidthMeter);
      bandwidthMeter = new c(videoTrackSelectionFactory);

      f_2.a_2 builder = new f_2.a_2();
      builder.a(15000, 50000, 1000, 2000);
      player = k_2.a(this, new h_2(this), bandwidthMeter, builder.a());

      o dataSourceFactory = new o(this,
          ab.a(this, getString(R.string.app_name)), mBandwidthMeter);

      // This is the MediaSource representing the media to be played.
      d.c factory = new d.c(new g.a_2(dataSourceFactory),
              dataSourceFactory);
      mediaSource = factory.a(streamUri);

      player.a(true); // Yes, play video when ready.
      player.a(new PlaybackListener(contentId, bandwidthMeter));
      // Bind the player to the view.
      playerView.setPlayer(player);
    }

    // This seek runs before the media source is passed in, on every prepare call. resumePosition
    // never changes after onCreate, so a retry restarts from the launch position, not from where
    // playback stopped.
    if (resumePosition != null) {
      player.a(resumePosition);
    }

    player.a(mediaSource, false, false);
  }

  private void releasePlayer() {
    if (player != null) {
      player.m();
      player = null;
    }
  }

  private void pausePlayer() {
    if (player != null) {
      player.a(false);
      player.g();
    }
  }

  private void resumePlayer() {
    if (player != null) {
      player.a(true);
      player.g();
    }
  }

  private class PlaybackListener extends ac {

    public PlaybackListener(Long contentId, com.google.android.exoplayer2.j.e bandwidthMeter) {
      super(contentId, bandwidthMeter);
    }

    @Override
    public void a(com.google.android.exoplayer2.a.b.a_2 eventTime, j.c event) {
      super.a(eventTime, event);

      switch (event.b) {
      case 1:
        playerView.a(event.c);
        break;
      case 2:
        playerView.b(event.c);
        break;
      }

    }

    @Override
    public void a(com.google.android.exoplayer2.a.b.a_2 eventTime, p trackGroups,
                  com.google.android.exoplayer2.j.g trackSelections) {
      super.a(eventTime, trackGroups, trackSelections);

      // Publishes this activity's bandwidthMeter field to the shared session each time the tracks
      // change.
      PlayerSession.getInstance().setTrackSelector(bandwidthMeter);

      // seek just behind the current position
      if (player != null) {
        player.a(player.q() - 1);
      }

    }

    @Override
    public void a(com.google.android.exoplayer2.a.b.a_2 eventTime,
                  boolean playWhenReady, int playbackState) {
      super.a(eventTime, playWhenReady, playbackState);

      // State 4 closes the activity without setting a result. Only a back press returns the
      // position.
      if (playbackState == 4) {
        StreamPlayerActivity2.this.finish();
      }

    }

  }

  public void dismissHelper() {
    playerHelper.dismiss();
  }

  @Override
  public void g_() {
    preparePlayer(streamUri);
  }

  @Override
  public void onBackPressed() {
    // A position is returned only while a player exists. It uses the same extra key that onCreate
    // reads, so passing it back in resumes there.
    if (player != null) {
      Intent result = new Intent();
      result.putExtra("PARAM_CURRENT_POSITION", player.q());
      setResult(RESULT_OK, result);
    }

    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The session is reset before anything else, so a track selector left from an earlier playback
    // is not kept.
    PlayerSession.getInstance().reset();

    super.onCreate(savedInstanceState);
    playerHelper = new ActivityHelper(this);
    dismissHelper();

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Must run before setContentView. Android throws if a window feature is requested after
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.play_stream_2);

    streamUri = getIntent().getData();
    // contentId and resumePosition stay null when their extras are absent. The -1 defaults are not
    // used for a missing key.
    if (getIntent().hasExtra("PARAM_UUID"))
      contentId = getIntent().getLongExtra("PARAM_UUID", -1);

    if (getIntent().hasExtra("PARAM_CURRENT_POSITION"))
      resumePosition = getIntent().getLongExtra("PARAM_CURRENT_POSITION",
          -1);

    // Installs the shared cookie store as the process-wide default only when it is not already
    // installed.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    playerView = (PlayerView) findViewById(R.id.player_view);

    int h = playerView.getResources().getConfiguration().screenHeightDp;
    int w = playerView.getResources().getConfiguration().screenWidthDp;
    logger.debug("height : " + h + " width: " + w);

    playerView.setUseController(true);
    playerView.requestFocus();
    playerView.setErrorMessageProvider(new com.google.android.exoplayer2.ui.c());
    // Lets the player view call g_, which re-runs preparePlayer with the same URI.
    playerView.setPlaybackPreparer(this);
    preparePlayer(streamUri);
    CustomToast.makeText(this, getString(R.string.quality_depend_on_bandwidth), Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // releasePlayer nulls the field, so pausePlayer and resumePlayer do nothing afterwards.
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
    resumePlayer();
  }
}
