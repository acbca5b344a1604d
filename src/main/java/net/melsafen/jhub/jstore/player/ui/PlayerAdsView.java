/*
 * Shows image ads over the player at scheduled playback seconds. setAds fills a map from show-time
 * second to ad and starts a ticker that reads the player position once a second. On an exact
 * match, the ticker loads that ad's image, marks the view active and calls show. show schedules
 * the close button to appear after 5 seconds and an automatic hide after the ad's runtime. It also
 * sizes the overlay by orientation and lifts it above the controller when one is visible.
 * setPlayer must be called before the first tick, because any exception inside the ticker stops it
 * permanently.
 */
package net.melsafen.jhub.jstore.player.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.Player;

import app.download.logging.LoggerFactory;

import java.util.List;
import java.util.TreeMap;

import net.melsafen.jhub.StyleableAttrs;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StretchAdsImageView;

public class PlayerAdsView extends FrameLayout {

    private boolean active;
    private PlayerControlView controller;
    private boolean movementEnabled;
    private VisibilityListener visibilityListener;
    private AdsCloseListener playerListener;
    private Integer maxFrameWidth;
    private SonAds currentAd;
    /**
     * The key is the playback second at which an ad appears. An ad with a show time that is
     * already present replaces the earlier one.
     */
    private TreeMap<Integer, SonAds> adsByShowTime = new TreeMap<>();
    private Player player;

    protected StretchAdsImageView adsImageView;
    private View closeButton;

