package net.melsafen.jhub.ui.holder;

import android.view.View;

/** A clip among the chat room's search results. */
public class ClipRowViewHolder extends AccountViewHolder {
    public ClipRowViewHolder(View v) {
        super(v);
    }
}
