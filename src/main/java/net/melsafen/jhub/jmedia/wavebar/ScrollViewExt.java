/*
 * Horizontal scroll view whose touch scrolling can be switched off and which reports each scroll
 * change to a single optional ScrollListener. Turning scrolling off only blocks touch handling, so
 * scroll changes caused in any other way are still reported.
 */
package net.melsafen.jhub.jmedia.wavebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ScrollViewExt extends HorizontalScrollView {

    private ScrollListener scrollListener = null;
    private boolean scrollingEnabled = true;

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExt(Context context) {
        super(context);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, returning false keeps touches going to the children instead of starting a
        // drag.
        if (isScrollingEnabled()) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.scrollingEnabled = enableScrolling;
    }

    @Override
    public void setOnScrollChangeListener(View.OnScrollChangeListener onScrollChangeListener) {
        super.setOnScrollChangeListener(onScrollChangeListener);
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        // onScrollChanged runs first so the view's own scroll handling is done before the listener
        // is notified.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldL, oldT);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrollingEnabled()) {
            return super.onTouchEvent(ev);
        } else {
            // Returning false leaves the event unconsumed, so the view does not scroll.
            return false;
        }
    }


}
