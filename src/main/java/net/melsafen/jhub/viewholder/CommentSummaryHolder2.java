/*
 * Shows a rating summary built from a list of per-step counts. bind weights each count by its
 * index, starting from index 1, to get a mean on a ten-step scale, then halves it for display as
 * text and as a star rating. It then fills five text/bar pairs, each summing two adjacent steps.
 * All views are looked up once in the constructor and only written in bind.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Locale;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCommentSummary;

public class CommentSummaryHolder2 extends BaseViewHolder {

    private TextView sumRateText;
    private TextView rateCountText;
    private RatingBar sumRate;
    private TextView rateCountOne;
    private TextView rateCountTwo;
    private TextView rateCountThree;
    private TextView rateCountFour;
    private TextView rateCountFive;
    private ProgressBar progressOne;
    private ProgressBar progressTwo;
    private ProgressBar progressThree;
    private ProgressBar progressFour;
    private ProgressBar progressFive;
    private View rootView;

    public CommentSummaryHolder2(View itemView) {
        super(itemView);
        this.rootView = itemView;
        sumRateText = (TextView) itemView.findViewById(R.id.textSumRate);
        rateCountText = (TextView) rootView.findViewById(R.id.textRatingCount);
        sumRate = (RatingBar) rootView.findViewById(R.id.sumRate);
        rateCountOne = (TextView) rootView.findViewById(R.id.textRatingCountOne);
        rateCountTwo = (TextView) rootView.findViewById(R.id.textRatingCountTwo);
        rateCountThree = (TextView) rootView.findViewById(R.id.textRatingCountThree);
        rateCountFour = (TextView) rootView.findViewById(R.id.textRatingCountFour);
        rateCountFive = (TextView) rootView.findViewById(R.id.textRatingCountFive);
        progressOne = (ProgressBar) rootView.findViewById(R.id.progressOne);
        progressTwo = (ProgressBar) rootView.findViewById(R.id.progressTwo);
        progressThree = (ProgressBar) rootView.findViewById(R.id.progressThree);
        progressFour = (ProgressBar) rootView.findViewById(R.id.progressFour);
        progressFive = (ProgressBar) rootView.findViewById(R.id.progressFive);
    }

    public void bind(SonCommentSummary summary) {
        int count = 0;
        float all = 0;
        // Index 0 is skipped, and each index i counts as i half-stars. For example, groups with 2
        // at index 8 and 2 at index 10 give count 4 and all 36, so 36/4 = 9 and 9/2 = 4.5 stars.
        for (int i=1; i<summary.getGroups().size(); i++) {
            count += summary.getGroups().get(i);
            all += (i*summary.getGroups().get(i));
        }
        // Locale.US pins the decimal separator to '.' before TextFormatter.format sees the text,
        // so 4.5 always renders from "4.5".
        sumRateText.setText(TextFormatter.format(String.format(Locale.US, "%.1f", all/count/2.0f)));
        rateCountText.setText(TextFormatter.format(String.valueOf(summary.getRateCount())));
        sumRate.setRating(all/count/2.0f);
        // Each bar pairs two adjacent half-steps: indices 1–2 feed the first row, up to 9–10 for
        // the fifth. The list must therefore hold at least 11 entries, or get throws
        // IndexOutOfBoundsException.
        rateCountOne.setText(TextFormatter.format(String.valueOf(summary.getGroups().get(1) + summary.getGroups().get(2))));
        // Every bar is scaled against the summary's own rate count, not the count summed above.
        // The bars therefore show shares of getRateCount, even if the groups total differs.
        progressOne.setMax(summary.getRateCount());
        progressOne.setProgress(summary.getGroups().get(1) + summary.getGroups().get(2));
        rateCountTwo.setText(TextFormatter.format(String.valueOf(summary.getGroups().get(3) + summary.getGroups().get(4))));
        progressTwo.setMax(summary.getRateCount());
        progressTwo.setProgress(summary.getGroups().get(3) + summary.getGroups().get(4));
        rateCountThree.setText(TextFormatter.format(String.valueOf(summary.getGroups().get(5) + summary.getGroups().get(6))));
        progressThree.setMax(summary.getRateCount());
        progressThree.setProgress(summary.getGroups().get(5) + summary.getGroups().get(6));
        rateCountFour.setText(TextFormatter.format(String.valueOf(summary.getGroups().get(7) + summary.getGroups().get(8))));
        progressFour.setMax(summary.getRateCount());
        progressFour.setProgress(summary.getGroups().get(7) + summary.getGroups().get(8));
        rateCountFive.setText(TextFormatter.format(String.valueOf(summary.getGroups().get(9) + summary.getGroups().get(10))));
        progressFive.setMax(summary.getRateCount());
        progressFive.setProgress(summary.getGroups().get(9) + summary.getGroups().get(10));

    }
}
