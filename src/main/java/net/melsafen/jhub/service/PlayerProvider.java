/*
 * Lazily builds one ExoPlayer with its own buffer policy and audio attributes, then returns that
 * same instance to every later caller, so only the context from the first call is used.
 */
package net.melsafen.jhub.service;

import android.content.Context;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class PlayerProvider {

	private static ExoPlayer player = null;

	// the player is built once and shared
	public static ExoPlayer getPlayer(Context context) {
		if (player == null) {
			DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);

			DefaultTrackSelector dataSourceFactory = new DefaultTrackSelector(context);
			DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
			// Minimum and maximum buffer are both 50000 ms, so loading stays about 50 seconds
			// ahead. Playback starts once 1000 ms is buffered, or 2000 ms after a rebuffer.
			builder.setBufferDurationsMs(50000, 50000, 1000, 2000);

			ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);
			playerBuilder.setTrackSelector(dataSourceFactory);
			playerBuilder.setBandwidthMeter(bandwidthMeter);
			playerBuilder.setLoadControl(builder.build());

			player = playerBuilder.build();

			AudioAttributes.Builder pa = new AudioAttributes.Builder();
			pa.setUsage(1);
			pa.setContentType(2);

			AudioAttributes audioAtrributes = pa.build();
			// true lets the player manage audio focus itself.
			player.setAudioAttributes(audioAtrributes, true);
			player.setWakeMode(1);

		}
		return player;
	}
}
