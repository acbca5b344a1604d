/*
 * Runs the follow request for one row, action code 1000. In the background it calls the service
 * client's unlinkItem with the viewing profile id and the entry's flwr profile id.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;

class FollowTask extends BaseFollowProfileFragment.FollowAction.FollowActionTask {
    final BaseFollowProfileFragment.FollowAction followAction;

    FollowTask(BaseFollowProfileFragment.FollowAction followAction) {
        // FollowActionTask is an inner class of FollowAction, so it must be constructed with that
        // FollowAction as its enclosing instance.
        followAction.super();
        this.followAction = followAction;
    }

    @Override
    protected SonSuccess doInBackground(Void... params) {
        return JHubServiceClient.parsePublicKey().unlinkItem(followAction.fragment.getProfileId(), followAction.follow.getFlwrProfileId());
    }
}
