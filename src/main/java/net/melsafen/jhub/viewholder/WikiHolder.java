/*
 * Shows a wiki entry in the comment layout of CommentViewHolder3. The base bind gets the item,
 * user name and user id. This holder then sets the name, wiki text, badge and date, and hides the
 * rating and every comment action.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.util.ViewUtils;

public class WikiHolder extends CommentViewHolder3 {

    public WikiHolder(View itemView) {
        super(itemView);
    }

    public void bind(SonWiki sonWiki){

        super.bind(sonWiki.getItem(), sonWiki.getUserName(), sonWiki.getUserPid());

        usernameText.setText(sonWiki.getUserName());
        commentText.setText(sonWiki.getWiki());
        // The badge image is chosen from the user's points by ViewUtils.getBadgeResource.
        userBadge.setImageResource(ViewUtils.getBadgeResource(sonWiki.getUserPoints()));

        userDateText.setText(TextFormatter.format(ViewUtils.formatDate(sonWiki.getSubdate())));
        userRating.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);
        answerLayout.setVisibility(View.GONE);

    }
}
