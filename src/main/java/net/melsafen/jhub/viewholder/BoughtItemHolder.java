/*
 * Shows a purchase in the comment row layout: the buyer's name, a fixed "bought this item" string,
 * a badge chosen from the buyer's points, and the formatted date.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonBought;
import net.melsafen.jhub.util.ViewUtils;
import lib.common.text.TextFormatter;

public class BoughtItemHolder extends CommentViewHolder3 {

    public BoughtItemHolder(View itemView) {
        super(itemView);
    }

    public void bind(SonBought bought) {
        super.bind(bought.getItem(), bought.getUserName(), bought.getUserPid());
        usernameText.setText(bought.getUserName());
        commentText.setText(R.string.bought_this_item);
        userBadge.setImageResource(ViewUtils.getBadgeResource(bought.getUserPoints()));
        userDateText.setText(TextFormatter.format(ViewUtils.formatDate(bought.getDate())));
        // The rating, vote, report and answer controls are all hidden, because a purchase entry
        // has nothing for them to act on.
        userRating.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        answerLayout.setVisibility(View.GONE);
    }
}
