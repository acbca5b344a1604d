/*
 * A comment row holder that adds nothing of its own to CommentViewHolder. It passes the action
 * listener to that base class, and bindReview sends a review through the base bind together with
 * the row position and the theme.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.EditText;

import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonReview;

/**
 * A comment row of the comment list; a review is bound as its comment part.
 */
public class CommentAdapter extends CommentViewHolder {

    public interface CommentActionListener {
        void onReport(SonComment comment);

        void onVote(SonComment comment, int vote, int position);

        void onAnswer(SonComment comment, int position, EditText editAnswer);

        void onSubmit(SonComment comment, int position, EditText editAnswer);
    }

    public CommentAdapter(View view, CommentActionListener listener) {
        super(view, listener);
    }

    public void bindReview(SonReview review, int position, String theme) {
        bind(review, position, theme);
    }
}
