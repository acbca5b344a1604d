/*
 * Binds a comment answer through the parent's comment binding, then clears the answer button's
 * click handler and sets the root background. When Constants.TWO is 1 the background is plain
 * white; otherwise it is the comment drawable.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import androidx.core.content.ContextCompat;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComment;

public class CommentAnswerViewHolder extends CommentHolder2 {

    public CommentAnswerViewHolder(View view, CommentAdapter.CommentActionListener listener) {
        super(view, listener);
    }

    @Override
    public void bindComment(SonComment comment, int position) {
        super.bindComment(comment, position);
        // Setting the listener to null after super.bindComment replaces whatever the parent
        // attached, so taps on the answer button do nothing in this holder.
        answerButton.setOnClickListener(null);
        if (Constants.TWO == 1)
            commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        else
            commentRoot.setBackgroundResource(R.drawable.bg_comment);
    }
}
