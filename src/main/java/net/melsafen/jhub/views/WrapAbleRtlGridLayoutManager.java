/*
 * Grid layout manager that measures its items itself so that the RecyclerView can wrap its
 * content. onMeasure fetches and measures every adapter position through measureChild.
 * measureChild writes the item's size plus margins into the shared childSize array and returns the
 * view to the recycler. The sizes are summed along the orientation, and the parent's size replaces
 * the result for any dimension whose spec is EXACTLY.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class WrapAbleRtlGridLayoutManager extends RtlGridLayoutManager {
    /**
     * Reused across items; if an item cannot be fetched, the array keeps the previous item's size.
     */
    private int[] childSize = new int[2];

    public WrapAbleRtlGridLayoutManager(Context context, int spans) {
        super(context, spans);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {

        View view = null;
        try {
            // Exceptions from the recycler are swallowed and leave measuredDimension untouched.
            view = recycler.getViewForPosition(position);
        } catch (Exception e) {
            // ignore
        }

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            // The manager's padding is subtracted from the given spec, and the child's
            // layout-params width chooses exact, wrap or match sizing.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    getPaddingLeft() + getPaddingRight(),
                    p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    getPaddingTop() + getPaddingBottom(),
                    p.height);

            view.measure(childWidthSpec, childHeightSpec);

            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            // The view goes back to the recycler after measuring so that layout can reuse it.
            recycler.recycleView(view);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // With zero items both sizes stay 0 unless the spec is EXACTLY.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);

            // Only positions 0, getSpanCount(), 2·getSpanCount() and so on add to the running sum, and item 0 alone sets
            // the other dimension. The result therefore assumes every item has item 0's size. With
            // getSpanCount() of 3, 7 items and 100-pixel items, positions 0, 3 and 6 give 300.
            if(getOrientation() == 0){
                //horizontal
                if (i % getSpanCount() == 0) {
                    width += childSize[0];
                }
                if (i == 0){
                    height = childSize[1];
                }
            }
            else{
                //vertical
                if (i % getSpanCount() == 0) {
                    height += childSize[1];
                }
                if (i == 0){
                    width = childSize[0];
                }
            }
        }

        // Only EXACTLY takes the spec size; AT_MOST and UNSPECIFIED both use the computed sum.
        width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;
        setMeasuredDimension(width, height);
    }
}
