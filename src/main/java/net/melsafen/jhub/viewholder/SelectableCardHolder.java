/*
 * Card whose selector click asks the listener passed in to refresh; subclasses read the protected
 * selector and listener.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.charkhune.R;

public class SelectableCardHolder extends BaseViewHolder implements View.OnClickListener {
    protected View selector;
    protected UserViewHolder.UserActionListener listener;

    public SelectableCardHolder(View itemView, UserViewHolder.UserActionListener listener) {
        super(itemView);
        this.listener = listener;
        selector = this.itemView.findViewById(R.id.cardSelector);
        selector.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener given to the constructor must be non-null by the time the selector is
        // clicked.
        if (v.equals(selector))
            listener.onRefresh();
    }
}
