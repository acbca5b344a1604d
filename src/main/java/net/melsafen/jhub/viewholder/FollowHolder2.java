/*
 * Binds a follow relation row and forwards user actions to a FollowActionListener. bindFollow
 * keeps the follow and shows its formatted request date, and a row tap reports that follow
 * together with the tapped view. FollowMenuListener maps popup menu item ids to the follow back,
 * onDeleteBlock, unfollow and delete follower callbacks, passing the follow and anchor view it was
 * created with. The views are protected so subclasses can fill or hide them.
 */
package net.melsafen.jhub.viewholder;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class FollowHolder2 extends BaseViewHolder implements View.OnClickListener {
    protected TextView usernameView;
    protected TextView commentView;
    protected StoreThumbView userThumbView;
    protected ImageView userBadgeView;
    protected View moreButton;
    protected SonFollow follow;
    private FollowActionListener actionListener;

    public FollowHolder2(View rootView, FollowActionListener listener) {
        super(rootView);
        actionListener = listener;
        usernameView = (TextView)rootView.findViewById(R.id.textUsername);
        commentView = (TextView)rootView.findViewById(R.id.textComment);
        userThumbView = (StoreThumbView)rootView.findViewById(R.id.imgUserThumb);
        userBadgeView = (ImageView)rootView.findViewById(R.id.imgUserBadge);
        moreButton = rootView.findViewById(R.id.btn_row_more);
        rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    /**
     * Only the date is set here; the username, thumb, badge and more button views are not touched.
     */
    public void bindFollow(SonFollow follow) {
        this.follow = follow;
        commentView.setText(ViewUtils.formatDate(follow.getRequestDate()));
    }

    @Override
    public void onClick(View view) {
        // The follow field is null until bindFollow has run.
        actionListener.onRowClick(follow, view);
    }

    public interface FollowActionListener {
        void onDeleteFollower(SonFollow follow, View view);
        void onUnfollow(SonFollow follow, View view);
        void onDeleteBlock(SonFollow follow, View view);
        void onFollowBack(SonFollow follow, View view);
        void onRowClick(SonFollow follow, View view);
    }

    /**
     * Keeps its own copies of the follow and the anchor, so a menu opened for one row keeps
     * reporting that row even after the holder is rebound.
     */
    protected class FollowMenuListener implements PopupMenu.OnMenuItemClickListener {
        private SonFollow follow;
        private View anchorView;

        public FollowMenuListener(SonFollow follow, View anchorView) {
            this.follow = follow;
            this.anchorView = anchorView;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Ids not listed here are ignored, and the method returns false in every case.
            switch (item.getItemId()) {
                case R.id.item_followBack:
                    actionListener.onFollowBack(follow, anchorView);
                    break;
                case R.id.item_deleteBlock:
                    actionListener.onDeleteBlock(follow, anchorView);
                    break;
                case R.id.item_unFollow:
                    actionListener.onUnfollow(follow, anchorView);
                    break;
                case R.id.item_deleteFollower:
                    actionListener.onDeleteFollower(follow, anchorView);
                    break;
            }
            return false;
        }
    }
}
