/*
 * ArrayObjectAdapter that also counts pages. Callers advance pageIndex with nextPage() as they
 * load more, and clear() empties the items and resets the index to 0. The page size is fixed at
 * 15, and the load threshold comes from app resources.
 */
package net.melsafen.jhub.tv.paging;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;

public class PagingAdapter extends ArrayObjectAdapter {
    private Integer pageIndex = 0;

    public PagingAdapter(Presenter presenter) {
        super(presenter);
    }

    /**
     * Calls the parent clear() only when size() is above zero. The page index goes back to 0 either
     * way.
     */
    @Override
    public void clear() {
        if(size() > 0)
            super.clear();

        resetPage();
    }

    public int getLoadThreshold(){
        return JHubApp.me.getResources().getInteger(R.integer.content_load_threshold);
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public int getItemCount() {
        return size();
    }

    public Integer getPageSize() {
        return 15;
    }

    public void nextPage() {
        // For example, after clear() and two calls, the index is 2.
        pageIndex += 1;
    }

    public boolean hasNoItems() {
        return size() == 0;
    }

    public void resetPage() {
        pageIndex = 0;
    }
}
