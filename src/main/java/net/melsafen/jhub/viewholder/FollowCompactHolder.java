/*
 * A follow row that reuses the follower holder's binding and listener but hides the more button.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;

import net.melsafen.jhub.json.SonFollow;

public class FollowCompactHolder extends FollowerHolder {

    public FollowCompactHolder(View rootView, FollowHolder2.FollowActionListener listener) {
        super(rootView, listener);
    }

    @Override
    public void bindFollow(SonFollow follow) {
        // The button is hidden after the parent bind runs, so hidden is its final state for this
        // row.
        super.bindFollow(follow);
        moreButton.setVisibility(View.GONE);
    }
}
