/*
 * Binds a comment and its answer count by passing both straight to CommentViewHolder2, adding no
 * behavior of its own.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.json.SonComment;

public class CommentHolder extends CommentViewHolder2 {

    public CommentHolder(View itemView, CommentAdapter.CommentActionListener listener) {
        super(itemView, listener);
    }

    @Override
    public void bind(SonComment comment, int answerCommentsCount){

        super.bind(comment, answerCommentsCount);

    }

}
