/*
 * Plays a live DASH channel. readIntentExtras builds a channel manifest URL from the incoming URI,
 * and bad input shows a toast and finishes the activity. Live playback skips loading or clearing a
 * resume position. The player buffers up to 50 s and starts playing at once. Its listener reloads
 * the quality lists on track changes, prepares the player again 800 ms after an error and closes
 * the activity when playback ends.
 */
package net.melsafen.jhub.jstore.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class LivePlayerActivity extends BasePlayerActivity {

	/**
	 * finish only schedules the close, so the method that called this keeps running afterwards.
	 */
	private void showInvalidParametersAndFinish() {
		Toaster.makeText(this, getString(R.string.invalid_parameters), 0).show();
		finish();
	}

	@Override
	protected void readIntentExtras() {
		try {
			Uri uri = ViewUtils.normalizeUri(getIntent().getData());
			if (uri != null) {
				String scheme = uri.getScheme();
				String channelName = null;

				// A URI with no scheme throws here, and that exception is routed through the catch
				// to the same toast-and-finish path.
				if (scheme.equalsIgnoreCase("jhub")) {
					// An empty path throws IndexOutOfBoundsException, which the catch below
					// handles.
					channelName = uri.getPathSegments().get(0);
				} else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
					channelName = uri.getPathSegments().get(1);
				}
				if (channelName == null) {
					showInvalidParametersAndFinish();
				}
				contentUri = Uri.parse(getString(R.string.liveDashHost) + channelName + ".mpd");
			} else {
				showInvalidParametersAndFinish();
			}
		} catch (Exception e) {
			showInvalidParametersAndFinish();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.play_live;
	}

	/**
	 * Left empty so resumePosition stays null and live playback never seeks.
	 */
	@Override
	protected void loadResumePosition() {
	}

	@Override
	protected void initializePlayer() {
		if (player == null) {
			DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
			trackSelector = new DefaultTrackSelector(this);
			DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

			int minBufferAudio = 1000;
			int minBufferVideo = 2000;

			// In the library's parameter order, the third and fourth values are the playback-start
			// and after-rebuffer thresholds: 1000 ms of media starts playback, and 2000 ms
			// restarts it after a stall.
			loadControlBuilder.setBufferDurationsMs(50000, // DEFAULT_MIN_BUFFER_MS,
					50000, // DEFAULT_MAX_BUFFER_MS,
					minBufferAudio,
					minBufferVideo);

			ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
			builder.setTrackSelector(trackSelector);
			builder.setBandwidthMeter(bandwidthMeter);
			builder.setLoadControl(loadControlBuilder.build());
			player = builder.build();

			DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name))));
			mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(contentUri));

			// Passing false keeps the player's current position instead of resetting it.
			player.setMediaSource(mediaSource, false);

			AudioAttributes.Builder parametersBuilder = new AudioAttributes.Builder();
			parametersBuilder.setUsage(1);
			parametersBuilder.setContentType(3);
			AudioAttributes parameters = parametersBuilder.build();

			// true makes the player handle audio focus itself.
			player.setAudioAttributes(parameters, true);
			player.setPlayWhenReady(true);
			player.addAnalyticsListener(new LivePlayerEventListener(trackSelector));
			playerView.setPlayer(player);
		}
		// Runs on every call, including when the player already existed.
		player.prepare();
	}

	@Override
	protected void clearResumePosition() {
		// Do nothing
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumePlayback();
	}

	private class LivePlayerEventListener extends EventLogger {
		/**
		 * The selector argument is not used; onTracksChanged reads the activity's own field.
		 */
		public LivePlayerEventListener(MappingTrackSelector trackSelector) {
			super();
		}

		@Override
		public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException e) {
			super.onPlayerError(eventTime, e);

			// Each error schedules another prepare on the main thread after 800 ms, so repeated
			// failures keep retrying at that interval. Once the player has been released and set
			// to null, preparePlayer does nothing.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					preparePlayer();
				}
			}, 800);

		}

		@Override
		public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
			super.onTracksChanged(eventTime, tracks);
			DashQualityManager.getInstance().loadTracks(trackSelector);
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
