/*
 * Runs the reject action for one row, action code 1003. In the background it calls the service
 * client's deleteFollower with the viewing profile id and the entry id.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;

class RejectTask extends BaseFollowProfileFragment.FollowAction.FollowActionTask {
    final BaseFollowProfileFragment.FollowAction followAction;

    RejectTask(BaseFollowProfileFragment.FollowAction followAction) {
        // The qualified super call supplies the FollowAction that FollowActionTask needs as its
        // enclosing instance.
        followAction.super();
        this.followAction = followAction;
    }

    @Override
    protected SonSuccess doInBackground(Void... params) {
        return JHubServiceClient.parsePublicKey().deleteFollower(followAction.fragment.getProfileId(), followAction.follow.getId());
    }
}
