/*
 * Fills a follow row with the followed user's thumbnail, name and XP-based badge after the
 * superclass binding, and gives the more button a popup with the unfollow menu.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.ViewUtils;

public class FollowViewHolder extends FollowHolder2 {

    public FollowViewHolder(View itemView, FollowHolder2.FollowActionListener listener) {
        super(itemView, listener);
    }

    @Override
    public void bindFollow(final SonFollow follow) {
        super.bindFollow(follow);

        ViewUtils.loadUserThumb(follow.getFlngProfileId(), userThumbView);
        usernameView.setText(follow.getFlngUserName());
        userBadgeView.setImageResource(ViewUtils.getBadgeResource(follow.getFlngXP()));

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind sets a new listener holding this follow and the row view, so a
                // recycled row acts on its current user.
                ViewUtils.showPopupMenu(context, v, R.menu.menu_unfollow, new FollowMenuListener(follow, itemView));
            }
        });
    }
}
