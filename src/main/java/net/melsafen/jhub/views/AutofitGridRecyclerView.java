/*
 * Grid RecyclerView that picks its span count from its measured width and the android:columnWidth
 * attribute. It installs an RTL grid layout manager that does not scroll children into view while
 * in touch mode, plus spacing from R.dimen.recycler_padding. Item change animations are turned
 * off. An optional scroll listener reports app bar collapse or expand only when not in touch mode,
 * as with D-pad or keyboard navigation.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.ui.BooleanListener;

public class AutofitGridRecyclerView extends RecyclerView {

    /**
     * -1 means no column width was given. onMeasure then leaves the span count as set, which
     * starts at 1.
     */
    private int columnWidth = -1;
    public RtlGridLayoutManager gridLayoutManager;

    static {
        LoggerFactory l = LoggerFactory.getInstance();
        l.getLogger("AutofitGridRecyclerView");
    }

    public AutofitGridRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitGridRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Read in pixels. If the attribute is absent it stays -1 and auto-fit is off.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with one span and onMeasure changes it. In touch mode the override returns false,
        // so a child that gains focus does not pull the list to it. In non-touch mode it scrolls
        // as usual.
        gridLayoutManager = new RtlGridLayoutManager(getContext(), 1) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent,
                                                         View child,
                                                         Rect rect,
                                                         boolean immediate,
                                                         boolean focusedChildVisible) {
                if (isInTouchMode())
                    return false;
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
            }
        };
        setLayoutManager(gridLayoutManager);


        addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.recycler_padding)));

        ItemAnimator animator = getItemAnimator();
        // With change animations off, notifyItemChanged rebinds the row in place without a
        // cross-fade.
        if (animator != null && animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
    }

    public RtlGridLayoutManager getManager() {
        return gridLayoutManager;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // super.onMeasure must run first so getMeasuredWidth holds this pass's width.
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Width divided by column width, rounded. 1080/300 = 3.6 gives 4, and 100/300 = 0.33
            // rounds to 0, which max raises to 1.
            int spanCount = Math.max(1, Math.round((float) getMeasuredWidth() / columnWidth));
            gridLayoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * FOCUS_BEFORE_DESCENDANTS lets the list take focus before its children. The listener is
     * ignored in touch mode.
     */
    public void setNonTouchAppBarExpander(BooleanListener listener) {
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isInTouchMode())
                    return;
                if (listener != null) {
                    // Scrolling down reports false. Scrolling up reports true only once the list
                    // can no longer scroll up, that is, at the top.
                    if (dy > 0) {
                        listener.onToggle(false);
                    } else if (dy != 0 && !recyclerView.canScrollVertically(-1)) {
                        listener.onToggle(true);
                    }
                }
            }
        });
    }

    /**
     * Replaces the manager used for span updates in onMeasure. The touch-mode override from init
     * does not carry over, but the spacing decoration stays.
     */
    public void setSmoothScrollManager(SmoothScrollGridLayoutManager gridLayoutManager) {
        this.gridLayoutManager = gridLayoutManager;
        setLayoutManager(this.gridLayoutManager);
    }
}
