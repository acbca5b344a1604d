/*
 * Base for the list row holders. It keeps the row's root view and context for subclasses. It also
 * offers empty attach and detach hooks, and can collapse or expand a row in place.
 */
package net.melsafen.jhub.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.json.SonSuccess;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public interface ResultCallback<T extends SonSuccess> {
        void onResult(T result);
    }

    public View rootView;

    public Context context;

    /**
     * This is a raw callback that subclasses can set and use to pass a SonSuccess result back.
     */
    protected ResultCallback callback;

    public BaseViewHolder(View v) {
        super(v);
        rootView = v;
        context = v.getContext();
    }

    /**
     * Empty hook; subclasses such as the ad holders override it to act when the row is attached.
     */
    public void onAttach() {

    }

    public void onDetach() {

    }

    public void setExpanded(boolean isExpanded) {
        // This assumes the item view's layout params are RecyclerView.LayoutParams; other param
        // types fail the cast.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

        if (isExpanded) {
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            itemView.setVisibility(View.VISIBLE);
        } else {
            // Setting both visibility GONE and a zero size keeps the collapsed row from taking up
            // any space in the list.
            itemView.setVisibility(View.GONE);
            params.height = 0;
            params.width = 0;
        }
        itemView.setLayoutParams(params);
    }

}
