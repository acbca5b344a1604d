package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;
import common.core.annotation.ScreenName;

@ScreenName("FollowersProfile")
public class FollowersFragment extends BaseFollowProfileFragment {
    public static Fragment newInstance(int index) {
        Fragment fragment = new FollowersFragment();
        fragment.setArguments(BaseFragment.createPositionArgs(index));
        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followers);
    }

    private class FollowersLoadTask extends FollowListTask {

        @Override
        protected SonFollowList doInBackground(Void... params) {
            // Lists the followers of the viewed profile; the second argument is null here, while
            // FollowingFragment passes its own profileId.
            return JHubServiceClient.parsePublicKey().listFollowers(
                    getProfileId(), null,
                    getSessionToken().getUserId(),
                    getSessionToken().getToken());
        }
    }

    @Override
    public void fetchPage() {
        if (!isActive())
            return;
        showRetry(false, null);
        // Cancel the previous load so an older result cannot arrive after the newer one.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new FollowersLoadTask();
        loadTask.execute();
    }

    @Override
    protected int getRowType() {
        // Row type for each follower entry; FollowingFragment uses 822.
        return 821;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRowClick(SonFollow follow, View view) {
        // Opens the profile from getFlwrProfileId; the following list opens getFlngProfileId
        // instead.
        Intent intent = ViewUtils.createProfileIntent(getActivity(),
                follow.getFlwrProfileId());
        ViewUtils.startWithTransition(getActivity(), intent, view);
    }
}
