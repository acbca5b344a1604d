/*
 * Inflates the tv_details_list layout into a ContentDetailViewHolder and passes each bound item to
 * that holder's bind. The final create and bind methods stop subclasses from swapping the holder
 * type that the bind cast relies on.
 */
package net.melsafen.jhub.p.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.tv.viewHolder.ContentDetailViewHolder;

public class DetailsListPresenter extends Presenter {


    @Override
    public final ContentDetailViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_details_list, parent, false);
        return new ContentDetailViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        ((ContentDetailViewHolder) vh).bind(item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder vh) {
    }

}
