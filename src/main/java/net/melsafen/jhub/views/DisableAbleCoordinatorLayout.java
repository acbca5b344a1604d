/*
 * A CoordinatorLayout whose nested scrolling and touch handling can be switched off through one
 * flag, which starts true. While the flag is false, both nested-scroll start overloads decline, so
 * child scrolls never reach the coordinated behaviors, and touch events are consumed without being
 * handled.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class DisableAbleCoordinatorLayout extends CoordinatorLayout {

    private boolean allowForScroll = true;

    public DisableAbleCoordinatorLayout(Context context) {
        super(context);
    }

    public DisableAbleCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false declines the nested scroll, so none of the following nested-scroll callbacks
     * reach this layout for that gesture.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (allowForScroll) {
            return super.onStartNestedScroll(child, target, nestedScrollAxes);
        } else {
            return false;
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes,int type) {
        if (allowForScroll) {
            return super.onStartNestedScroll(child, target, nestedScrollAxes,type);
        } else {
            return false;
        }
    }

    public boolean isAllowForScroll() {
        return allowForScroll;
    }

    public void setAllowForScroll(boolean allowForScroll) {
        this.allowForScroll = allowForScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Consume touch events without handling them while scrolling is disabled
        if (allowForScroll) {
            return super.onTouchEvent(e);
        }
        return true;
    }
}
