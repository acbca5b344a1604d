/*
 * Base LinearLayout for TV views that makes itself focusable and inflates the layout resource
 * named by its subclass into itself at construction.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public abstract class BindableLayoutView<T> extends LinearLayout {

    public BindableLayoutView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater.from(getContext()).inflate(getLayoutResource(), this);
    }

    protected abstract int getLayoutResource();

}
