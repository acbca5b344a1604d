/*
 * Shows a full-screen ad from a SonAds record using child views found by id (adsImageview,
 * lineAds, counter). setSonAds stores the record and runs the setup, so those children must
 * already exist. The 5-second countdown starts only when the image reports that it was drawn; it
 * updates the counter each second and then tells the listener the ad finished. Tapping lineAds
 * cancels any running countdown, notifies the listener and opens the ad.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;

public class FullScreenAdsView extends FrameLayout {

    private SonAds sonAds;
    private AdsEndListener adsEndListener;
    private CountDownTimer countDownTimer;

    public FullScreenAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoggerFactory.getInstance().log("RichAdsView");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FullScreenAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LoggerFactory.getInstance().log("RichAdsView");
    }

    public FullScreenAdsView(Context context) {
        super(context);
        LoggerFactory.getInstance().log("RichAdsView");
    }

    private void setUpAds() {
        setVisibility(View.VISIBLE);

        // background color
        if (sonAds.getBackColor() != null) {
            // ORing with 0xFF000000 forces full alpha, so a plain RGB value such as 0x336699 draws
            // as opaque 0xFF336699.
            setBackgroundColor(sonAds.getBackColor() | 0xFF000000);
        }

        // max height
        StretchAdsImageView ads = (StretchAdsImageView) findViewById(R.id.adsImageview);
        ads.setMaxHeightPX(getContext().getResources().getDisplayMetrics().heightPixels);

        // start the countdown once the image is drawn
        ads.setOnDrawListener(new StretchAdsImageView.DrawListener() {
            @Override
            public void onImageDrawn(int imageId) {
                startCountdown();
            }
        });

        ads.load(sonAds.getId());

        findViewById(R.id.lineAds).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first keeps onFinish from also firing after a click; the timer is
                // still null if the image has not been drawn yet.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (adsEndListener != null) {
                    adsEndListener.onAdsClicked();
                }
                ViewUtils.openAds(getContext(), sonAds, false);

            }
        });

    }

    private void startCountdown() {
        // The null check makes the countdown start only once, even if the draw callback fires
        // repeatedly.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(5000, 1000) {
                // Remaining time is shown in whole seconds, truncated, so 4999 ms left shows 4.
                public void onTick(long millisUntilFinished) {
                    ((TextView) findViewById(R.id.counter)).setText(TextFormatter.formatNumber(String.valueOf(millisUntilFinished / 1000)));
                }

                public void onFinish() {
                    if (adsEndListener != null) {
                        adsEndListener.onAdsFinished();
                    }
                }
            };
            countDownTimer.start();
        }
    }

    public void setAdsEndListener(AdsEndListener adsEndListener) {
        this.adsEndListener = adsEndListener;
    }

    public void setSonAds(SonAds sonAds) {
        this.sonAds = sonAds;
        setUpAds();
    }

    public interface AdsEndListener {
        void onAdsFinished();
        void onAdsClicked();
    }
}
