/*
 * Binds a follow request like a follow row, but hides the more button so no menu can be opened
 * from it.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.json.SonFollow;

public class FollowRequestHolder extends FollowViewHolder {

    public FollowRequestHolder(View itemView, FollowHolder2.FollowActionListener followActionListener) {
        super(itemView, followActionListener);
    }

    @Override
    public void bindFollow(SonFollow follow) {
        super.bindFollow(follow);
        moreButton.setVisibility(View.GONE);
    }
}
