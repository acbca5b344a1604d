/*
 * Gives RecyclerView items spacing chosen by their adapter view type. A few groups of types get
 * fixed dp insets. One group is spaced as grid cells, using the span position reported by the
 * RtlGridLayoutManager. Offsets are computed per item on each call, and no state is kept beyond
 * the spacing passed in.
 */
package net.melsafen.jhub.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.util.ViewUtils;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	
	/**
	 * Base gap in pixels; the grid branch uses it whole, halved or quartered.
	 */
	private int spacing;

	public GridSpacingDecoration(int spacing) {
		super();
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
		if (parent.getAdapter().getItemCount() <= 0)
			return;
		try {
			int viewType = parent.getAdapter().getItemViewType(position);
			switch (viewType) {
			case 25:
				outRect.left = ViewUtils.dpToPx(8);
				outRect.right = ViewUtils.dpToPx(8);
				break;

			case 6:
			case 24:
			case 70:
			case 71:

			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:

			case 100:
			case 101:
			case 102:
			case 103:

			case 800:
			case 801:
			case 802:
			case 803:
			case 805:
			case 811:
			case 812:
			case 815:
			case 818:
			case 819:
			case 820:
			case 821:
			case 822:
			case 823:
			case 824: {

				// Any other layout manager fails this cast and lands in the catch, so none of the
				// sides below get set.
				GridLayoutManager glm = (RtlGridLayoutManager) parent.getLayoutManager();
				int spanCount = glm.getSpanCount();
				int spanSize = glm.getSpanSizeLookup().getSpanSize(position);
				int column = glm.getSpanSizeLookup().getSpanIndex(position, spanCount);

				// With spacing 16 and two spans, column 0 gets right 16 and left 4, and column 1
				// gets left 16 and right 4. With three spans the middle column gets 8 on each
				// side. When there are more than two spans, the outer side of the first and last
				// columns is not assigned here.
				if (spanCount == 1 || spanCount == spanSize) { // full-width item
					outRect.left = spacing;
					outRect.right = spacing;
				} else if (column == spanCount - 1) { // last in row
					outRect.left = spacing;
					if (spanCount == 2)
						outRect.right = spacing / 4;
				} else if (column == 0) { // first in row
					outRect.right = spacing;
					if (spanCount == 2)
						outRect.left = spacing / 4;
				} else {
					outRect.left = spacing / 2;
					outRect.right = spacing / 2;
				}

				// Types 70, 71 and 800 get no top gap; every other grid type gets a quarter of the
				// spacing, which is 4 px for spacing 16.
				if (parent.getAdapter().getItemViewType(position) != 70 && parent.getAdapter().getItemViewType(position) != 800 && parent.getAdapter().getItemViewType(position) != 71)
					outRect.top = spacing / 4;
				break;
			}

			case 400:
			case 402:
			case 406:
			case 407:
			case 408:
			case 409:
			case 410:
			case 411:
			case 412:

			case 500:
			case 501:
			case 502: {
				outRect.top = ViewUtils.dpToPx(6);
				outRect.bottom = ViewUtils.dpToPx(6);
				break;
			}

			case 401:
			case 403:
			case 404:
			case 405:
			case 413: {
				outRect.left = ViewUtils.dpToPx(12);
				outRect.right = ViewUtils.dpToPx(12);
				outRect.top = ViewUtils.dpToPx(6);
				outRect.bottom = ViewUtils.dpToPx(6);
				break;
			}

			}
		} catch (Exception e) {
			// keep the offsets set so far
		}
	}

}
