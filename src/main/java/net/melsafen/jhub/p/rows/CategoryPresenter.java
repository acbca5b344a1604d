/*
 * Leanback presenter that gives every cell a CategoryCardView and binds a SonCategory into it. Any
 * other item type fails the cast, and unbinding leaves the card as it is.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.tv.viewHolder.CategoryCardView;

public class CategoryPresenter extends Presenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new Presenter.ViewHolder(new CategoryCardView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((CategoryCardView) viewHolder.view).bind((SonCategory) item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
