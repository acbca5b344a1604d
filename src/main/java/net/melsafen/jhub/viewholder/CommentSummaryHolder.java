/*
 * Shows a comment rating summary as a pie chart, an overall star rating and five counts. The pie
 * chart is built from the first summary bound and is added only while its holder is empty. Later
 * binds on a reused holder therefore update the rating and counts but keep the existing chart.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.PieChart;

public class CommentSummaryHolder extends BaseViewHolder {
    private LinearLayout pieHolder;
    private TextView countOneView, countTwoView, countThreeView,
            countFourView, countFiveView;
    private RatingBar ratingBar;
    private View rootView;

    public CommentSummaryHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        pieHolder = rootView.findViewById(R.id.circle_shape_holder);
        ratingBar = this.rootView.findViewById(R.id.rate_title);
        countOneView = this.rootView.findViewById(R.id.textRatingCountOne);
        countTwoView = this.rootView.findViewById(R.id.textRatingCountTwo);
        countThreeView = this.rootView.findViewById(R.id.textRatingCountThree);
        countFourView = this.rootView.findViewById(R.id.textRatingCountFour);
        countFiveView = this.rootView.findViewById(R.id.textRatingCountFive);
    }

    public void bindSummary(SonCommentSummary summary) {
        // The child count check keeps a recycled holder from stacking a second chart on top of the
        // first.
        if (pieHolder.getChildCount() == 0) {
            PieChart pieView = new PieChart(context, 65f, summary);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pieView.setLayoutParams(params);
            pieHolder.addView(pieView);
        }
        // ViewUtils.toRating converts the summary's rate into the value given to the RatingBar.
        ratingBar.setRating(ViewUtils.toRating(summary.getFrate()));
        // Each count sums two adjacent group entries: 1 and 2 for the first, 3 and 4 for the
        // second, up to 9 and 10 for the fifth. Entries of 3 and 4 would show as 7 with localized
        // digits. Entry 0 is never read.
        countOneView.setText(TextFormatter.localizeDigits(String.valueOf(
            summary.getGroups().get(1) + summary.getGroups().get(2))));
        countTwoView.setText(TextFormatter.localizeDigits(String.valueOf(
            summary.getGroups().get(3) + summary.getGroups().get(4))));
        countThreeView.setText(TextFormatter.localizeDigits(String.valueOf(
            summary.getGroups().get(5) + summary.getGroups().get(6))));
        countFourView.setText(TextFormatter.localizeDigits(String.valueOf(
            summary.getGroups().get(7) + summary.getGroups().get(8))));
        countFiveView.setText(TextFormatter.localizeDigits(String.valueOf(
            summary.getGroups().get(9) + summary.getGroups().get(10))));
    }
}