    private final Runnable adsTicker = new Runnable() {
        @Override
        public void run() {
            try {
                // Milliseconds are truncated to whole seconds for an exact key lookup. For
                // example, position 12700 gives 12, which matches an ad with show time 12.
                int seconds = (int) Math.abs(player.getCurrentPosition() / 1000);
                SonAds ads = adsByShowTime.get(seconds);

                if (ads != null) {
                    currentAd = ads;

                    adsImageView.load(currentAd.getId());

                    setActive(true);
                    show();
                }
            } catch (Exception e) {
                // Any failure, such as a player that has not been set yet, stops the polling
                // rather than rescheduling it.
                removeCallbacks(this);
                return;
            }
            postDelayed(this, 1000);

        }
    };
    /**
     * Delayed by 5 seconds in show, so an ad cannot be dismissed right away.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive()) {
                closeButton.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Posted by show for the ad's runtime in seconds. It only hides if the ad has not already been
     * closed.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive()) {
                setActive(false);
                hide();

            }

        }
    };

    static {
        LoggerFactory.getInstance().getLogger("PlayerAdsView");
        ExoPlayerLibraryInfo.registerModule("goog.exo.ui");
    }

    public PlayerAdsView(Context context, AttributeSet attrs, int defStyleAttr, AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr);

        // Get attributes from layout;
        int controllerLayoutId = R.layout.empty_control_view;
        if (playbackAttrs != null) {
            // Index 0 of the styled attributes selects the layout to inflate. empty_control_view
            // is used when no layout is given.
            TypedArray a = context.getTheme().obtainStyledAttributes(playbackAttrs, StyleableAttrs.PlayerAdsView, 0, 0);
            try {
                controllerLayoutId = a.getResourceId(0, R.layout.empty_control_view);

            } finally {
                a.recycle();
            }
        }

        // Inflate injected layout
        LayoutInflater.from(context).inflate(controllerLayoutId, this);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        View selector = findViewById(R.id.cardSelector);
        if (selector != null)
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.openAds(context, currentAd, false);
                }
            });

        // Close button
        closeButton = findViewById(R.id.close_btn);
        closeButton.setVisibility(View.GONE);
        if (closeButton != null)
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before hiding, the close action notifies the listener, cancels the pending
                    // automatic hide and clears active, so hideRunnable will not run again.
                    if (playerListener != null)
                        playerListener.onClose();
                    removeCallbacks(hideRunnable);
                    setActive(false);
                    hide();
                }
            });

        adsImageView = findViewById(R.id.adsImageview);
        adsImageView.setMaxHeightPX(0);
        // The 24 dp is subtracted from the usable width as horizontal room around the image.
        // updateLayoutParams applies the same subtraction.
        adsImageView.setMaxWidthPX(getMaxFrameWidth() - ViewUtils.dpToPx(24));

        setActive(false);

    }

    /**
     * Takes effect only when movement is enabled, an ad is active and the screen is in portrait.
     * The bottom margin is 200 px when the argument equals View.VISIBLE and 0 otherwise.
     */
    private void applyBottomMargin(int visibility) {
        if (!isMovementEnabled())
            return;
        if (!isActive())
            return;

        Configuration configuration = getContext().getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            View layout = findViewById(R.id.ads_ln);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();

            params.setMargins(0, 0, 0, visibility == View.VISIBLE ? 200 : 0);
            layout.setLayoutParams(params);
        }
    }

    /**
     * In landscape, the ad sits at the top at half the display width (1080 px gives 540). In
     * portrait, it sits at the bottom at the max frame width. The image's max width follows the
     * chosen width.
     */
    private void updateLayoutParams() {
        if (!isActive())
            return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Configuration c = getContext().getResources().getConfiguration();
        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.gravity = Gravity.TOP;
            params.width = getContext().getResources().getDisplayMetrics().widthPixels / 2;
        } else if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.gravity = Gravity.BOTTOM;
            params.width = getMaxFrameWidth();
        }
        params.setMargins(0, 0, 0, 0);

        adsImageView.setMaxWidthPX(params.width - ViewUtils.dpToPx(24));

        View content = findViewById(R.id.ads_ln);
        content.setLayoutParams(params);
    }

    /**
     * Hides the ad view.
     */
    public void hide() {
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
        closeButton.setVisibility(GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(getVisibility());
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns true if the controller is currently visible.
     */
    public boolean isControllerVisible() {
        return controller != null && controller.getVisibility() == VISIBLE;
    }

    /**
     * Returns true if movement is enabled
     */
    public boolean isMovementEnabled() {
        return movementEnabled;
    }

    /**
     * Shows the current ad.
     */
    public void show() {
        // Calling hide first drops the timers of any previous ad, so a new ad starts its own
        // 5-second and runtime delays instead of adding more.
        hide();

        if (isActive()) {
            setVisibility(VISIBLE);
            postDelayed(showRunnable, 5000);
            // The runtime is in seconds; an ad with runtime 8 hides 8000 ms after being shown.
            postDelayed(hideRunnable, currentAd.getRuntime() * 1000);
            updateLayoutParams();
            // Pushes the ad above the controller only if the controller is showing at this moment.
            applyBottomMargin(isControllerVisible() ? View.VISIBLE : View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(getVisibility());
            }
        }
    }

    /**
     * Null or 0 means no limit was set, so the full display width is used.
     */
    public Integer getMaxFrameWidth() {
        if (maxFrameWidth == null || maxFrameWidth == 0)
            return getContext().getResources().getDisplayMetrics().widthPixels;
        else
            return maxFrameWidth;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation recomputes the position and width, then reloads the image at its new maximum
        // width.
        updateLayoutParams();
        adsImageView.reload();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing adsTicker stops polling for good; it is only posted again by a later setAds
        // call.
        removeCallbacks(adsTicker);
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAds(List<SonAds> adsList) {
        // Entries from earlier calls stay in the map. The ticker is posted even when the list is
        // empty.
        if (adsList != null && adsList.size() > 0) {
            for (SonAds ads : adsList) {
                adsByShowTime.put(ads.getShowTime(), ads);
            }
        }
        postDelayed(adsTicker, 1000);
    }

    public void setController(PlayerControlView controller) {
        this.controller = controller;
        controller.addLayoutListener(new PlayerControlView.ControlLayoutListener() {
            @Override
            public void onLayoutChanged(int height) {
                applyBottomMargin(height);
            }
        });
    }

    public void setMaxFrameWidth(Integer maxFrameWidth) {
        this.maxFrameWidth = maxFrameWidth;
    }

    public void setMovement(boolean movementEnabled) {
        this.movementEnabled = movementEnabled;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setPlayerListener(AdsCloseListener playerListener) {
        this.playerListener = playerListener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    public interface AdsCloseListener {
        void onClose();
    }


}
