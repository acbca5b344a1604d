/*
 * Overlays playback controls on an anchor ViewGroup and drives them from a MediaPlayerControl. All
 * timing runs on one main-thread Handler. show() adds the view, refreshes the buttons, restarts a
 * once-a-second progress loop and resets a three-second hide timer. hide() removes the view and
 * stops the loop. The seek bar works on a 0–1000 scale that is mapped to and from the player's
 * duration. setAnchorView must be called before show(), or show() only updates the buttons and
 * timers.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;

/**
 * Playback controls laid over the bottom of the anchor view: play/pause, a seek bar with the
 * position and duration, subtitles and share. show() keeps them up for three seconds; while they
 * are up the subtitles move to the top.
 */
public class VideoControllerView extends FrameLayout {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void refreshSubtitles();

        void share();

        void alignSubtitlesTop();

        void alignSubtitlesBottom();
    }

    private MediaPlayerControl player;
    private ViewGroup anchor;
    /**
     * True only while this view is added to the anchor. It stops show() from adding the view twice
     * and hide() from removing it when it is absent.
     */
    private boolean showing;
    /**
     * Set while the user holds the seek bar thumb. This stops the progress loop so it does not
     * move the thumb under the finger.
     */
    private boolean dragging;
    private final ImageButton pauseButton;
    private final View subtitleButton;
    private final SeekBar progress;
    private final TextView currentTime;
    private final TextView endTime;
    /**
     * Bound to the main looper, so the hide and progress tasks always touch the views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hider = new Runnable() {
        public void run() {
            hide();
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            updateProgress();
            // Runs once per second only while the controls are shown, not dragged and playing.
            // Otherwise it stops after one update until show() posts it again.
            if (showing && !dragging && player.isPlaying())
                handler.postDelayed(this, 1000);
        }
    };

    public VideoControllerView(Context context, MediaPlayerControl player) {
        super(context);
        this.player = player;
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        subtitleButton = findViewById(R.id.subtitles);
        progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        currentTime = (TextView) findViewById(R.id.time_current);
        endTime = (TextView) findViewById(R.id.time);
        // One step is a thousandth of the duration, so seeking is finer than a 0–100 scale would
        // give.
        progress.setMax(1000);
        pauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (VideoControllerView.this.player.isPlaying()) {
                    if (VideoControllerView.this.player.canPause())
                        VideoControllerView.this.player.pause();
                } else
                    VideoControllerView.this.player.start();
                // Each button tap calls show(), which restarts the three-second timer so the
                // controls stay up while in use.
                show();
            }
        });
        subtitleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                VideoControllerView.this.player.refreshSubtitles();
                show();
            }
        });
        findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                VideoControllerView.this.player.share();
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser)
                    return;
                // Widened to long before multiplying: a duration of 3,000,000 ms times 1000 would
                // overflow int. Example: duration 90,000 ms and value 250 give position 22,500 ms.
                long position = (long) VideoControllerView.this.player.getDuration() * value / 1000;
                VideoControllerView.this.player.seekTo((int) position);
                currentTime.setText(ViewUtils.formatDuration(position));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // Cancels the hide timer so the controls cannot disappear in the middle of a drag.
                handler.removeCallbacks(hider);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                // Restarts both the progress loop and the hide timer that the drag stopped.
                show();
            }
        });
    }

    /**
     * Swaps the control target and refreshes the play icon and seek bar state for the new player.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updateButtons();
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void show() {
        if (!showing && anchor != null) {
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
            player.alignSubtitlesTop();
        }
        updateButtons();
        // Removing before posting keeps at most one progress loop running, however often show() is
        // called.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        handler.removeCallbacks(hider);
        // Any earlier hide timer is cancelled first, so the three seconds always count from the
        // latest show().
        handler.postDelayed(hider, 3000);
    }

    public void hide() {
        if (showing) {
            anchor.removeView(this);
            showing = false;
            player.alignSubtitlesBottom();
        }
        // Stops the loop even when the controls were already hidden.
        handler.removeCallbacks(progressUpdater);
    }

    public boolean isShowing() {
        return showing;
    }

    public void disableSubtitles() {
        subtitleButton.setVisibility(GONE);
    }

    public void updateButtons() {
        // With no player, the play icon shows and seeking is off.
        pauseButton.setImageResource(player != null && player.isPlaying() ? R.drawable.ic_pause_jm : R.drawable.ic_play_arrow_jm);
        progress.setEnabled(player != null && (player.canSeekBackward() || player.canSeekForward()));
    }

    private void updateProgress() {
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // Skipped when the duration is 0 or unknown, which avoids division by zero. Example:
        // position 30,000 of 120,000 gives progress 250.
        if (duration > 0)
            progress.setProgress((int) (1000L * position / duration));
        // Maps the buffered 0–100 percent onto the 0–1000 scale.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        currentTime.setText(ViewUtils.formatDuration(position));
        endTime.setText(ViewUtils.formatDuration(duration));
    }
}
