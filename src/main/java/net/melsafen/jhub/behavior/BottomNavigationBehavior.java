/*
 * Keeps a BottomNavigationView shown while content scrolls. It accepts every nested scroll, and on
 * each scroll step it animates the view's vertical offset back to 0. The (Context, AttributeSet)
 * constructor is the form CoordinatorLayout needs to create a behavior named in a layout.
 */
package net.melsafen.jhub.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View
            directTargetChild, View target, int nestedScrollAxes) {
        // Accepting every axis means onNestedScroll is also delivered for horizontal scrolls.
        return true;
    }


    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int
            dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        showBottomNavigationView(child);
    }


    private void showBottomNavigationView(BottomNavigationView view) {
        // Each scroll step restarts the animation toward the same target, so any vertical offset
        // is undone.
        view.animate().translationY(0);
    }
}
