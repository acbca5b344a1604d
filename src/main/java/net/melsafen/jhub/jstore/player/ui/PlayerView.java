/*
 * Adds three overlays to ExoPlayer's overlay frame: the ads view, the next-item card, and the
 * control bar pinned top-end. The first two overlays are linked to the bar. setPlayer wraps the
 * player so a play on an idle player goes to the listener, and hands the same player to both
 * overlays. The stock controller's visibility drives the bar and is forwarded to the app's
 * listener. showReady and showEnded switch between the next-item card and the controls. Format
 * updates set the bar's quality label.
 */
package net.melsafen.jhub.jstore.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;

import java.util.List;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonItem;

/**
 * ExoPlayer's PlayerView with the app's overlays: timed ads, the next-item card and the control
 * bar. The overlays' layouts come from this view's attributes (see PlayerAdsView and
 * PlayerNextItemView).
 */
public class PlayerView extends com.google.android.exoplayer2.ui.PlayerView {

    private final PlayerAdsView adsView;
    private final PlayerNextItemView nextItemView;
    private final PlayerControlView controlBar;
    private PlayerControlView.ControllerPlayerListener playerListener;
    private PlayerControlView.ControllerVisibilityListener visibilityListener;
    private boolean hasVideo;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adsView = new PlayerAdsView(context, null, 0, attrs);
        nextItemView = new PlayerNextItemView(context, null, 0, attrs);
        controlBar = new PlayerControlView(context, null);
        adsView.setController(controlBar);
        nextItemView.setController(controlBar);
        FrameLayout overlay = getOverlayFrameLayout();
        overlay.addView(adsView);
        overlay.addView(nextItemView);
        overlay.addView(controlBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Both overlays start hidden. The bar's visibility is set later, on each controller
        // visibility change.
        adsView.hide();
        nextItemView.hide();
        // The superclass setter is called directly because this class's own
        // setControllerVisibilityListener only stores the app's listener type. This one stock
        // listener updates the bar first and then forwards the change.
        super.setControllerVisibilityListener(new com.google.android.exoplayer2.ui.PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                controlBar.setVisibility(visibility);
                if (visibilityListener != null) visibilityListener.onVisibilityChanged(visibility);
            }
        });
    }

    /**
     * A play request on a player with nothing loaded goes to the listener, which checks access
     * and starts the stream.
     */
    @Override
    public void setPlayer(Player player) {
        // A ForwardingPlayer is used as it is, including one this method made, so passing the
        // current player back does not wrap it twice. Such a player skips the idle check below.
        if (player != null && !(player instanceof ForwardingPlayer)) {
            player = new ForwardingPlayer(player) {
                @Override
                public void play() {
                    // In any state other than idle, or with no listener, play passes straight to
                    // the wrapped player.
                    if (playerListener != null && getPlaybackState() == Player.STATE_IDLE) {
                        playerListener.onPlaybackStart();
                    } else {
                        super.play();
                    }
                }
            };
        }
        super.setPlayer(player);
        // The overlays receive the same wrapped player as the stock view.
        adsView.setPlayer(player);
        nextItemView.setPlayer(player);
    }

    /** With the controller off, a tap asks the listener to turn playback on. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the ACTION_UP is consumed here. Down and move events, and every event while the
        // controller is on, go to the stock handler.
        if (!getUseController() && playerListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            playerListener.onPlayRequested();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setControllerEnabled(boolean enabled) {
        setUseController(enabled);
    }

    public void setControllerPlayerListener(PlayerControlView.ControllerPlayerListener listener) {
        playerListener = listener;
        // The listener is kept for the idle-play and tap checks. It is also given to the bar,
        // which shows the download button only while the listener is non-null.
        controlBar.setPlayerListener(listener);
    }

    public void setControllerVisibilityListener(PlayerControlView.ControllerVisibilityListener listener) {
        // This listener is only stored; the stock listener set in the constructor calls it after
        // updating the bar.
        visibilityListener = listener;
    }

    public void setBtnListenerListener(PlayerControlView.BtnListener listener) {
        controlBar.setBtnListener(listener);
    }

    public void setAds(List<SonAds> ads) {
        adsView.setAds(ads);
    }

    public void setNextItem(SonItem item) {
        nextItemView.setItem(item);
    }

    public void setNextItemListener(PlayerNextItemView.NextItemListener listener) {
        nextItemView.setNextItemListener(listener);
    }

    public boolean hasNextItem() {
        return nextItemView.isItemReady();
    }

    public void showNextItem() {
        nextItemView.show();
    }

    public void hideNextItem() {
        // Hiding the next item also hides the ads view. showReady relies on this to clear both
        // overlays.
        adsView.hide();
        nextItemView.hide();
    }

    public void showReady() {
        hideNextItem();
    }

    /** At the end the next item is offered, else the controls. */
    public void showEnded() {
        if (hasNextItem()) showNextItem();
        else showController();
    }

    public void updateVideoFormat(Format format) {
        // hasVideo is never reset, not even by setPlayer. Once a video format has been seen, later
        // audio formats no longer change the label.
        hasVideo = true;
        controlBar.setFormat(format);
    }

    /** An audio format shows only on a stream without video. */
    public void updateAudioFormat(Format format) {
        if (!hasVideo) controlBar.setFormat(format);
    }
}
