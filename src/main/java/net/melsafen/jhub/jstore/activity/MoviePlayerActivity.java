/*
 * Plays a video full screen with MediaPlayer on a SurfaceView and backs a VideoControllerView.
 * onResume builds the player when none exists and takes its source from the intent's "url" extra,
 * parsed as a Uri, or else its "path" extra. It also loads subtitle files when both content and
 * track ids are given. surfaceCreated attaches the display and starts asynchronous preparation,
 * and onPrepared marks the player ready, hooks up the controller, fits the video and starts
 * playback. The prepared flag gates the pause, stop and restart calls in lifecycle callbacks, and
 * onStop releases the player and nulls it so the next onResume builds a fresh one.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.listener.PlayerListener;
import net.melsafen.jhub.service.subtitle.SubtitleStore;
import net.melsafen.jhub.util.ActivityTracker;
import net.melsafen.jhub.views.VideoControllerView;
import app.download.logging.LoggerFactory;

public class MoviePlayerActivity extends BaseActivity implements MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, PlayerListener, VideoControllerView.MediaPlayerControl {

	static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("MoviePlayerActivity");

	/**
	 * Subtitle files loaded in onResume when both ids are present and the API level is 16 or
	 * higher; otherwise never assigned.
	 */
	protected File[] trackFiles;
	/**
	 * Index into trackFiles of the file the next prepareSubtitles call should load.
	 */
	protected int trackIndex;
	/**
	 * Static, so it is created once when the class loads and is shared by all instances and
	 * subclasses for posting UI work.
	 */
	protected static Handler handler = new Handler();

	private ProgressBar progressBar;
	protected SurfaceView surfaceView;
	protected MediaPlayer mediaPlayer;
	protected VideoControllerView controller;
	protected TextView subtitleView;
	/**
	 * Latest percentage from bufferingListener, reported to the controller by getBufferPercentage;
	 * 0 until the first update.
	 */
	protected int bufferPercent = 0;
	/**
	 * True once onPrepared has run for the current player; reset to false whenever a new player is
	 * built in onResume.
	 */
	protected boolean prepared;

	MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;

			log.debug("buffered " + percent);
		}
	};

	/**
	 * Hook called from onResume and refreshSubtitles; it does nothing here, and subclasses
	 * override it to load subtitles.
	 */
	protected void prepareSubtitles() {

	}

	@Override
	public void seekTo(int pos) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(pos);
	}

	/**
	 * Fits the surface to the video's aspect ratio. A 1920x1080 video (1.78) on a 1080x1920 screen
	 * (0.56) is wider than the screen, so it gets width 1080 and height 1080 / 1.78 = 607. A 4:3
	 * video on a 1920x1080 screen takes the else branch: width 1.33 x 1080 = 1440, height 1080.
	 * The video size comes from the player, so this runs only after preparation.
	 */
	protected void resizeVideo() {
		float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		float screenProportion = (float) screenWidth / (float) screenHeight;

		// Get the SurfaceView layout parameters
		android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (videoProportion > screenProportion) {
			lp.width = screenWidth;
			lp.height = (int) ((float) screenWidth / videoProportion);
		} else {
			lp.width = (int) (videoProportion * (float) screenHeight);
			lp.height = screenHeight;
		}
		// Commit the layout parameters
		surfaceView.setLayoutParams(lp);
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercent;
	}

	@Override
	public int getCurrentPosition() {
		if (mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();
		return 0;
	}

	@Override
	public int getDuration() {
		if (mediaPlayer != null)
			return mediaPlayer.getDuration();
		// With no player the controller sees a duration of 10 and, from getCurrentPosition, a
		// position of 0.
		return 10;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	@Override
	public void start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	@Override
	public void refreshSubtitles() {
		prepareSubtitles();
	}

	@Override
	public void share() {
		// do nothing
	}

	@Override
	public void alignSubtitlesTop() {
		// Clears the bottom rule before adding the top one, since a view holding both parent rules
		// is stretched between top and bottom. invalidate redraws it in its new place.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		subtitleView.setLayoutParams(params);
		subtitleView.invalidate();
	}

	@Override
	public void alignSubtitlesBottom() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		subtitleView.setLayoutParams(params);
		subtitleView.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resizing needs the video dimensions, which the player only knows after preparation.
		if (mediaPlayer != null && prepared) {
			resizeVideo();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.movie);
		// requestWindowFeature has to come before setContentView, which is why the window setup
		// precedes the layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_trial);

		subtitleView = ((TextView) findViewById(R.id.txtSubtitles));
		progressBar = (ProgressBar) findViewById(R.id.progressOnscreen);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returns true only for buffering start and end, which show and hide the spinner; every
		// other event is reported as unhandled.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			progressBar.setVisibility(View.VISIBLE);
			return true;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			progressBar.setVisibility(View.GONE);
			return true;

		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MediaPlayer may only be paused once prepared, hence the check.
		if (mediaPlayer != null && prepared)
			mediaPlayer.pause();

		ActivityTracker.getInstance().onActivityPaused();
	}

	@Override
	public void onPrepared(MediaPlayer mPlayer) {
		progressBar.setVisibility(View.GONE);
		prepared = true;
		// The controller is attached only here, so its buttons act on a prepared player.
		controller.setMediaPlayer(MoviePlayerActivity.this);
		controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
		resizeVideo();
		mediaPlayer.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A null player means a first start or a return after onStop released it. Otherwise a
		// prepared player simply resumes.
		if (mediaPlayer == null) {
			surfaceView = (VideoView) findViewById(R.id.videoSurface);
			surfaceView.getHolder().addCallback(this);

			mediaPlayer = new MediaPlayer();

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Closes the activity when playback reaches the end.
					finish();
				}
			});
			prepared = false;
			controller = new VideoControllerView(this, this);
			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The "url" extra wins when both are given; with neither, no data source is set.
				if (getIntent().getStringExtra("url") != null) {
					mediaPlayer.setDataSource(this, Uri.parse(getIntent().getStringExtra("url")));
				} else if (getIntent().getStringExtra("path") != null) {
					mediaPlayer.setDataSource(getIntent().getStringExtra("path"));
				}

				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				mediaPlayer.setOnInfoListener(this);

				long contentUUId = getIntent().getLongExtra("contentUUId", -1);
				long trackUUId = getIntent().getLongExtra("trackUUId", -1);
				// Subtitles need both ids (-1 means the extra is missing) and API 16, the level
				// the timed-text calls need. Otherwise the controller's subtitle controls are
				// turned off.
				if (!(contentUUId == -1 || trackUUId == -1) && Build.VERSION.SDK_INT >= 16) {
					trackFiles = SubtitleStore.getFiles(contentUUId, trackUUId);
					trackIndex = 0;
					prepareSubtitles();
				} else
					controller.disableSubtitles();

				controller.updateButtons();

			} catch (Exception e) {
				log.error("onCreate", e);
				setResult(123654);
				finish();
			}
		} else if (prepared)
			mediaPlayer.start();

		ActivityTracker.getInstance().onActivityResumed();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mediaPlayer != null) {
			// stop is called only on a prepared player. release and nulling happen either way so
			// that onResume builds a new player.
			if (prepared)
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the controller; returning false leaves the event unconsumed.
		controller.show();
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display must be set before preparation. With an unprepared player this starts
		// prepareAsync and waits for onPrepared; with a prepared one it resumes at once and shows
		// the controller. A preparation error ends the activity with the same result code as setup
		// failures.
		mediaPlayer.setDisplay(holder);
		if (!prepared) {
			try {
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				setResult(123654);
				finish();
			}
		} else {
			mediaPlayer.start();
			controller.show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
