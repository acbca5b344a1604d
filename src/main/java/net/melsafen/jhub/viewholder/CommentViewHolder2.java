/*
 * Binds a comment using the content type of the item the comment belongs to, instead of one passed
 * by the caller.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.json.SonComment;

public class CommentViewHolder2 extends CommentViewHolder {

    public CommentViewHolder2(View itemView, CommentAdapter.CommentActionListener listener) {
        super(itemView, listener);
    }

    public void bind(SonComment comment, int position) {
        // This needs comment.getItem() to be non-null.
        super.bind(comment, position, comment.getItem().getContentType());
    }

}
