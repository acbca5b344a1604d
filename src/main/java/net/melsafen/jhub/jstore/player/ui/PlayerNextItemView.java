/*
 * Shows an up-next card for a following item and plays it automatically after a 6-second
 * countdown. setItem stores the item and marks the card active. show then loads the thumbnails,
 * title and duration and starts the countdown. When it finishes, the countdown calls the
 * listener's onPlayItem. The play button plays the item and the close button dismisses it, and
 * both hide the card. Calling show with no item reports onDismissed right away.
 */
package net.melsafen.jhub.jstore.player.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.Player;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melsafen.jhub.StyleableAttrs;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.MoviePicture;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class PlayerNextItemView extends FrameLayout {

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("PlayerAdsView");

    private Button playButton;
    private StoreThumbView thumbnail;
    private StoreThumbView previewThumbnail;
    private TextView durationText;
    private TextView titleText;
    private View closeButton;

    private boolean active;
    private SonItem item;
    private CountDownTimer countDownTimer;
    private NextItemListener listener;

    static {
        ExoPlayerLibraryInfo.registerModule("goog.exo.ui");
    }

    public PlayerNextItemView(Context context, AttributeSet attrs, int defStyleAttr, AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr);

        // Get attributes from layout;
        int controllerLayoutId = R.layout.empty_control_view;
        if (playbackAttrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(playbackAttrs, StyleableAttrs.PlayerNextItemView, 0, 0);
            try {
                controllerLayoutId = a.getResourceId(0, R.layout.empty_control_view);

            } finally {
                a.recycle();
            }
        }

        // Inflate injected layout
        LayoutInflater.from(context).inflate(controllerLayoutId, this);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // Close button
        closeButton = findViewById(R.id.close_btn);
        if (closeButton != null)
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onDismissed();
                    hide();
                }
            });

        playButton = findViewById(R.id.btn);
        if (playButton != null)
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onPlayItem(item);
                    hide();

                }
            });

        previewThumbnail = findViewById(R.id.loaderPreView);
        thumbnail = findViewById(R.id.imgThumb);
        durationText = findViewById(R.id.duration);
        titleText = findViewById(R.id.title);

        setActive(false);
        hide();
    }

    /**
     * Cancelling and then clearing the reference lets hide and detach be called any number of
     * times.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void startCountDown() {
        // The countdown lasts 6000 ms and ticks every 1000 ms. Each tick relabels the play button
        // with the whole seconds left, truncated, so 5999 ms shows 5.
        countDownTimer = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    playButton.setText(String.format(Locale.US, getContext().getString(R.string.do_show).concat(" (%s)"),
                            TextFormatter.formatDigits(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)))));
                } catch (Exception e) {
                    // A failed relabel is only logged; the countdown keeps running and still
                    // finishes.
                    logger.error("unable to notify countDown", e);
                }
            }

            @Override
            public void onFinish() {
                // Finishing only notifies the listener. The card stays visible until something
                // calls hide.
                if (listener != null)
                    listener.onPlayItem(item);
            }
        };

        countDownTimer.start();
    }

    public void hide() {
        cancelCountDown();
        setVisibility(GONE);
    }

    /**
     * Both parts are needed: the card must be active and an item must be set. setItem(null) makes
     * it active but not ready.
     */
    public boolean isItemReady() {
        return active && item != null;
    }

    /**
     * Shows the next item and starts the countdown.
     */
    public void show() {
        // Cancels any earlier countdown, so only one timer runs even if show is called again.
        hide();

        if (isItemReady()) {
            setVisibility(VISIBLE);

            if (previewThumbnail != null) {
                previewThumbnail.setType(2);
                // Reuses the drawable already attached to the view when there is one, and creates
                // a new picture otherwise.
                LazyPictureDrawable snapPictureDrawable = previewThumbnail.getLazyPicture();
                if (snapPictureDrawable == null) snapPictureDrawable = new MoviePicture();
                snapPictureDrawable.enqueue(item.getUuid(), item.getContentType(), item.getVersionCode(), 5);

                previewThumbnail.setImageDrawable(snapPictureDrawable);
            }

            if (thumbnail != null) {
                thumbnail.setType(1);
                LazyPictureDrawable decor = thumbnail.getLazyPicture();
                if (decor == null) decor = new RoundedPicture();
                decor.loadWithName(item.getUuid(), item.getContentType(), item.getVersionCode());

                thumbnail.setImageAndBackground(decor, R.drawable.bg_content);
            }

            titleText.setText(item.getTitle());
            // INVISIBLE rather than GONE keeps the layout unchanged when an item has no runtime.
            if (durationText != null) {
                if (item.getRuntime() != null) {
                    durationText.setVisibility(VISIBLE);
                    durationText.setText(TextFormatter.formatDigits(ViewUtils.formatDuration(Long.valueOf(item.getRuntime()))));
                } else
                    durationText.setVisibility(INVISIBLE);
            }
            startCountDown();
        } else {
            // Without a ready item the card stays hidden, and the listener is told it was
            // dismissed, so the caller never waits on a countdown that never started.
            if (listener != null)
                listener.onDismissed();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown, so onPlayItem cannot fire after the view leaves the window.
        cancelCountDown();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setController(PlayerControlView controller) {

    }

    public void setItem(SonItem item) {
        // Marking the card active here means only a later setActive(false) can block show for this
        // item.
        setActive(true);
        this.item = item;
    }

    public void setNextItemListener(NextItemListener listener) {
        this.listener = listener;
    }

    public void setPlayer(Player player) {
    }

    public interface NextItemListener {
        void onPlayItem(SonItem item);

        void onDismissed();
    }
}
