/*
 * Sets side insets for a few adapter view types. It uses the grid span position when the list has
 * an RtlGridLayoutManager, and the item's place in the adapter otherwise. All insets are fixed dp
 * values converted by ViewUtils.dpToPx.
 */
package net.melsafen.jhub.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.util.ViewUtils;

public class RtlGridItemDecoration extends RecyclerView.ItemDecoration {
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
		if (parent.getAdapter().getItemCount() <= 0)
			return;

		try {

			int viewType = parent.getAdapter().getItemViewType(position);
			if (viewType == 401 || viewType == 413) {
				if (parent.getLayoutManager() instanceof RtlGridLayoutManager) {
					GridLayoutManager glm = (RtlGridLayoutManager) parent.getLayoutManager();
					int spanCount = glm.getSpanCount();
					int spanSize = glm.getSpanSizeLookup().getSpanSize(position);
					int column = glm.getSpanSizeLookup().getSpanIndex(position, spanCount);

					// Same column rules as the grid decoration but with fixed values: with two
					// spans, column 0 gets right 12dp and left 3dp, and column 1 gets left 12dp
					// and right 3dp.
					if (spanCount == 1 || spanCount == spanSize) {
						outRect.left = ViewUtils.dpToPx(12);
						outRect.right = ViewUtils.dpToPx(12);
					} else if (column == spanCount - 1) {
						outRect.left = ViewUtils.dpToPx(12);
						if (spanCount == 2)
							outRect.right = ViewUtils.dpToPx(3);
					} else if (column == 0) {
						outRect.right = ViewUtils.dpToPx(12);
						if (spanCount == 2)
							outRect.left = ViewUtils.dpToPx(3);
					} else {
						outRect.left = ViewUtils.dpToPx(6);
						outRect.right = ViewUtils.dpToPx(6);
					}

				} else {
					// Each item gets 12dp on the right, and only the last also gets 12dp on the
					// left; with a single item, position 0 is the last, so it gets both.
					int itemsCount = parent.getAdapter().getItemCount();
					outRect.right = ViewUtils.dpToPx(12);
					if (position == itemsCount - 1)
						outRect.left = ViewUtils.dpToPx(12);
				}

			} else if (viewType == 805 || viewType == 806) {
				int itemsCount = parent.getAdapter().getItemCount();
				// The first item's right inset is twice that of the others, and the last item also
				// gets a 12dp left inset.
				if (position == 0)
					outRect.right = ViewUtils.dpToPx(12);
				else
					outRect.right = ViewUtils.dpToPx(6);

				if (position == itemsCount - 1)
					outRect.left = ViewUtils.dpToPx(12);
			} else if (viewType == 812) {
				int itemsCount = parent.getAdapter().getItemCount();
				outRect.right = ViewUtils.dpToPx(12);
				if (position == itemsCount - 1)
					outRect.left = ViewUtils.dpToPx(12);
			}

		} catch (Exception e) {
			// keep the offsets set so far
		}
	}

}
