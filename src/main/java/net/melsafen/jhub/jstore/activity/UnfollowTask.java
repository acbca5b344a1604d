/*
 * Removes an existing followship by calling the service client's removeItem in the background with
 * the session ticket and the followship id; FollowActionTask handles progress and results.
 */
package net.melsafen.jhub.jstore.activity;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;

class UnfollowTask extends OtherProfileSlidingTabsActivity.FollowButtonListener.FollowActionTask {
    final OtherProfileSlidingTabsActivity.FollowButtonListener listener;

    UnfollowTask(OtherProfileSlidingTabsActivity.FollowButtonListener listener) {
        listener.super();
        this.listener = listener;
    }

    @Override
    protected SonSuccess doInBackground(Void... unused) {
        // getFollowship() must be non-null here; bindProfile makes the delete button visible only
        // in the branch where a followship exists.
        return JHubServiceClient.parsePublicKey().removeItem(listener.activity.getTicket(),
                listener.account.getFollowship().getId());
    }
}
