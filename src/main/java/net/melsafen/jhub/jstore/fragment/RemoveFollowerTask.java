/*
 * Runs the remove-follower action for one row, action code 1001. In the background it calls the
 * service client's deleteFollower with the viewing profile id and the entry id.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;

class RemoveFollowerTask extends BaseFollowProfileFragment.FollowAction.FollowActionTask {
    final BaseFollowProfileFragment.FollowAction followAction;

    RemoveFollowerTask(BaseFollowProfileFragment.FollowAction followAction) {
        // FollowActionTask is inner to FollowAction, so construction needs that FollowAction as
        // the enclosing instance.
        followAction.super();
        this.followAction = followAction;
    }

    @Override
    protected SonSuccess doInBackground(Void... params) {
        return JHubServiceClient.parsePublicKey().deleteFollower(followAction.fragment.getProfileId(), followAction.follow.getId());
    }
}
