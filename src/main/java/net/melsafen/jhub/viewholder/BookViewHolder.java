/*
 * Holds the views of one book card: title, author, download area, content area and thumbnail, all
 * as public fields. The checkbox area is hidden when the holder is built. A click on the card
 * reaches onClick, which does nothing. setBook only stores the item and does not touch any view,
 * so whoever owns this holder fills the views itself.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.views.ThumbView;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView titleView;
    public TextView authorView;
    public LinearLayout downloadLayout;
    public View contentLayout;
    public BookItems book;

    public ThumbView thumb;

    public BookViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.textTitle);
        authorView = (TextView) itemView.findViewById(R.id.textAuthor);
        downloadLayout = (LinearLayout) itemView.findViewById(R.id.linear_download);
        thumb = (ThumbView) itemView.findViewById(R.id.imgThumb);
        contentLayout = itemView.findViewById(R.id.linear_content);
        View cardView = itemView.findViewById(R.id.cardSelector);
        cardView.setOnClickListener(this);
        // The checkbox area is hidden once, at construction, so no card built by this holder ever
        // shows it.
        itemView.findViewById(R.id.checkbox_linear).setVisibility(View.GONE);
    }

    public void setBook(BookItems book) {
        this.book = book;
    }

    @Override
    public void onClick(View view) {
    }
}
