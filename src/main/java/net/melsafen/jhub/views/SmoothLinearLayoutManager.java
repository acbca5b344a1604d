/*
 * Linear layout manager whose smooth scrolls move at a fixed pace per inch of travel, whatever the
 * screen density.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothLinearLayoutManager extends LinearLayoutManager {

    /**
     * Only the four-argument constructor exists, the one used when the manager is named in an XML
     * layout.
     */
    public SmoothLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 80 / densityDpi ms per pixel works out to 80 ms per inch: at 480 dpi a 960-pixel
                // scroll takes 160 ms.
                return 80f / displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Defers to the default behavior and adds nothing.
                return super.computeScrollVectorForPosition(targetPosition);
            }
        };

        smoothScroller.setTargetPosition(position);

        startSmoothScroll(smoothScroller);
    }
}
