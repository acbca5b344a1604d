/*
 * Extends the comment holder with review details. bind first binds the shared comment part, then
 * rebuilds three containers from scratch. These are up to six rate rows, one for each non-null
 * template question, then the cons and pros lists with empty strings skipped. Every row is
 * inflated with the inflater given at construction and added to its container by hand.
 */
package net.melsafen.jhub.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.views.NumberProgressBar;

public class ReviewHolder2 extends CommentHolder2 {

    private LayoutInflater inflater;
    private LinearLayout summaryContainer;
    private LinearLayout consContainer;
    private LinearLayout prosContainer;

    public ReviewHolder2(View itemView, CommentAdapter.CommentActionListener listener, LayoutInflater inflater) {
        super(itemView, listener);
        this.inflater = inflater;
        this.summaryContainer = (LinearLayout) itemView.findViewById(R.id.lineSummary);
        this.consContainer = (LinearLayout) itemView.findViewById(R.id.cons);
        this.prosContainer = (LinearLayout) itemView.findViewById(R.id.pros);
    }

    private void addRateRow(String question, Integer mark) {
        // Inflating with attachToRoot false keeps the container's layout params, while the
        // explicit addView below does the single attach.
        View v = inflater.inflate(R.layout.row_review_rate_wrap, summaryContainer, false);
        NumberProgressBar bar = (NumberProgressBar) v.findViewById(R.id.reviewProgress);
        // Marks sit on a 0–10 scale and are stretched to the bar's 0–100: a mark of 7 gives
        // progress 70, and a null mark shows an empty bar.
        bar.setMax(100);
        String markS = "";
        if (mark != null) {
            bar.setProgress(mark * 10);
            markS = String.format(Locale.US, "", mark);
        } else {
            bar.setProgress(0);
        }
        bar.setStaticText(TextFormatter.format(markS));
        TextView textViewReviewQuestion = v.findViewById(R.id.reviewQuestion);
        textViewReviewQuestion.setText(question);
        summaryContainer.addView(v);
    }

    private void addCons(List<String> cons) {
        for (String s : cons) {
            // Empty strings are skipped, so blank entries from the server add no row.
            if (!s.isEmpty()) {
                View v = inflater.inflate(R.layout.row_review_cons_wrap, consContainer, false);
                TextView textViewConsText = v.findViewById(R.id.consText);
                textViewConsText.setText(s);
                consContainer.addView(v);
            }
        }
    }

    private void addPros(List<String> pros) {
        for (String s : pros) {
            if (!s.isEmpty()) {
                View v = inflater.inflate(R.layout.row_review_pros_wrap, prosContainer, false);
                TextView textViewProsText = v.findViewById(R.id.prosText);
                textViewProsText.setText(s);
                prosContainer.addView(v);
            }
        }
    }

    public void bind(SonReview review, int position) {
        bindComment(review, position); // the comment part

        // Each container is cleared before filling, so binding again does not stack new rows under
        // the old ones.
        summaryContainer.removeAllViews();
        // A question decides whether its row appears, so a mark whose template question is null is
        // never shown. getTemplate must be non-null here.
        if (review.getTemplate().getQuestion1() != null) {
            addRateRow(review.getTemplate().getQuestion1(), review.getMark1());
        }
        if (review.getTemplate().getQuestion2() != null) {
            addRateRow(review.getTemplate().getQuestion2(), review.getMark2());
        }
        if (review.getTemplate().getQuestion3() != null) {
            addRateRow(review.getTemplate().getQuestion3(), review.getMark3());
        }
        if (review.getTemplate().getQuestion4() != null) {
            addRateRow(review.getTemplate().getQuestion4(), review.getMark4());
        }
        if (review.getTemplate().getQuestion5() != null) {
            addRateRow(review.getTemplate().getQuestion5(), review.getMark5());
        }
        if (review.getTemplate().getQuestion6() != null) {
            addRateRow(review.getTemplate().getQuestion6(), review.getMark6());
        }

        consContainer.removeAllViews();
        // A null cons or pros list simply leaves that container empty after the clear.
        if (review.getCons() != null) {
            addCons(review.getCons());
        }

        prosContainer.removeAllViews();
        if (review.getPros() != null) {
            addPros(review.getPros());
        }
    }
}
