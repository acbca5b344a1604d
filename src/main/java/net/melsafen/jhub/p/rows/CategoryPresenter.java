package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.a1;

import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.tv.viewHolder.CategoryCardView;

/**
 * Shows SonCategory items in CategoryCardView cards.
 */
public class CategoryPresenter extends a1 {

    @Override
    public a1.a a(ViewGroup parent) {
        return new a1.a(new CategoryCardView(parent.getContext()));
    }

    /**
     * The item must be a SonCategory, or the cast throws.
     */
    @Override
    public void a(a1.a viewHolder, Object item) {
        ((CategoryCardView) viewHolder.a_4).bind((SonCategory) item);
    }

    @Override
    public void a(a1.a viewHolder) {
    }
}
