/*
 * Adds up the playback time of non-ad content and reports it once the player is released. Each
 * play start stores a position, and each pause or position jump stores an end position. A segment
 * is added to the running total only when the state moves from playing to paused. On release, the
 * total is turned into whole seconds and posted by a background task, and the total is then reset.
 */
package net.melsafen.jhub.jstore.player;

import android.os.AsyncTask;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;

import java.util.Random;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;

/**
 * Sums the time spent playing between each start and the following pause, and reports the sum in
 * whole seconds when the player is released.
 */
public class PlayerWatchTracker extends EventLogger {

    protected LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("WatchDuration");
    private Long sessionId;
    /**
     * Both values are captured into each ReportTask when the report is queued.
     */
    private Long uuid;
    // 1 = playing, 2 = paused
    protected int previousState = 2;
    protected int state = 2;
    protected long playStartMs;
    protected long playEndMs;
    protected long totalWatchMs;

    public PlayerWatchTracker(Long uuid, MappingTrackSelector clock) {
        super();
        sessionId = new Random().nextLong();
        this.uuid = uuid;
        playStartMs = 0;
        playEndMs = 0;
        totalWatchMs = 0;
    }

    /**
     * Records the start of a segment; previousState keeps the old state so accumulateWatchTime can
     * detect the playing-to-paused transition.
     */
    private void markPlaying(Long timeUs) {
        previousState = state;
        state = 1;
        playStartMs = timeUs;
    }

    private void markPaused(Long timeUs) {
        previousState = state;
        state = 2;
        playEndMs = timeUs;
    }

    /**
     * Adds playEndMs minus playStartMs only on a playing-to-paused transition, so repeated pauses
     * never count the same segment twice. For example, a start at 10000 and a pause at 25000 add
     * 15000.
     */
    protected void accumulateWatchTime() {
        if (previousState == 1 && state == 2) {
            long dur = playEndMs - playStartMs;
            totalWatchMs += dur;
            logger.debug("Total [" + totalWatchMs + "]");
        }
    }

    @Override
    public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // A seek or jump ends the current segment at the old position. Because this sets the state
        // to paused, later pauses add nothing until another play start is recorded.
        super.onPositionDiscontinuity(eventTime, oldPosition, newPosition, reason);
        MediaSource.MediaPeriodId mediaPeriodId = eventTime.mediaPeriodId;
        if ((mediaPeriodId != null) && (!mediaPeriodId.isAd())) {
            markPaused(oldPosition.positionMs);
            accumulateWatchTime();
        }
    }

    public void reportWatchTime(final Integer duration) {
        AsyncTask.execute(new ReportTask(sessionId, uuid, duration));
    }

    @Override
    public void onIsPlayingChanged(AnalyticsListener.EventTime eventTime, boolean isPlaying) {
        super.onIsPlayingChanged(eventTime, isPlaying);
        MediaSource.MediaPeriodId mediaPeriodId = eventTime.mediaPeriodId;
        if ((mediaPeriodId != null) && (!mediaPeriodId.isAd())) {
            if (isPlaying) {
                markPlaying(eventTime.currentPlaybackPositionMs);
            } else {
                markPaused(eventTime.currentPlaybackPositionMs);
                accumulateWatchTime();
            }
        }
    }


    @Override
    public void onPlayerReleased(AnalyticsListener.EventTime eventTime) {
        MediaSource.MediaPeriodId mediaPeriodId = eventTime.mediaPeriodId;
        if ((mediaPeriodId != null) && (!mediaPeriodId.isAd())) {
            // Integer division truncates, so 15999 ms is reported as 15 seconds.
            reportWatchTime((int) (totalWatchMs / 1000));
            totalWatchMs = 0;
        }
    }

    private class ReportTask implements Runnable {
        private Long uuid;
        private Integer duration;
        private Long sessionId;

        public ReportTask(Long sessionId, Long uuid, Integer duration) {
            this.sessionId = sessionId;
            this.uuid = uuid;
            this.duration = duration;
        }

        @Override
        public void run() {
            // A total under one second becomes 0 and is never posted.
            if (duration > 0) {
                SonSuccess success = JHubServiceClient.parsePublicKey().postRecordWithId(sessionId, AccountUtil.getTicket(), uuid, duration);
                logger.debug("report sessionId: " + sessionId + " uuid: " + uuid + " duration: " + duration + " with submit error: " + success.getErrorCode());
            }
        }
    }
}
