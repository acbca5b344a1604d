/*
 * Lists the profiles a given profile follows, one page at a time, using
 * BaseFollowProfileFragment's paging adapter. newInstance stores the position and the profileId in
 * the arguments, and onCreate reads profileId back before the parent's setup runs. Each fetchPage
 * cancels the task in loadTask2 and starts a FollowingLoadTask. That task calls listFollows with
 * the adapter's page size and page.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import common.core.annotation.ScreenName;

@ScreenName("FollowingOtherProfile")
public class FollowingFragment extends BaseFollowProfileFragment {

    protected long profileId;

    public static FollowingFragment newInstance(int position, long profileId) {
        Bundle args = createPositionArgs(position);
        args.putLong("profileId", profileId);
        FollowingFragment frg = new FollowingFragment();
        frg.setArguments(args);
        return frg;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followings_by_user);
    }

    private class FollowingLoadTask extends
            FollowListTask {

        @Override
        protected SonFollowList doInBackground(Void... params) {
            // The first id is the fragment's getProfileId() and the second is the profileId from
            // the arguments, in the same order as the followers request.
            return JHubServiceClient.parsePublicKey().listFollows(
                    getProfileId(), profileId,
                    getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());
        }

    }

    @Override
    public void fetchPage() {
        // No request is made while isActive() is false.
        if (!isActive())
            return;
        showRetry(false, null);
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new FollowingLoadTask();
        loadTask2.execute();
    }

    @Override
    protected int getRowType() {
        return 822;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRowClick(SonFollow follow, View view) {
        // the signed-in user's own entry does not open a profile
        if (AccountUtil.getAccount() == null || (AccountUtil.getAccount() != null && !follow.getFlngUserName().equals(
                AccountUtil.getAccount().name.trim()))) {
            // Opens the followed profile from getFlngProfileId, not the follower's, and animates
            // from the tapped row view.
            Intent intent = ViewUtils.createProfileIntent(getActivity(), follow.getFlngProfileId());
            ViewUtils.startWithTransition(getActivity(), intent, view);
        }
    }
}
