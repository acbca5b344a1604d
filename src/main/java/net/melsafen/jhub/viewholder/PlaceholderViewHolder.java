/*
 * Builds an empty row holder and calls setExpanded(false) when it is created.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

public class PlaceholderViewHolder extends BaseViewHolder {
    public PlaceholderViewHolder(View view) {
        super(view);
        setExpanded(false);
    }
}
