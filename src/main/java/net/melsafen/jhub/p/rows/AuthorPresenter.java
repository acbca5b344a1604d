package net.melsafen.jhub.p.rows;

import android.view.ViewGroup;

import androidx.leanback.widget.a1;

import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.tv.viewHolder.AuthorCardView;

/**
 * Shows SonAuthor items in AuthorCardView cards.
 */
public class AuthorPresenter extends a1 {
    private AuthorBindListener listener;

    @Override
    public a1.a a(ViewGroup parent) {
        return new a1.a(new AuthorCardView(parent.getContext()));
    }

    /**
     * The listener is optional and is called only after binding.
     */
    @Override
    public void a(a1.a viewHolder, Object item) {
        ((AuthorCardView) viewHolder.a_4).bind((SonAuthor) item);
        if (listener != null) {
            listener.onItemBound(item);
        }
    }

    @Override
    public void a(a1.a viewHolder) {
    }

    public interface AuthorBindListener {
        void onItemBound(Object item);
    }
}
