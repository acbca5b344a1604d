/*
 * Base for Leanback TV cards: the constructor makes the card focusable and inflates the subclass's
 * layout into it, and selection changes recolor the layout's root_layout background.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.leanback.widget.BaseCardView;

import net.melsafen.jhub.charkhune.R;

public abstract class BindableCardView<T> extends BaseCardView {

    private LinearLayout rootLayout;

    public BindableCardView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        // getLayoutResource runs during the super constructor, before subclass fields are set, so
        // it must return a constant.
        LayoutInflater.from(getContext()).inflate(getLayoutResource(), this);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
    }

    public abstract int getLayoutResource();

    @Override
    public void setSelected(boolean selected) {
        applySelectionColor(selected);
        super.setSelected(selected);
    }

    public void applySelectionColor(boolean selected) {
        // Selected cards get white, others gray_300.
        int bg = selected ? R.color.white  : R.color.gray_300;
        rootLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), bg));
    }

}
