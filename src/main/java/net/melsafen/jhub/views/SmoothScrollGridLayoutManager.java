/*
 * Right-to-left grid layout manager whose smooth scrolls stop with the target item aligned to the
 * top edge.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollGridLayoutManager extends RtlGridLayoutManager {

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new GridScroller(recyclerView.getContext());

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Protected, so only subclasses and code in this package can create it.
     */
    protected SmoothScrollGridLayoutManager() {
        super(null, 0);
    }

    private class GridScroller extends LinearSmoothScroller {

        public GridScroller(Context context) {
            super(context);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START aligns the target's top with the list's top, whichever way the scroll
            // runs.
            return SNAP_TO_START;
        }

        @Override public PointF computeScrollVectorForPosition(int targetPosition) {
            // Asks the enclosing manager for the direction toward the target.
            return SmoothScrollGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

    }
}
