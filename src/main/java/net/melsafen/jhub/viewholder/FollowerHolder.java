/*
 * Binds a follower row. The parent bindFollow runs first, then this fills the follower's
 * thumbnail, name and XP badge. The more button then gets a popup menu built for this follow.
 */
package net.melsafen.jhub.viewholder;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.ViewUtils;

public class FollowerHolder extends FollowHolder2 {

    public FollowerHolder(View itemView, FollowActionListener followActionListener) {
        super(itemView, followActionListener);
    }

    @Override
    public void bindFollow(final SonFollow follow) {
        super.bindFollow(follow);
        ViewUtils.loadUserThumb(follow.getFlwrProfileId(), userThumbView);
        usernameView.setText(follow.getFlwrUserName());
        userBadgeView.setImageResource(ViewUtils.getBadgeResource(follow.getFlwrXP()));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, view);
                popup.setOnMenuItemClickListener(new FollowMenuListener(follow, itemView));

                popup.getMenuInflater().inflate(R.menu.menu_follow, popup.getMenu());
                Menu menu = popup.getMenu();
                // The follow-back item is dropped whenever isFollowed is non-null, whatever its
                // value.
                if (follow.getIsFollowed() != null)
                    menu.removeItem(R.id.item_followBack);
                // A DENIED follow keeps item_deleteBlock and loses item_deleteFollower; any other
                // state does the opposite, so exactly one of the two stays.
                if (follow.getState().equals("DENIED"))
                    menu.removeItem(R.id.item_deleteFollower);
                else
                    menu.removeItem(R.id.item_deleteBlock);

                // Styling runs after the removals, so only the items that remain are styled.
                for(int i = 0; i< popup.getMenu().size(); i++)
                    ViewUtils.styleMenuItem(popup.getMenu().getItem(i));

                popup.show();
            }
        });
    }
}
