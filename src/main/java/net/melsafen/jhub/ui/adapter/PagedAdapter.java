/*
 * Serves as the base adapter for lists loaded one page at a time. It keeps a zero-based page
 * counter that callers advance with nextPage, and getOffset turns that counter into a row offset
 * using the page-size resource. appendItems filters out items of unknown content type from the
 * incoming page, drops a trailing loading row (item type 20) and then notifies the RecyclerView of
 * the inserted range. clear empties the list and resets the page counter.
 */
package net.melsafen.jhub.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.viewholder.BaseViewHolder;

public abstract class PagedAdapter<T extends BaseViewHolder, G extends SonSuccess> extends RecyclerView.Adapter<T> {

    protected List<G> items = new ArrayList<>();
    private Integer page = 0;

    public int getLoadThreshold() {
        return JHubApp.me.getResources().getInteger(R.integer.content_load_threshold);
    }

    public Integer getPage() {
        return page;
    }

    public List<G> getItems() {
        return items;
    }

    public PagedAdapter() {
        resetPage();
    }

    public PagedAdapter(List<G> items) {
        this.items = items;
        resetPage();
    }

    public Integer getPageSize() {
        return JHubApp.me.getResources().getInteger(R.integer.content_page_size);
    }

    public void nextPage() {
        page++;
    }

    public void appendItems(List<G> newItems) {
        // Filters the caller's list in place, so the caller's copy also loses the filtered items.
        filterItems(newItems);

        // drop the trailing loading row before appending
        if (items.size() > 0 && items.get(items.size() - 1).getItemType() == 20) {
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
        }

        int insertionStartIndex = items.size();
        items.addAll(newItems);

        // Starting from an empty list triggers a full refresh. Otherwise only the new range is
        // announced; for example, with 20 existing rows and 10 new ones, the call is
        // notifyItemRangeInserted(20, 10).
        if (insertionStartIndex == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(insertionStartIndex, items.size() - insertionStartIndex);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void filterItems(List<G> items) {
        try {
            // After each removal, i is stepped back so that the element shifted into slot i is
            // checked next.
            for (int i = 0; i < items.size(); i++) {
                G item = items.get(i);
                if(item instanceof SonReview) {
                    if(!ContentCatalog.isKnownType(((SonReview) item).getItem().getContentType())) {
                        items.remove(item); i--;
                    }
                } else if(item instanceof  SonItem) {
                    if(!ContentCatalog.isKnownType(((SonItem) item).getContentType())) {
                        items.remove(item); i--;
                    }
                } else if(item instanceof SonComplexRow) {
                    // A complex row is filtered only when it has a category row, and then by that
                    // row's type.
                    if(((SonComplexRow) item).getCategoryRow() != null && !ContentCatalog.isKnownType(((SonComplexRow) item).getCategoryRow().getType())) {
                        items.remove(item);
                        i--;
                    }
                }
            }
        }catch (Exception e){

        }
    }

    public void resetPage() {
        page = 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Item type 20 marks the loading row. Every other item type maps to 805.
        if (items.get(position).getItemType() == 20) {
            return 20;
        }
        return 805;
    }

    public void clear() {
        // Notifies only when something was removed, but the page counter is reset in every case.
        if (items.size() > 0) {
            items.clear();
            notifyDataSetChanged();
        }
        resetPage();
    }

    /** Where the next page starts: the rows of the pages loaded so far. */
    public int getOffset() {
        // For example, page 2 with a page size of 20 gives an offset of 40.
        return page * getPageSize();
    }
}
