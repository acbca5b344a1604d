/*
 * Binds one comment into the shared comment row. It shows the text aligned by its writing
 * direction, the user badge, the date, a star rating, vote counts and an optional reply box, with
 * button backgrounds taken from the item's content type. The inherited bind runs first with the
 * comment's item, user name and user id. Each bindComment installs a fresh click listener that
 * turns submit, like, dislike, answer and report clicks into calls on the CommentActionListener
 * given to the constructor.
 */
package net.melsafen.jhub.viewholder;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.util.ViewUtils;
import lib.common.text.TextFormatter;
import lib.common.text.TextDirection;

public class CommentHolder2 extends CommentViewHolder3 {
    private CommentAdapter.CommentActionListener listener;

    public CommentHolder2(View view, CommentAdapter.CommentActionListener listener) {
        super(view);
        this.listener = listener;
    }

    public void bindComment(SonComment comment, int position) {
        super.bind(comment.getItem(), comment.getUserName(), comment.getUserPid());
        usernameText.setText(comment.getUserName());
        commentText.setText(comment.getComment().trim());
        String htmlContent = TextFormatter.format(comment.getComment());
        // Direction is judged from the formatted text: "rtl" aligns the text right and any other
        // result aligns it left.
        commentText.setGravity(TextDirection.getDirection(htmlContent).equals("rtl") ? Gravity.RIGHT : Gravity.LEFT);
        userBadge.setImageResource(ViewUtils.getBadgeResource(comment.getUserPoints()));
        userDateText.setText(TextFormatter.format(ViewUtils.formatDate(comment.getSubdate())));
        if (userRating != null) {
            // Rank is halved for the bar, so a rank of 7 shows 3.5 stars; a null or zero rank
            // hides the bar. The null check allows layouts without a rating bar.
            userRating.setRating(comment.getRank() != null ? comment.getRank() / 2f : 0f);
            userRating.setVisibility(comment.getRank() != null && comment.getRank() != 0 ? View.VISIBLE : View.GONE);
        }

        likeButton.setVisibility(View.VISIBLE);
        dislikeButton.setVisibility(View.VISIBLE);
        reportButton.setVisibility(View.VISIBLE);

        likeButton.setBackgroundResource(ViewUtils.altBackgroundRes(item.getContentType()));
        dislikeButton.setBackgroundResource(ViewUtils.altBackgroundRes(item.getContentType()));
        answerButton.setBackgroundResource(ViewUtils.altBackgroundRes(item.getContentType()));
        submitButton.setBackgroundResource(ViewUtils.backgroundRes(item.getContentType()));
        // Submit text takes the content type's colour only under API version 1; every other
        // version uses white.
        if (Constants.apiVersion == 1) {
            submitButton.setTextColor(ViewUtils.textColor(context, item.getContentType()));
        } else {
            submitButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        likeButton.setText(TextFormatter.format(String.valueOf(comment.getUps())));
        dislikeButton.setText(TextFormatter.format(String.valueOf(comment.getDowns())));

        // One listener per bind captures this comment, its bind-time position and the reply field,
        // and it replaces any listener from an earlier binding.
        CommentClickListener cl = new CommentClickListener(comment, position, commentEditText);
        submitButton.setOnClickListener(cl);
        likeButton.setOnClickListener(cl);
        dislikeButton.setOnClickListener(cl);
        answerButton.setOnClickListener(cl);
        reportButton.setOnClickListener(cl);

        // Replies are offered only for levels below 4; deeper comments lose the answer button.
        answerButton.setVisibility(comment.getLevel() >= 4 ? View.GONE : View.VISIBLE);
        // A null answerAble counts as false. Clearing the field on each bind drops text typed into
        // this recycled row while it showed another comment.
        if (comment.getAnswerAble() != null && comment.getAnswerAble()) {
            answerLayout.setVisibility(View.VISIBLE);
            commentEditText.setText("");
        } else {
            answerLayout.setVisibility(View.GONE);
        }
    }

    private class CommentClickListener implements android.view.View.OnClickListener {
        private SonComment comment;
        private int position;
        private EditText input;

        public CommentClickListener(SonComment comment, int position, EditText input) {
            this.comment = comment;
            this.position = position;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            // Dispatch is by view identity: like sends +1 and dislike sends -1 to onVote, and
            // clicks on any other view do nothing.
            if (v.equals(submitButton))
                listener.onSubmit(comment, position, input);
            else if (v.equals(likeButton))
                listener.onVote(comment, 1, position);
            else if (v.equals(dislikeButton))
                listener.onVote(comment, -1, position);
            else if (v.equals(answerButton))
                listener.onAnswer(comment, position, input);
            else if (v.equals(reportButton))
                listener.onReport(comment);
        }
    }
}
