package net.melsafen.jhub.tv.paging;

import androidx.leanback.widget.a1;
import androidx.leanback.widget.c_2;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;

/**
 * Keeps a page index for paged loading; the page size is fixed at 15.
 */
public class PagingAdapter extends c_2 {
    private Integer pageIndex = 0;

    public PagingAdapter(a1 presenter) {
        super(presenter);
    }

    /**
     * Calls the parent g() only when f() is above zero. The page index goes back to 0 either way.
     */
    @Override
    public void g() {
        if(f() > 0)
            super.g();

        resetPage();
    }

    public int getLoadThreshold(){
        return JHubApp.me.getResources().getInteger(R.integer.content_load_threshold);
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public int getItemCount() {
        return f();
    }

    public Integer getPageSize() {
        return 15;
    }

    public void nextPage() {
        pageIndex += 1;
    }

    public boolean hasNoItems() {
        return f() == 0;
    }

    public void resetPage() {
        pageIndex = 0;
    }
}
