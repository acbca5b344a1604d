/*
 * Scroll listener for a RecyclerView with three jobs. It reports the vertical scroll direction
 * when movement passes a threshold, and tracks whether the user is dragging. It also calls
 * onItemVisible once for each adapter position the first time that position falls inside the
 * visible range. Subclasses override the empty hooks onScrollDown, onScrollUp and onItemVisible.
 * Reported positions are remembered across scrolls until resetLoaded clears them, after which
 * positions can be reported again.
 */
package net.melsafen.jhub.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.views.RtlGridLayoutManager;

public abstract  class PagingScrollListener extends RecyclerView.OnScrollListener {

    private boolean down;
    /**
     * Left at its default of 0, so any nonzero dy triggers one of the direction hooks.
     */
    private int threshold;

    /**
     * Positions already passed to onItemVisible; indexOf scans the list linearly, so each check
     * grows with the number of positions seen.
     */
    private List<Integer> loadedPositions = new ArrayList<>();

    public void resetLoaded() {
        loadedPositions.clear();
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                // Dragging sets the flag, and only the idle state clears it, so it stays true
                // through a fling that follows a drag.
                setDown(true);
                break;

            case RecyclerView.SCROLL_STATE_IDLE:
                setDown(false);
                break;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (Math.abs(dy) > threshold) {
            if (dy > 0)
                onScrollDown();
            else
                onScrollUp();
        }

        // The layout manager must be an RtlGridLayoutManager, otherwise this cast throws
        // ClassCastException.
        int firstVisible = ((RtlGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisible = ((RtlGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        // While the last visible position is 0, nothing is recorded or reported.
        if (lastVisible == 0)
            return;

        // The range is rescanned only when either end is new. For example, with 0..9 recorded and
        // 3..12 visible, position 12 is new, so 10, 11 and 12 are added and reported in ascending
        // order.
        if (loadedPositions.indexOf(firstVisible) == -1 || loadedPositions.indexOf(lastVisible) == -1) {
            List<Integer> visiblePositions = new ArrayList<>();

            for (int i=firstVisible; i <= lastVisible; i++) {
                if (loadedPositions.indexOf(i) == -1) {
                    loadedPositions.add(i);
                    visiblePositions.add(i);
                }
            }

            if (!visiblePositions.isEmpty()) {
                for (Integer index : visiblePositions) {
                    onItemVisible(index);
                }
            }
        }
    }

    public void onItemVisible(Integer index) {
        // called once for each position that becomes visible
    }

    public void setDown(Boolean down) {
        this.down= down;
    }

    public boolean isDown(){
        return down;
    }

    public void onScrollDown() {
    }

    public void onScrollUp() {
    }

}
