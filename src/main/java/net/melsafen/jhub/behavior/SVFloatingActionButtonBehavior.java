/*
 * Hides the floating button when nested content scrolls forward and shows it again when it scrolls
 * back. The direction comes from the sign of dyConsumed. The visibility checks ensure
 * concealButton is only called while the button is VISIBLE, and revealButton only while it is not.
 */
package net.melsafen.jhub.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.melsafen.jhub.views.SVFloatingActionButton;

public class SVFloatingActionButtonBehavior extends CoordinatorLayout.Behavior<SVFloatingActionButton> {

    public SVFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, SVFloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, SVFloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed means content moved toward its end and negative means toward its
        // start. A zero vertical delta changes nothing.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.concealButton();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.revealButton();
        }
    }

}
