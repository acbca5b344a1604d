/*
 * Inflates the bar layout into itself and wires the quality label, download button and
 * floating-window button. Each button is visible only while its listener is set. setFormat fills
 * the label. A tap on the label opens a popup of DashQualityManager's video and audio tracks, and
 * the chosen option is passed back to that manager. Layout listeners receive the bar's height
 * whenever its bounds change.
 */
package net.melsafen.jhub.jstore.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.player.DashQualityManager;
import net.melsafen.jhub.jstore.player.QualityOption;
import net.melsafen.jhub.views.VideoQualityPopup;

/**
 * The app's bar over ExoPlayer's controls: download and floating-window buttons and the stream's
 * quality, which opens the quality list. PlayerView shows and hides it with the controller.
 */
public class PlayerControlView extends LinearLayout {

    /**
     * This bar calls only onDownloadRequested. PlayerView calls onPlaybackStart and
     * onPlayRequested.
     */
    public interface ControllerPlayerListener {
        void onPlaybackStart();

        void onPlayRequested();

        void onDownloadRequested();
    }

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    public interface BtnListener {
        void onStandOutRequested();
    }

    public interface ControlLayoutListener {
        void onLayoutChanged(int height);
    }

    /**
     * Listeners are called in the order they were added. No method here removes one.
     */
    private final List<ControlLayoutListener> layoutListeners = new ArrayList<>();
    private ControllerPlayerListener playerListener;
    private BtnListener btnListener;
    private final TextView qualityText;

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.player_control_bar, this);
        qualityText = findViewById(R.id.player_quality);
        // The quality list of the stream's manifest (DashQualityManager); a choice is applied to the player.
        qualityText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup lists the tracks the shared manager holds at the moment of the tap,
                // along with its current selections.
                final DashQualityManager qualities = DashQualityManager.getInstance();
                new VideoQualityPopup(getContext(), LayoutInflater.from(getContext())).show(v, qualities.getVideoTracks(),
                        qualities.getSelectedVideo(), qualities.getAudioTracks(), qualities.getSelectedAudio(),
                        new VideoQualityPopup.QualityListener() {
                            @Override
                            public void onVideoQualitySelected(QualityOption info) {
                                qualities.selectVideo(info);
                            }

                            @Override
                            public void onAudioQualitySelected(QualityOption info) {
                                qualities.selectAudio(info);
                            }
                        });
            }
        });
        findViewById(R.id.player_download).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a click does nothing; updateButtons also hides the button then.
                if (playerListener != null) playerListener.onDownloadRequested();
            }
        });
        findViewById(R.id.player_standout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnListener != null) btnListener.onStandOutRequested();
            }
        });
        // Both buttons start hidden because no listener is set yet. Each setter re-runs this
        // check, so passing null hides the button again.
        updateButtons();
    }

    public void addLayoutListener(ControlLayoutListener listener) {
        layoutListeners.add(listener);
    }

    public void setPlayerListener(ControllerPlayerListener listener) {
        playerListener = listener;
        updateButtons();
    }

    public void setBtnListener(BtnListener listener) {
        btnListener = listener;
        updateButtons();
    }

    private void updateButtons() {
        findViewById(R.id.player_download).setVisibility(playerListener != null ? VISIBLE : GONE);
        findViewById(R.id.player_standout).setVisibility(btnListener != null ? VISIBLE : GONE);
    }

    /** Shows the video height (e.g. 720p), else the bitrate. */
    public void setFormat(Format format) {
        // Example: a height of 1080 gives "1080p". An unset height with a bitrate of 128500 gives
        // "128 kbps", since integer division drops the remainder. If neither value is positive,
        // the text is empty.
        qualityText.setText(format.height > 0 ? format.height + "p" : format.bitrate > 0 ? format.bitrate / 1000 + " kbps" : "");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only changed bounds notify the listeners. The value is the height, for example t=0 and
        // b=96 give 96.
        if (changed) {
            for (ControlLayoutListener listener : layoutListeners) listener.onLayoutChanged(b - t);
        }
    }
}
