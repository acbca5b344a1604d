/*
 * Grid layout manager that always lays items out right to left, whatever the layout direction of
 * the RecyclerView.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class RtlGridLayoutManager extends GridLayoutManager {

    public RtlGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public RtlGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean isLayoutRTL() {
        // Returning true mirrors the span order, so the first span sits on the right.
        return true;
    }

}
