/*
 * Renders one comment: its date, its text aligned by writing direction, up and down vote counts,
 * action buttons, an optional reply box, and a look that depends on whether the producer, the
 * signed-in user or someone else wrote it. Each bind builds a new CommentClickListener that
 * captures the comment, its position and the reply box, and attaches it to all five buttons. That
 * listener works out which button was tapped and forwards the tap to the CommentActionListener
 * given at construction. Constants.TWO picks one of two styles: plain colors with a 16dp step of
 * indentation, or drawable backgrounds with a 40dp base indentation.
 */
package net.melsafen.jhub.viewholder;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.util.date.DateFormatter;
import lib.common.text.TextDirection;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class CommentViewHolder extends BaseViewHolder {
	private CommentAdapter.CommentActionListener listener;

	private View root;
	private TextView username;
	private TextView date;

	private TextView content;
	private Button likeButton;
	private Button dislikeButton;
	private Button answerButton;
	private Button reportButton;
	private EditText editContent;
	private LinearLayout answerLayout;
	private View userAnswerLayout;
	private StoreThumbView userThumb;
	private View thumbLayout;
	private TextView producerAnswer;
	private Button okButton;

	public CommentViewHolder(View view, CommentAdapter.CommentActionListener listener) {
		super(view);
		this.listener = listener;

		root = view.findViewById(R.id.comment_root);
		username = (TextView) view.findViewById(R.id.answerUsername);
		date = (TextView) view.findViewById(R.id.textAnswerDate);
		content = (TextView) view.findViewById(R.id.textAnswerContent);
		likeButton = (Button) view.findViewById(R.id.btnAnswerLike);
		reportButton = (Button) view.findViewById(R.id.btnReport);
		okButton = (Button) view.findViewById(R.id.btnOk);
		dislikeButton = (Button) view
				.findViewById(R.id.btnAnswerDislike);
		answerButton = (Button) view.findViewById(R.id.btnAnswer);
		producerAnswer = (TextView) view.findViewById(R.id.producerAnswer);
		userAnswerLayout = view.findViewById(R.id.userAnswer);
		thumbLayout = view.findViewById(R.id.linearImgUserThumb);
		userThumb = (StoreThumbView) view.findViewById(R.id.imgUserThumb);
		editContent = (EditText) view.findViewById(R.id.editCommentContent);
		answerLayout = (LinearLayout) view.findViewById(R.id.linearAnswer);
	}

	public void bind(SonComment comment, int position, String theme) {
		// getSubdate is passed to new Date(long), so it is read as epoch milliseconds. It is
		// formatted as yyyy/MM/dd and then run through TextFormatter.format.
		SimpleDateFormat formatter = new DateFormatter("yyyy/MM/dd");
		date.setText(TextFormatter.format(formatter.format(new Date(comment.getSubdate()))));

		likeButton.setBackgroundResource(ViewUtils.altBackgroundRes(theme));
		dislikeButton.setBackgroundResource(ViewUtils.altBackgroundRes(theme));
		answerButton.setBackgroundResource(ViewUtils.altBackgroundRes(theme));
		okButton.setBackgroundResource(ViewUtils.backgroundRes(theme));

		okButton.setTextColor(Constants.TWO == 1 ? ViewUtils.textColor(context, theme)
                : ContextCompat.getColor(context, android.R.color.white));

		likeButton.setText(TextFormatter.format(String.valueOf(comment.getUps())));
		dislikeButton.setText(TextFormatter.format(String.valueOf(comment.getDowns())));

		content.setText(comment.getComment().trim());

		// The displayed text is trimmed, but the direction is measured on the formatted untrimmed
		// text. A result of "rtl" gives right gravity; any other result gives left.
		content.setGravity(TextDirection.getDirection(TextFormatter.format(comment.getComment())).equals("rtl") ? Gravity.RIGHT : Gravity.LEFT);

		// A new listener is made on every bind so it holds this comment and position. When the
		// holder is recycled, the listener replaces the previous one on all five buttons.
		CommentClickListener clickListener = new CommentClickListener(comment, position, editContent);
		okButton.setOnClickListener(clickListener);
		likeButton.setOnClickListener(clickListener);
		dislikeButton.setOnClickListener(clickListener);
		reportButton.setOnClickListener(clickListener);
		answerButton.setOnClickListener(clickListener);

		// Replying stops at nesting level 4: a level 3 comment shows the answer button, while a
		// level 4 or deeper comment hides it.
		answerButton.setVisibility(comment.getLevel() >= 4 ? View.GONE : View.VISIBLE);
		reportButton.setVisibility(View.VISIBLE);

		// A null answerAble counts as false. The reply box is cleared so a recycled holder does
		// not show text typed for another comment.
		if (comment.getAnswerAble() != null && comment.getAnswerAble()) {
			answerLayout.setVisibility(View.VISIBLE);
			editContent.setText("");
		} else
			answerLayout.setVisibility(View.GONE);
		// Comments by the producer hide the user row. The thumbnail slot becomes INVISIBLE in
		// style 2, which keeps its space, and GONE otherwise.
		if (comment.getByProducer() != null && comment.getByProducer()) {
			userAnswerLayout.setVisibility(View.GONE);
			thumbLayout.setVisibility(Constants.TWO == 2 ? View.INVISIBLE : View.GONE);
			producerAnswer.setVisibility(View.VISIBLE);
			producerAnswer.setTextColor(ViewUtils.textColor(context, theme));
			if (Constants.TWO == 1)
				root.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
			else
				root.setBackgroundResource(R.drawable.bg_answer);
		} else {
			userAnswerLayout.setVisibility(View.VISIBLE);
			thumbLayout.setVisibility(View.VISIBLE);
			producerAnswer.setVisibility(View.GONE);
			username.setText(comment.getUserName());
			// This condition holds only when an account exists and the comment's user name equals
			// that account's trimmed name, ignoring case. Own comments get no profile click and
			// the own-comment background.
			if (AccountUtil.getAccount() != null && (AccountUtil.getAccount() == null ||
					comment.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim()))) {
				ViewUtils.setProfileClick(userThumb, null);
				if (Constants.TWO != 1)
					root.setBackgroundResource(R.drawable.bg_my_comment);
				else
					root.setBackgroundColor(ContextCompat.getColor(context, R.color.my_comment_color));
			} else {
				ViewUtils.setProfileClick(userThumb, comment.getUserPid());
				if (Constants.TWO != 1)
					root.setBackgroundResource(R.drawable.bg_answer);
				else
				root.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
			}
			// The user thumbnail is loaded for every comment not written by the producer, whether
			// it is the user's own or someone else's.
			ViewUtils.loadUserThumb(comment.getUserPid(), userThumb);
		}
		// Indentation is right padding. Style 1 uses level times 16dp, so level 3 gives 48dp. The
		// other style uses 40dp plus 16dp for each level above 1, so level 3 gives 40 + 2*16 =
		// 72dp.
		if (Constants.TWO == 1)
			itemView.setPadding(0, 0, comment.getLevel() * ViewUtils.dpToPx(16), 0);
		else{
			if (comment.getLevel() == 1)
				itemView.setPadding(0, 0, ViewUtils.dpToPx(40), 0);
			else
				itemView.setPadding(0, 0, ViewUtils.dpToPx(40) + (comment.getLevel()-1)*ViewUtils.dpToPx(16), 0);
		}
	}

	/**
	 * Identifies the tapped view by comparing it with the holder's button fields. OK submits the
	 * reply text, like votes +1, dislike votes -1, answer passes the reply box on, and report
	 * passes only the comment.
	 */
	private class CommentClickListener implements View.OnClickListener {

		private SonComment comment;
		private int position;
		private EditText editText;


		public CommentClickListener(SonComment comment, int position, EditText editText) {
			this.comment = comment;
			this.position = position;
			this.editText = editText;
		}

		@Override
		public void onClick(View v) {
			if (v.equals(okButton)) {
				listener.onSubmit(comment, position, editText);
			} else if (v.equals(likeButton)) {
                listener.onVote(comment, 1, position);
            } else if (v.equals(dislikeButton)) {
                listener.onVote(comment, -1, position);
            } else if (v.equals(answerButton)) {
				listener.onAnswer(comment, position, editText);
			} else if (v.equals(reportButton)){
				listener.onReport(comment);
			}
		}


	}
}
