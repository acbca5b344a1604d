/*
 * Reports watch time only when the tracked state moves from 1 to 2, and it ignores the
 * player-released event.
 */
package net.melsafen.jhub.jstore.player;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public class WatchTimeListener extends PlayerWatchTracker {

	public WatchTimeListener(Long uuid, MappingTrackSelector trackSelector) {
		super(uuid, trackSelector);
	}

	@Override
	protected void accumulateWatchTime() {
		if (previousState == 1 && state == 2) {
			// For example, a start of 10000 and an end of 71999 give 61999 ms, which is reported
			// as 61 seconds because integer division drops the remainder.
			totalWatchMs = playEndMs - playStartMs;
			logger.debug("Total [" + totalWatchMs + "]");
			reportWatchTime((int) (totalWatchMs / 1000));
			totalWatchMs = 0L;
		}
	}

	// This event is ignored here.
	@Override
	public void onPlayerReleased(AnalyticsListener.EventTime eventTime) {}
}
