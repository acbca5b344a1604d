/*
 * Shows a review summary as up to six question rows, each a labeled progress bar colored by its
 * mark. bindSummary clears the layout and adds a row for each question the template defines, in
 * question order, passing the matching mark. addQuestionRow scales the mark onto a bar out of 100
 * and picks one color for both the reached bar and the progress text.
 */
package net.melsafen.jhub.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.views.NumberProgressBar;

public class ReviewSummaryHolder extends BaseViewHolder {
    private LayoutInflater inflater;
    private LinearLayout summaryLayout;

    public ReviewSummaryHolder(View rootView, LayoutInflater inflater) {
        super(rootView);
        this.inflater = inflater;
        summaryLayout =
                (LinearLayout)rootView.findViewById(R.id.lineSummary);
    }

    /**
     * Marks above 8 are green, above 6 lime, above 4 yellow, above 2 orange, and the rest red. The
     * bounds are strict, so a mark of exactly 8 is lime and exactly 2 is red.
     */
    private void addQuestionRow(String question, Double mark) {
        View questionRowView = inflater.inflate(R.layout.row_review_summary_wrap,
                (ViewGroup)summaryLayout, false);
        NumberProgressBar reviewProgress = (NumberProgressBar)questionRowView.findViewById(R.id
                .reviewProgress);
        reviewProgress.setMax(100);
        int color;
        if (mark != null) {
            // The scaled mark is truncated, not rounded: 7.45 becomes 74 and is colored lime.
            reviewProgress.setProgress((int)(mark * 10));
            reviewProgress.setStaticText(TextFormatter.localizeDigits(
                String.format(Locale.US, "", mark)));
            if (mark > 8) {
                reviewProgress.setReachedBarColor(ContextCompat.getColor(context,
                        R.color.rating_green));
                color = ContextCompat.getColor(context, R.color.rating_green);
            }
            else if (mark > 6) {
                reviewProgress.setReachedBarColor(ContextCompat.getColor(context,
                        R.color.rating_lime));
                color = ContextCompat.getColor(context, R.color.rating_lime);
            }
            else if (mark > 4) {
                reviewProgress.setReachedBarColor(ContextCompat.getColor(context,
                        R.color.rating_yellow));
                color = ContextCompat.getColor(context, R.color.rating_yellow);
            }
            else if (mark > 2) {
                reviewProgress.setReachedBarColor(ContextCompat.getColor(context,
                        R.color.rating_orange));
                color = ContextCompat.getColor(context, R.color.rating_orange);
            }
            else {
                reviewProgress.setReachedBarColor(ContextCompat.getColor(context,
                        R.color.rating_red));
                color = ContextCompat.getColor(context, R.color.rating_red);
            }
        }
        else {
            // A null mark gets an empty bar and red text; the reached bar color is not changed on
            // this path.
            reviewProgress.setProgress(0);
            reviewProgress.setStaticText(TextFormatter.localizeDigits(""));
            color = ContextCompat.getColor(context,
                    R.color.rating_red);
        }
        // Set after the branches, so every path, including a null mark, assigns a text color.
        reviewProgress.setProgressTextColor(color);
        TextView questionText = (TextView)questionRowView.findViewById(R.id.reviewQuestion);
        questionText.setText(question);
        summaryLayout.addView(questionRowView);
    }

    public void bindSummary(SonReviewSummary summary) {
        // Cleared first so a reused holder does not keep rows from an earlier summary.
        summaryLayout.removeAllViews();
        if (summary.getTemplate().getQuestion1() != null) {
            addQuestionRow(summary.getTemplate().getQuestion1(),
                    summary.getMark1());
        }
        if (summary.getTemplate().getQuestion2() != null) {
            addQuestionRow(summary.getTemplate().getQuestion2(),
                    summary.getMark2());
        }
        if (summary.getTemplate().getQuestion3() != null) {
            addQuestionRow(summary.getTemplate().getQuestion3(),
                    summary.getMark3());
        }
        if (summary.getTemplate().getQuestion4() != null) {
            addQuestionRow(summary.getTemplate().getQuestion4(),
                    summary.getMark4());
        }
        if (summary.getTemplate().getQuestion5() != null) {
            addQuestionRow(summary.getTemplate().getQuestion5(),
                    summary.getMark5());
        }
        if (summary.getTemplate().getQuestion6() != null) {
            addQuestionRow(summary.getTemplate().getQuestion6(),
                    summary.getMark6());
        }
    }
}
