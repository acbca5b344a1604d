package net.melsafen.jhub.jstore.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

import d.b.a.b.b4.k;
import d.b.a.b.b4.o;
import d.b.a.b.b4.q;
import d.b.a.b.c4.x;
import d.b.a.b.c4.z;
import d.b.a.b.d4.p0;
import d.b.a.b.i3;
import d.b.a.b.j2;
import d.b.a.b.q3.j1;
import d.b.a.b.r3.p;
import d.b.a.b.s1;
import d.b.a.b.s2;
import d.b.a.b.z3.i1;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class LivePlayerActivity extends BasePlayerActivity {

	/**
	 * Shows the toast and finishes the activity. Code after the call still runs until the method
	 * returns.
	 */
	private void showInvalidParametersAndFinish() {
		Toaster.makeText(this, getString(R.string.invalid_parameters), 0).show();
		finish();
	}

	@Override
	protected void readIntentExtras() {
		// Any exception in parsing ends the activity. A null scheme or a missing path segment both
		// land in the catch.
		try {
			Uri uri = ViewUtils.resolveUri(getIntent().getData());
			if (uri != null) {
				String scheme = uri.getScheme();
				String channelName = null;

				if (scheme.equalsIgnoreCase("jhub")) {
					channelName = uri.getPathSegments().get(0);
				} else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
					channelName = uri.getPathSegments().get(1);
				}
				if (channelName == null) {
					showInvalidParametersAndFinish();
				}
				// The manifest address is the liveDashHost string plus the channel plus ".mpd".
				// For example, "ch1" becomes liveDashHost + "ch1.mpd".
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

	@Override
	protected void loadResumePosition() {
	}

	@Override
	protected void initializePlayer() {
		if (player == null) {
			x bandwidthMeter = x.a(this);
			trackSelector = new k(this);
			s1.a loadControlBuilder = new s1.a();

			int minBufferAudio = 1000;
			int minBufferVideo = 2000;

			// These are the same four values the trailer and stream players use. Keep them in
			// step.
			loadControlBuilder.a(50000, // DEFAULT_MIN_BUFFER_MS,
					50000, // DEFAULT_MAX_BUFFER_MS,
					minBufferAudio,
					minBufferVideo);

			i3.b_2 builder = new i3.b_2(this);
			builder.a(trackSelector);
			builder.a(bandwidthMeter);
			builder.a(loadControlBuilder.a());
			player = builder.a();

			z dataSourceFactory = new z(this, p0.a(this, getString(R.string.app_name)));
			mediaSource = new DashMediaSource.Factory(dataSourceFactory).a(j2.a(contentUri));

			player.a(mediaSource, false);

			p.b_2 parametersBuilder = new p.b_2();
			parametersBuilder.d(1);
			parametersBuilder.b(3);
			p parameters = parametersBuilder.a();

			player.a(parameters, true);
			player.b(true);
			player.b(new LivePlayerEventListener(trackSelector));
			playerView.setPlayer(player);
		}
		// This runs on every call, not only when the player is first built.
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
		// onRestart in the base class also calls resumePlayback, so both run when the activity
		// comes back from stopped.
		resumePlayback();
	}

	private class LivePlayerEventListener extends d.b.a.b.d4.p {
		public LivePlayerEventListener(o trackSelector) {
			super(trackSelector);
		}

		@Override
		public void a(j1.a eventTime, s2 e) {
			// Re-prepares 800 ms later on the main looper. preparePlayer does nothing once the
			// player has been released, so a late callback after onDestroy has no effect.
			super.a(eventTime, e);

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					preparePlayer();
				}
			}, 800);

		}

		@Override
		public void a(j1.a eventTime, i1 trackGroups, q trackSelections) {
			super.a(eventTime, trackGroups, trackSelections);
			// The shared quality lists are rebuilt on every track change. They read this
			// activity's trackSelector field.
			DashQualityManager.getInstance().loadTracks(trackSelector);
		}

		@Override
		public void e(j1.a eventTime, int playbackState) {
			super.e(eventTime, playbackState);
			// 4: playback ended
			if (playbackState == 4) {
				finish();
			}
		}
	}
}
