/*
 * Runs the unfollow action for one row, action code 1002. In the background it calls the service
 * client's removeItem with the viewing profile id and the entry's id.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;

class UnfollowTask extends BaseFollowProfileFragment.FollowAction.FollowActionTask {
    final BaseFollowProfileFragment.FollowAction followAction;

    UnfollowTask(BaseFollowProfileFragment.FollowAction followAction) {
        // This qualified super call binds the task to its FollowAction, which FollowActionTask
        // requires as an inner class.
        followAction.super();
        this.followAction = followAction;
    }

    @Override
    protected SonSuccess doInBackground(Void... params) {
        return JHubServiceClient.parsePublicKey().removeItem(followAction.fragment.getProfileId(),
                followAction.follow.getId());
    }
}
