/*
 * Shows a row of dot images, one per page, with the current page's dot active. buildIndicators
 * clears and rebuilds every child from pageCount and currentPage. setViewPager takes the count
 * from the pager's adapter and rebuilds from the pager's current item. After that, each page
 * selection swaps the active image from the previous dot, remembered in selectedPage, to the new
 * one. The adapter count is read only once, in setViewPager.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.ViewPager;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;

public class IndicatorView extends LinearLayout {

    /**
     * Counts start at 0, so a view built without a pager or explicit count has no dots.
     */
    private Integer pageCount = 0, currentPage = 0, selectedPage = 0;
    private ViewPager viewPager;

    public IndicatorView(Context context) {
        super(context);
        buildIndicators();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        buildIndicators();
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        buildIndicators();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.HORIZONTAL);
        buildIndicators();
    }

    public IndicatorView(Context context, Integer pageCount, Integer currentPage) {
        super(context);
        this.pageCount = pageCount;
        this.currentPage = currentPage;
        setOrientation(LinearLayout.HORIZONTAL);
        buildIndicators();
    }

    private void buildIndicators() {
        removeAllViews();
        selectedPage = currentPage;
        for (int i = 0; i < pageCount; i++) {
            ImageView img = new ImageView(getContext());
            img.setPadding(ViewUtils.dpToPx(5), 0, ViewUtils.dpToPx(5), 0);
            // currentPage unboxes for the comparison, so one dot is active when it lies in 0 to
            // pageCount-1, and none otherwise.
            img.setImageResource(i == currentPage ? R.drawable.indicator_active : R.drawable.indicator_deactive);
            addView(img);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.pageCount = viewPager.getAdapter().getCount();
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((ImageView) getChildAt(position)).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.indicator_active));
                ((ImageView) getChildAt(selectedPage)).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.indicator_deactive));
                // Remembering the position lets the next selection deactivate the right dot;
                // moving from page 0 to 2 turns child 2 on and child 0 off, then stores 2.
                selectedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // buildIndicators copies this into selectedPage, so the first swap after attaching starts
        // from the pager's real position.
        currentPage = this.viewPager.getCurrentItem();
        buildIndicators();
    }
}
