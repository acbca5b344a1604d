/*
 * Chooses which visible item to settle on, and how far to scroll so that the item's edge meets the
 * list's padded start or end edge. The gravity is recomputed against the layout direction on every
 * call. Both overrides go through distance. Any gravity without a matching edge on the scrolling
 * axis hands the whole decision back to LinearSnapHelper's centering.
 */
package net.melsafen.jhub.views.snap;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a RecyclerView's item to one edge: START/END (after the layout direction), LEFT/RIGHT,
 * TOP/BOTTOM; CENTER snaps to the middle as LinearSnapHelper does.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final int gravity;

    public GravitySnapHelper(int gravity) {
        this.gravity = gravity;
    }

    private OrientationHelper helper(RecyclerView.LayoutManager lm) {
        return lm.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(lm)
                : OrientationHelper.createVerticalHelper(lm);
    }

    /** The child's distance from the snap edge, or null where it snaps to the center. */
    private Integer distance(RecyclerView.LayoutManager lm, View child) {
        // START and END become LEFT or RIGHT here, so in a right-to-left layout START snaps to the
        // right edge.
        int g = Gravity.getAbsoluteGravity(gravity, lm.getLayoutDirection());
        OrientationHelper h = helper(lm);
        // Only the bits of the scrolling axis count, so a horizontal gravity on a vertical list
        // matches neither edge and falls back to center snapping.
        boolean start = lm.canScrollHorizontally() ? (g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                : (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
        boolean end = lm.canScrollHorizontally() ? (g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                : (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        if (start)
            return h.getDecoratedStart(child) - h.getStartAfterPadding();
        if (end)
            return h.getDecoratedEnd(child) - h.getEndAfterPadding();
        return null;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View target) {
        Integer d = distance(lm, target);
        if (d == null)
            return super.calculateDistanceToFinalSnap(lm, target);
        return lm.canScrollHorizontally() ? new int[]{d, 0} : new int[]{0, d};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager lm) {
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            Integer d = distance(lm, child);
            if (d == null)
                return super.findSnapView(lm);
            // Keeps the child closest to the edge by absolute distance; with no children it
            // returns null.
            if (Math.abs(d) < bestDistance) {
                bestDistance = Math.abs(d);
                best = child;
            }
        }
        return best;
    }
}
