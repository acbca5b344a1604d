package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.a1;

import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.tv.viewHolder.AuthorViewHolder;

/**
 * Shows SonAuthor items in AuthorViewHolder views.
 */
public class FeaturedAuthorPresenter extends a1 {

    private FeaturedAuthorBindListener listener;

    @Override
    public a1.a a(ViewGroup parent) {
        return new a1.a(new AuthorViewHolder(parent.getContext()));
    }

    /**
     * The item must be a SonAuthor. The optional listener runs after binding.
     */
    @Override
    public void a(a1.a viewHolder, Object item) {
        ((AuthorViewHolder) viewHolder.a_4).bind((SonAuthor) item);
        if (listener != null) {
            listener.onItemBound(item);
        }
    }

    @Override
    public void a(a1.a viewHolder) {
    }

    public interface FeaturedAuthorBindListener {
        void onItemBound(Object item);
    }
}
