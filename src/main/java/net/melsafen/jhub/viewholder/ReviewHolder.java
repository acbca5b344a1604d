/*
 * Extends the comment row with a review breakdown of up to six rated questions, a list of cons and
 * a list of pros. bindReview lets the parent bind the shared comment fields first, then clears and
 * rebuilds each of the three layouts from the review. Each entry gets one row view inflated with
 * the inflater given at construction. A question row appears only when the template defines that
 * question, and its mark fills a bar out of 100.
 */
package net.melsafen.jhub.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.views.NumberProgressBar;

public class ReviewHolder extends CommentAdapter {
    private LinearLayout summaryLayout, consLayout, prosLayout;
    private LayoutInflater inflater;

    public ReviewHolder(View rootView, CommentAdapter.CommentActionListener listener, LayoutInflater
            inflater) {
        super(rootView, listener);
        this.inflater = inflater;
        summaryLayout = rootView.findViewById(R.id.lineSummary);
        consLayout = rootView.findViewById(R.id.cons);
        prosLayout = rootView.findViewById(R.id.pros);
    }

    /**
     * The row is inflated with the summary layout as parent for its layout params but is not
     * attached; it is then appended as the last child.
     */
    private void addRateRow(String question, Integer mark) {
        View questionRowView = inflater.inflate(R.layout.row_review_rate_wrap,
                (ViewGroup)summaryLayout, false);
        NumberProgressBar reviewProgress = (NumberProgressBar)questionRowView.findViewById(R.id
                .reviewProgress);
        reviewProgress.setMax(100);
        if (mark != null) {
            // Marks are scaled by ten onto the 0 to 100 bar, so a mark of 7 shows as 70.
            reviewProgress.setProgress(mark * 10);
            reviewProgress.setStaticText(
                TextFormatter.localizeDigits(String.format(Locale.US, "", mark)));
        }
        else {
            // A missing mark leaves the bar empty.
            reviewProgress.setProgress(0);
            reviewProgress.setStaticText(TextFormatter.localizeDigits(""));
        }
        TextView questionText = (TextView)questionRowView.findViewById(R.id.reviewQuestion);
        questionText.setText(question);
        summaryLayout.addView(questionRowView);
    }

    /**
     * Empty strings are skipped so blank entries add no row. The caller filters out a null list
     * before calling.
     */
    private void addCons(List<String> conses) {
        for (String cons : conses) {
            if (!cons.isEmpty()) {
                View consRowView = inflater.inflate(R.layout.row_review_cons_wrap,
                        (ViewGroup)consLayout, false);
                TextView questionText = (TextView)consRowView.findViewById(R.id.consText);
                questionText.setText(cons);
                consLayout.addView(consRowView);
            }
        }
    }

    /**
     * Works the same way as addCons, but fills the pros layout.
     */
    private void addPros(List<String> conses) {
        for (String pros : conses) {
            if (!pros.isEmpty()) {
                View prosRowView = inflater.inflate(R.layout.row_review_pros_wrap,
                        (ViewGroup)prosLayout, false);
                TextView questionText = (TextView)prosRowView.findViewById(R.id.prosText);
                questionText.setText(pros);
                prosLayout.addView(prosRowView);
            }
        }
    }

    @Override
    public void bindReview(SonReview comment, int rate, String theme) {
        super.bindReview(comment, rate, theme);
        // Each layout is cleared before it is rebuilt, because a recycled holder still carries
        // rows from the previous review and they would otherwise pile up.
        summaryLayout.removeAllViews();
        // Questions are checked one at a time, so a template with only questions 1 and 3 shows two
        // rows in that order. The mark is passed on even when it is null.
        if (comment.getTemplate().getQuestion1() != null) {
            addRateRow(comment.getTemplate().getQuestion1(),
                    comment.getMark1());
        }
        if (comment.getTemplate().getQuestion2() != null) {
            addRateRow(comment.getTemplate().getQuestion2(),
                    comment.getMark2());
        }
        if (comment.getTemplate().getQuestion3() != null) {
            addRateRow(comment.getTemplate().getQuestion3(),
                    comment.getMark3());
        }
        if (comment.getTemplate().getQuestion4() != null) {
            addRateRow(comment.getTemplate().getQuestion4(),
                    comment.getMark4());
        }
        if (comment.getTemplate().getQuestion5() != null) {
            addRateRow(comment.getTemplate().getQuestion5(),
                    comment.getMark5());
        }
        if (comment.getTemplate().getQuestion6() != null) {
            addRateRow(comment.getTemplate().getQuestion6(),
                    comment.getMark6());
        }

        consLayout.removeAllViews();
        if (comment.getCons() != null) {
            addCons(comment.getCons());
        }

        prosLayout.removeAllViews();
        if (comment.getPros() != null) {
            addPros(comment.getPros());
        }
    }
}
