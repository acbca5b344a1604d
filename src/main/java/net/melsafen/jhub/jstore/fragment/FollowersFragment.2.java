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

/**
 * Followers list of another user's profile, paged through the base follow-list fragment.
 */
@ScreenName("FollowersOtherProfile")
public class FollowersFragment extends BaseFollowProfileFragment {

    protected long profileId;

    @Override
    public void fetchPage() {
        // Nothing is fetched while the fragment is not active.
        if(!isActive())
            return;

        showRetry(false, null);

        // Only one page load runs at a time, so an earlier load still in progress is cancelled
        // before the new one starts.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new FollowersTask();
        loadTask.execute();
    }

    @Override
    protected int getRowType() {
        return 823;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the profile id is already in place for anything the base
        // class does there.
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followers_by_user);
    }

    public static FollowersFragment newInstance(int index, long profileId) {
        Bundle args = BaseFragment.createPositionArgs(index);
        args.putLong("profileId", profileId);
        FollowersFragment f = new FollowersFragment();
        f.setArguments(args);
        return f;
    }

    private class FollowersTask extends BaseFollowProfileFragment.FollowListTask {

        @Override
        protected SonFollowList doInBackground(Void... params) {
            // Page size and page number come from the adapter, so each run fetches the adapter's
            // current page.
            return JHubServiceClient.parsePublicKey().listFollowers(getProfileId(), profileId, getAdapter().getPageSize(), getAdapter().getPage());
        }
    }

    @Override
    public void onRowClick(SonFollow data, View v) {
        // With no signed-in account every row opens a profile. Otherwise the user's own row does
        // nothing. Only the account name is trimmed before comparing.
        if (AccountUtil.getAccount() == null || (AccountUtil.getAccount() != null && !data.getFlwrUserName().equals(AccountUtil.getAccount().name.trim()))) {
            Intent intent = ViewUtils.createProfileIntent(getActivity(), data.getFlwrProfileId());
            ViewUtils.startWithTransition(getActivity(), intent, v);
        }
    }
}
