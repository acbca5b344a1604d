/*
 * Shows paged content items and delegates holder creation and binding to RowFactory. Before each
 * bind, it reports the position to the IndexListener and packs the adapter's contentType and
 * showDetails flag into an ApiResponse that travels with the item. View types resolve in order:
 * item types 20 and 23 pass through unchanged; a configured type of 102 becomes 103 for video
 * items; POST content becomes 815; anything else gets the configured type, which is 811 by
 * default.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.ui.IndexListener;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;

public class ContentItemAdapter extends PagedAdapter<BaseViewHolder, SonItem> {

    private Boolean showDetails;
    private int itemViewType = 811;

    private Object owner;
    private Context context;

    protected String contentType;
    protected IndexListener listener;

    public ContentItemAdapter() {
        super();
    }

    public ContentItemAdapter(Object owner, Context context, String contentType, List<SonItem> items, IndexListener listener) {
        this.owner = owner;
        this.context = context;
        this.items = items;
        this.contentType = contentType;
        this.listener = listener;
    }

    protected String resolveContentType(SonItem item) {
        // The item's own content type wins, and the adapter's type is the fallback.
        return (item != null && item.getContentType() != null) ? item.getContentType() : contentType;
    }

    public void setShowDetails(Boolean showDetails) {
        this.showDetails = showDetails;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseHolder, int position) {
        // Called on every bind, including rebinds of the same position.
        if (listener != null) listener.onIndex(position);

        // Carries the adapter's contentType in the message field and showDetails in the cached
        // field.
        ApiResponse response = new ApiResponse<>();
        response.setMessage(contentType);
        response.setCached(showDetails);

        RowFactory.bindViewHolder(baseHolder, items.get(position), response);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowFactory.createViewHolder(owner, context, parent, viewType, null);
    }

    @Override
    public int getItemViewType(int position) {
        SonSuccess sonSuccess = items.get(position);
        if (sonSuccess.getItemType() == 20 || sonSuccess.getItemType() == 23) {
            return sonSuccess.getItemType();
        }

        SonItem sonItem = items.get(position);
        if (itemViewType == 102) {
            // A null video flag counts as not video. For example, with the type set to 102, a
            // video item gets 103.
            if (sonItem.getVideo() != null && sonItem.getVideo())
                return 103;
            return 102;
        }

        // handle POST items
        if ("POST".equals(resolveContentType(sonItem)))
            return 815;

        return itemViewType;
    }

    public void setItemViewType(int viewType) {
        itemViewType = viewType;
    }
}
