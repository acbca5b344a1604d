/*
 * Shows screenshots full screen in a dimmed, dialog-themed pager with previous and next buttons.
 * Pages run in reverse order: the caller's "index" is turned into pager position count-1-index,
 * and each page's fragment gets both its position and that mirrored value. Arrow taps and swipes
 * both go through updateNavButtons, which hides whichever arrow would leave the range. Back and
 * the escape button both just finish the activity.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.ScreenshotFragment;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("ScreenShot")
public class ScreenShotActivity extends PagedActivity {

  /**
   * Number of screenshots, read from the "count" extra; 0 when absent.
   */
  private int pageCount;
  private ViewPager pager;
  private ImageButton nextButton;
  private ImageButton previousButton;
  private View.OnClickListener previousListener = new View.OnClickListener() {
    @Override
    public void onClick(View arg0) {
      // Keeps the position from going below 0.
      if (pager.getCurrentItem() > 0) {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        updateNavButtons();
      }
    }
  };
  private View.OnClickListener nextListener = new View.OnClickListener() {
    @Override
    public void onClick(View arg0) {
      // Keeps the position from going past pageCount-1.
      if (pager.getCurrentItem() < (pageCount - 1)) {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        updateNavButtons();
      }
    }
  };

  private void updateNavButtons() {
    int position = pager.getCurrentItem();

    if (position == 0)
      previousButton.setVisibility(View.GONE);
    else
      previousButton.setVisibility(View.VISIBLE);

    // The adapter's count is pageCount, so the last page hides the next arrow.
    if (position == (pager.getAdapter().getCount() - 1))
      nextButton.setVisibility(View.GONE);
    else
      nextButton.setVisibility(View.VISIBLE);
  }

  @Override
  protected ViewPager getPager() {
    return (ViewPager) findViewById(R.id.pager);
  }

  public void closeScreen() {
    finish();
  }

  @Override
  public void onBackPressed() {
    closeScreen();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    String theme = getIntent().getStringExtra("PARAM_THEME");

    ActivityThemeHelper.applyTranslucentStatus(this);
    // The theme is applied before super.onCreate so it affects the window; the PARAM_THEME extra
    // must be present, since equals is called on it directly, and values matching no branch fall
    // back to the global dialog style.
    setTheme(theme.equals("APP") ? R.style.app_dialog
        : theme.equals("GAME") ? R.style.game_dialog
            : ContentCatalog.isMusicOrAudioBookType(theme) ? R.style.jmedia_dialog
                : ContentCatalog.isMovieType(theme) ? R.style.movie_dialog
                    : theme.equals("MAGAZINE") ? R.style.magazine_dialog
                        : ContentCatalog.isBookType(theme) ? R.style.book_dialog : R.style.global_dialog);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // With FLAG_DIM_BEHIND set, a dim amount of 0.7 darkens what lies behind the window to most of
    // the way toward black.
    params.dimAmount = 0.7f;

    super.onCreate(savedInstanceState);

    setContentView(R.layout.screen_shot);

    int position = getIntent().getIntExtra("index", 0);
    pageCount = getIntent().getIntExtra("count", 0);

    nextButton = (ImageButton) findViewById(R.id.next_screen_full);
    previousButton = (ImageButton) findViewById(R.id.pre_screen_full);

    pager = getPager();
    pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
      @Override
      public Fragment getItem(int position) {
        return ScreenshotFragment.newInstance(position, pageCount - 1 - position,
            getIntent().getLongExtra("uuid", 0L), getIntent().getLongExtra("version", 0L),
            getIntent().getStringExtra("contentType"));
      }

      @Override
      public int getCount() {
        return pageCount;
      }
    });

    // Mirrors the requested index: with count 5 and index 1, page 3 (5-1-1) is selected first.
    pager.setCurrentItem(pageCount - 1 - position);
    // The off-screen limit equals the page count, so pages stay alive once created rather than
    // being dropped while swiping.
    pager.setOffscreenPageLimit(getPager().getAdapter().getCount());
    pager.addOnPageChangeListener(pageListener);

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int position) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        updateNavButtons();
        // Reloads the fragment at the newly selected position.
        BaseFragment.reloadAt(getSupportFragmentManager(), position);
      }
    });

    updateNavButtons();

    findViewById(R.id.esc_screen_full).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        closeScreen();
      }
    });

    nextButton.setOnClickListener(nextListener);
    previousButton.setOnClickListener(previousListener);

    ViewUtils.applyWindowOptions(getIntent(), getWindow());
  }

}
