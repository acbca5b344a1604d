/*
 * A holder that only wraps its root view, with no fields and no binding.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

public class PlaceholderHolder extends BaseViewHolder {

    public PlaceholderHolder(View rootView) {
        super(rootView);
    }
}
