/*
 * Leanback presenter that wraps an AuthorViewHolder view in a plain Presenter.ViewHolder for each
 * cell and binds a SonAuthor into it.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.tv.viewHolder.AuthorViewHolder;

public class FeaturedAuthorPresenter extends Presenter {

    private FeaturedAuthorBindListener listener;

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new Presenter.ViewHolder(new AuthorViewHolder(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((AuthorViewHolder) viewHolder.view).bind((SonAuthor) item);
        // The listener, when set, is told of each item after the view is bound; null means no
        // callback.
        if (listener != null) {
            listener.onItemBound(item);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    public interface FeaturedAuthorBindListener {
        void onItemBound(Object item);
    }
}
