/*
 * Shows a splash logo that fades in and waits 300 ms after the animation ends. It then starts a
 * content refresh and opens the TV dashboard, the intro slides or the phone dashboard, finishing
 * itself so Back does not return to it.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.tv.activity.TvDashboardActivity;
import net.melsafen.jhub.util.ViewUtils;

public class CharkhonehSplash extends SplashActivity {

    /**
     * Device traits are logged first, and the isFinishing check then keeps a closing splash from
     * starting the sync or another activity. TV devices are checked before the install prompt, so
     * a TV is not sent to the intro here.
     */
    protected void navigateToNext(View animationView) {
        logger.info("layout size: " + ViewUtils.getLayoutSize());
        logger.info("layout dpi: " + ViewUtils.getLayoutDpi());
        logger.info("dark mode: " + ViewUtils.isDarkMode());
        logger.info("device type: " + (ViewUtils.isTvDevice(CharkhonehSplash.this) ? "TV" : ViewUtils.isTablet(CharkhonehSplash.this) ? "Tablet" : "Mobile"));

        if (isFinishing()) {
            return;
        }

        Intent intent;
        ContentSyncTask.start("ACTION_REFRESH");

        if (ViewUtils.isTvDevice(this))
            intent = new Intent(getBaseContext(), TvDashboardActivity.class);
        else if (shouldShowInstallPrompt())
            intent = new Intent(getBaseContext(), IntroSlidingActivity.class);
        else
            intent = new Intent(getBaseContext(), CharkhonehDashboardActivity.class);

        ViewUtils.startWithTransition(this, intent, animationView);
        // Finishing removes the splash from the back stack.
        finish();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.splash_charkhone;
    }

    @Override
    protected void onSplashStart() {
        Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_offset);
        findViewById(R.id.imgLogo).startAnimation(startAnimation);

        startAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The Handler posts to the thread running the animation callback. The isFinishing
                // check inside covers a splash that closes during the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            View animationView = findViewById(R.id.imgLogo);
                            navigateToNext(animationView);
                        }
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
