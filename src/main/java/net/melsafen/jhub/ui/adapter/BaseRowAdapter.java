/*
 * Shows a list of SonItem rows through AccountViewBinder, which creates and binds every holder;
 * the adapter only picks each row's view type and keeps the list it was given, which clearItems
 * and addItems change in place before telling the view to redraw.
 */
package net.melsafen.jhub.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.ui.holder.AccountViewBinder;
import net.melsafen.jhub.ui.holder.AccountViewHolder;

/** Content rows (a search's results); clips (813) get their own row. */
public class BaseRowAdapter extends RecyclerView.Adapter<AccountViewHolder> {

    private final Object owner;
    private final Context context;
    private final List<SonItem> items;

    public BaseRowAdapter(Object owner, Context context, String tag, List<SonItem> items, Object unused) {
        this.owner = owner;
        this.context = context;
        this.items = items;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // owner is handed to each holder so its row can call back to it; type is the 813 or 0
        // chosen in getItemViewType.
        return AccountViewBinder.create(owner, context, parent, type, null);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        AccountViewBinder.bind(holder, items.get(position), null);
    }

    @Override
    public int getItemViewType(int position) {
        // The constant goes first, so a null content type gives 0 instead of throwing.
        return "CLIP".equals(items.get(position).getContentType()) ? 813 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * A null batch adds nothing, but the view is still told to redraw.
     */
    public void addItems(List<SonItem> more) {
        if (more != null)
            items.addAll(more);
        notifyDataSetChanged();
    }
}
