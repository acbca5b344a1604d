/*
 * Builds a paged introduction. A state pager adapter creates one IntroSlideFragment per entry of
 * the parallel title and subtitle arrays. Page changes are also reported to pageListener. The
 * start button stores the first-run flag, then opens the dashboard and closes this screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.IntroSlideFragment;
import net.melsafen.jhub.util.PreferenceStore;

/**
 * The first-run screen: slides of IntroSlideFragment; its button ends the first run and opens the
 * dashboard.
 */
@ScreenName("IntroSliding")
public class IntroSlidingActivity extends PagedActivity {

    /**
     * TITLES and SUBTITLES are read at the same index, so they must stay the same length. getCount
     * uses only TITLES, so a shorter SUBTITLES would throw ArrayIndexOutOfBoundsException on the
     * last page.
     */
    private static final int[] TITLES = {R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3};
    private static final int[] SUBTITLES = {R.string.intro_subtitle_1, R.string.intro_subtitle_2, R.string.intro_subtitle_3};

    @Override
    protected ViewPager getPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash style is applied before setContentView, so the views inflated next use it.
        setTheme(R.style.splash);
        setContentView(R.layout.intro_sliding_activity);
        getPager().setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Only position 0 gets the welcome line. With three titles, only position 2 passes
                // true as the last-slide flag.
                return IntroSlideFragment.newInstance(position, position == 0 ? getString(R.string.intro_welcome) : null,
                        getString(TITLES[position]), getString(SUBTITLES[position]), R.drawable.splash_logo, position == TITLES.length - 1);
            }
        });
        getPager().addOnPageChangeListener(pageListener);
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the dashboard starts. finish removes this screen, so
                // Back from the dashboard does not return to the slides.
                PreferenceStore.putBooleanPref(IntroSlidingActivity.this, "PREFS_FIRST_TIME", false);
                startActivity(new Intent(IntroSlidingActivity.this, CharkhonehDashboardActivity.class));
                finish();
            }
        });
    }
}
