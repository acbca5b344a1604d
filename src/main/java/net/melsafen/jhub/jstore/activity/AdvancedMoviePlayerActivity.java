/*
 * Adds SubRip subtitles on API 16 and up to the movie player. Each prepareSubtitles call registers
 * the current subtitle file as a timed-text source, selects the highest-numbered timed-text track
 * and advances trackIndex so the next call loads the next file. Timed-text events then reach
 * onTimedText, which posts the text to the subtitle view through the shared handler.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;

import app.download.logging.LoggerFactory;

@TargetApi(16)
public class AdvancedMoviePlayerActivity extends MoviePlayerActivity implements MediaPlayer.OnTimedTextListener {

	static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("AdvancedMoviePlayerActivity");

	// Searches from the last track down; index 0 is never checked
	protected int findTrackIndex(int trackType, MediaPlayer.TrackInfo[] trackInfo) {
		int index;
		for (index = trackInfo.length - 1; index > 0; index--) {
			if (trackInfo[index].getTrackType() == trackType) {
				return index;
			}
		}
		// A result of -1 means no track of that type was found, so prepareSubtitles only logs a
		// warning.
		return -1;
	}

	@Override
	@TargetApi(16)
	protected void prepareSubtitles() {
		try {
			if (trackFiles.length > 0 && Build.VERSION.SDK_INT >= 16) {
				mediaPlayer.addTimedTextSource(trackFiles[trackIndex].getPath(), "application/x-subrip");
				int selectedTrackIndex = findTrackIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mediaPlayer.getTrackInfo());
				if (selectedTrackIndex >= 0) {
					mediaPlayer.selectTrack(selectedTrackIndex);
				} else {
					Log.w("PlayTrialActivity", "Cannot find text track!");
				}
				mediaPlayer.setOnTimedTextListener(this);
				// Cycles through the files. With three files, index 2 becomes 3 and wraps to 0, so
				// each refresh loads the next file.
				if (++trackIndex >= trackFiles.length)
					trackIndex = 0;
			} else
				controller.disableSubtitles();
		} catch (IOException e) {
			log.error("prepareSubTitle", e);
		}

	}

	@Override
	@TargetApi(16)
	public void onTimedText(final MediaPlayer mediaPlayer, final TimedText timedText) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A null event or null text clears the view instead of leaving the previous line
				// on screen.
				subtitleView.setText((timedText == null || timedText.getText() == null) ? "" : timedText.getText());
			}
		});

	}

}
