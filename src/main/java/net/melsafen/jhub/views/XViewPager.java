/*
 * ViewPager whose swiping can be switched off and whose single-argument setCurrentItem uses a
 * configurable smooth-scroll flag. Both flags default to true and may be set from XML.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import net.melsafen.jhub.StyleableAttrs;

public class XViewPager extends ViewPager {

    private boolean enabledSweeping = true;
    private boolean smoothScroll = true;

    public XViewPager(Context context) {
        super(context);
        // With no attribute set readAttributes does nothing, so the defaults remain.
        readAttributes(context, null);
    }

    public XViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a =
                    context.obtainStyledAttributes(
                            attributeSet, StyleableAttrs.XViewPager, 0, 0);

            try {
                // Index 1 of the StyleableAttrs.XViewPager array controls swiping and index 0
                // controls smooth scrolling; a missing attribute defaults to true.
                setEnabledSweeping(a.getBoolean(1, true));
                setSmoothScroll(a.getBoolean(0, true));
            } finally {
                // Recycled in finally so that the TypedArray is released even when reading fails.
                a.recycle();
            }
        }
    }

    /**
     * Returning false leaves touches to the page's child views, which still receive them while
     * swiping is off.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Swiping is only handled while enabled
        if (enabledSweeping) return super.onInterceptTouchEvent(event);
        else return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swiping is only handled while enabled
        if (enabledSweeping) return super.onTouchEvent(event);
        else return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // Page changes from code still work while swiping is disabled; calling the two-argument
        // overload directly bypasses the smoothScroll flag.
        super.setCurrentItem(item, smoothScroll);
    }

    public void setEnabledSweeping(boolean enabledSweeping) {
        this.enabledSweeping = enabledSweeping;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }
}
