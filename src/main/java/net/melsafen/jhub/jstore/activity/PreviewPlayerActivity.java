/*
 * Plays a preview video from the intent's "url" extra with the same MediaPlayer lifecycle as the
 * movie player. onResume builds the player, surfaceCreated attaches the display and prepares it
 * asynchronously, onPrepared attaches the controller, fits the video and starts it, and onStop
 * stops and releases it. Subtitles are always turned off and the subtitle alignment callbacks do
 * nothing. It also applies a theme through ActivityThemeHelper and implements share, which sends
 * text built from intent extras and the helper's theme through a chooser.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.VideoView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.listener.PlayerListener;
import net.melsafen.jhub.util.ActivityTracker;
import net.melsafen.jhub.views.VideoControllerView;
import app.download.logging.LoggerFactory;

public class PreviewPlayerActivity extends BaseActivity implements MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, PlayerListener, VideoControllerView.MediaPlayerControl {
	static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("PreviewPlayerActivity");

	private VideoView videoView;
	private ProgressBar progressBar;

	/**
	 * Created first in onCreate. Its theme value picks the app or game wording and forms part of
	 * the share link.
	 */
	private ActivityThemeHelper helper;

	private MediaPlayer mediaPlayer;
	private VideoControllerView controller;
	private int bufferPercent = 0;
	/**
	 * Set by onPrepared; guards pause, stop and restart in the lifecycle callbacks and resizing on
	 * configuration change.
	 */
	private boolean prepared;

	MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
		}
	};

	/**
	 * Same aspect fit as the movie player. A 16:9 video on a 4:3 screen (1.78 > 1.33) fills the
	 * width and gets height width / 1.78; otherwise it fills the height.
	 */
	private void resizeVideo() {
		float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		float screenProportion = (float) screenWidth / (float) screenHeight;
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		if (videoProportion > screenProportion) {
			lp.width = screenWidth;
			lp.height = (int) ((float) screenWidth / videoProportion);
		} else {
			lp.width = (int) (videoProportion * (float) screenHeight);
			lp.height = screenHeight;
		}
		videoView.setLayoutParams(lp);
	}

	/**
	 * Only turns off the controller's subtitle controls, so a subtitle refresh keeps them
	 * disabled.
	 */
	private void showController() {
		controller.disableSubtitles();

	}

	private String buildShareText() {
		// Joins the trailer label, then the app label when the theme equals "APP" or the game
		// label otherwise, then the contentTitle extra, a video link ending in the uuid extra, and
		// a store link ending in theme/uuid. A missing uuid extra defaults to 0, so both links
		// then end in 0.
		return getString(R.string.trailer) + " " + getString(helper.getTheme().equals("APP") ? R.string.app : R.string.game)
				+ " " + getIntent().getStringExtra("contentTitle") + "\n" + getString(R.string.get_video_parshub_url)
				+ getIntent().getLongExtra("uuid", 0) + "\n" + getString(R.string.get_from_parshub) + "\n"
				+ getString(R.string.get_from_parshub_url) + helper.getTheme() + "/" + getIntent().getLongExtra("uuid", 0);

	}

	public void loadContent() {
		// Runs in onCreate before setContentView, so the helper acts before the layout is
		// inflated.
		helper.applyTheme();
	}

	@Override
	public void seekTo(int pos) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(pos);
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
		showController();
	}

	@Override
	public void share() {
		// A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app.
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
		sharingIntent.setType("text/plain");
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
	}

	@Override
	public void alignSubtitlesTop() {

	}

	@Override
	public void alignSubtitlesBottom() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mediaPlayer != null && prepared) {
			resizeVideo();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new ActivityThemeHelper(this);
		loadContent();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play_trial);

		progressBar = (ProgressBar) findViewById(R.id.progressOnscreen);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Shows the spinner while buffering and hides it afterwards; other events return false as
		// unhandled.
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
		if (mediaPlayer != null && prepared)
			mediaPlayer.pause();

		ActivityTracker.getInstance().onActivityPaused();
	}

	@Override
	public void onPrepared(MediaPlayer mPlayer) {
		progressBar.setVisibility(View.GONE);
		prepared = true;
		controller.setMediaPlayer(PreviewPlayerActivity.this);
		controller.setAnchorView((ViewGroup) findViewById(R.id.videoSurfaceContainer));
		resizeVideo();
		mediaPlayer.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null player means a first start or a return after onStop; otherwise a prepared player
		// resumes.
		if (mediaPlayer == null) {

			videoView = (VideoView) findViewById(R.id.videoSurface);
			videoView.getHolder().addCallback(this);

			mediaPlayer = new MediaPlayer();

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
			prepared = false;
			controller = new VideoControllerView(this, this);

			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Only the url extra is read; without it no data source is set.
				if (getIntent().getStringExtra("url") != null) {
					mediaPlayer.setDataSource(this, Uri.parse(getIntent().getStringExtra("url")));
				}

				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				mediaPlayer.setOnInfoListener(this);

				// Subtitles are turned off for every preview.
				controller.disableSubtitles();

			} catch (Exception e) {
				// Setup errors are only logged and the activity stays open.
				log.error("unable to create player", e);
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
			// that onResume rebuilds it.
			if (prepared)
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch shows the controller without consuming the event.
		controller.show();
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Skips all work when no player exists. An IllegalStateException from the player calls
			// here closes the activity.
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(holder);
				if (!prepared) {
					mediaPlayer.prepareAsync();
				} else {
					mediaPlayer.start();
					controller.show();
				}
			}
		} catch (IllegalStateException e) {
			log.error("failed preparinf mediaplyer in surfaceCreated()", e);
			finish();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
