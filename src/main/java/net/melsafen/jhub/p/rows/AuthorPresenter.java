/*
 * Leanback presenter that gives every cell an AuthorCardView and binds a SonAuthor into it; the
 * cast requires SonAuthor items.
 */
package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.tv.viewHolder.AuthorCardView;

public class AuthorPresenter extends Presenter {
    private AuthorBindListener listener;

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new Presenter.ViewHolder(new AuthorCardView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ((AuthorCardView) viewHolder.view).bind((SonAuthor) item);
        // An optional listener hears of each item only after its card is bound; while it is null,
        // binding just fills the card.
        if (listener != null) {
            listener.onItemBound(item);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    public interface AuthorBindListener {
        void onItemBound(Object item);
    }
}
