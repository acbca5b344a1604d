/*
 * Linear layout manager whose smooth scrolls run at 80 ms per inch and stop with the target item
 * at the top edge. The orientation and reverse flags go straight to LinearLayoutManager.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollerLayoutManager extends LinearLayoutManager {

    public SmoothScrollerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new DensityScroller(recyclerView.getContext());

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class DensityScroller extends LinearSmoothScroller {

        public DensityScroller(Context context) {
            super(context);
        }

        @Override protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Time per pixel is scaled by density: at 320 dpi each pixel takes 0.25 ms, so 640
            // pixels take 160 ms.
            return 80f / displayMetrics.densityDpi;
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Aligns the target's top with the list's top, whichever way the scroll runs.
            return SNAP_TO_START;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Uses the outer manager for the direction, which also reflects reverseLayout.
            return SmoothScrollerLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

    }

}
