/*
 * Sends the follow action for a viewed profile: in the background it calls the service client's
 * unlinkItem with the session ticket and the account's profile id, and FollowActionTask handles
 * progress and results.
 */
package net.melsafen.jhub.jstore.activity;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;

class FollowRequestTask extends OtherProfileSlidingTabsActivity.FollowButtonListener.FollowActionTask {

    final OtherProfileSlidingTabsActivity.FollowButtonListener listener;
    FollowRequestTask(OtherProfileSlidingTabsActivity.FollowButtonListener listener) {
        listener.super();
        this.listener = listener;
    }

    @Override
    protected SonSuccess doInBackground(Void... unused) {
        return JHubServiceClient.parsePublicKey().unlinkItem(listener.activity.getTicket(),
                listener.account.getProfileId());
    }
}
