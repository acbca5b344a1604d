/*
 * Lists the profiles that follow a profile, one page at a time, on top of
 * BaseFollowProfileFragment's paging adapter. Each fetchPage cancels the task held in loadTask2
 * and starts a new one. That task's doInBackground calls
 * JHubServiceClient.parsePublicKey().listFollowers with the adapter's current page size and page.
 * The plain fragment passes null as the second profile argument. The nested OtherProfile, returned
 * by the two-argument newInstance, passes the profileId it reads from its arguments in onCreate.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import common.core.annotation.ScreenName;

@ScreenName("FollowersProfile")
public class FollowersFragment extends BaseFollowProfileFragment {
    /**
     * Builds the variant with no profileId argument; only the position goes into the arguments.
     */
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
            return JHubServiceClient.parsePublicKey().listFollowers(
                    getProfileId(), null,
                    getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());
        }
    }

    @Override
    public void fetchPage() {
        if (!isActive())
            return;
        showRetry(false, null);
        // Cancelling the earlier task keeps two page loads from running at once, and AsyncTask
        // then skips the older result.
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new FollowersLoadTask();
        loadTask2.execute();
    }

    @Override
    protected int getRowType() {
        return 821;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRowClick(SonFollow follow, View view) {
        Intent intent = ViewUtils.createProfileIntent(getActivity(),
                follow.getFlwrProfileId());
        ViewUtils.startWithTransition(getActivity(), intent, view);
    }

    public static FollowersFragment newInstance(int index, long profileId) {
        Bundle args = BaseFragment.createPositionArgs(index);
        args.putLong("profileId", profileId);
        // Returns the OtherProfile subclass, so a caller that supplies a profileId gets the
        // variant that sends it to the server.
        FollowersFragment f = new OtherProfile();
        f.setArguments(args);
        return f;
    }

    @ScreenName("FollowersOtherProfile")
    public static class OtherProfile extends FollowersFragment {

    protected long profileId;

    @Override
    public void fetchPage() {
        if(!isActive())
            return;

        showRetry(false, null);

        if (loadTask2 != null) {
            loadTask2.cancel(true);
        }

        loadTask2 = new FollowersTask();
        loadTask2.execute();
    }

    @Override
    protected int getRowType() {
        return 823;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id is read before super.onCreate, so it is already set when the parent's setup runs.
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followers_by_user);
    }

    private class FollowersTask extends BaseFollowProfileFragment.FollowListTask {

        @Override
        protected SonFollowList doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().listFollowers(getProfileId(), profileId, getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }
    }

    @Override
    public void onRowClick(SonFollow data, View v) {
        // A row opens a profile when no account is signed in, or when the follower's user name
        // differs from the trimmed name of the signed-in account; tapping the user's own entry
        // does nothing.
        if (AccountUtil.getAccount() == null || (AccountUtil.getAccount() != null && !data.getFlwrUserName().equals(AccountUtil.getAccount().name.trim()))) {
            Intent intent = ViewUtils.createProfileIntent(getActivity(), data.getFlwrProfileId());
            ViewUtils.startWithTransition(getActivity(), intent, v);
        }
    }
    }
}
