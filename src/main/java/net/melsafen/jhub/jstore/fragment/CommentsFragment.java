/*
 * Shows the reviews written by another profile. It keeps the list and ReviewsTask handling of
 * CommentsFragment2 and changes only the request. The profile id travels in the arguments and is
 * read in onCreate before the parent's onCreate. It is sent with the adapter's page size and page
 * number, plus the ticket only while an account is signed in.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;

@ScreenName("CommentsOtherProfile")
public class CommentsFragment extends CommentsFragment2 {
    protected long profileId;

    public static CommentsFragment newInstance(int position, long profileId) {
        Bundle args = BaseFragment.createPositionArgs(position);
        args.putLong("profileId", profileId);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_comments_by_user);
    }

    @Override
    public void fetchPage() {
        // Skips work while inactive and cancels any earlier review request before starting a new
        // one.
        if (!isActive())
            return;

        showRetry(false, null);

        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new ProfileReviewsTask();
        loadTask2.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fragments built without arguments throw here. A bundle without the key gives 0,
        // Bundle.getLong's default.
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    private class ProfileReviewsTask extends ReviewsTask {
        @Override
        protected SonReviewList doInBackground(Void... voids) {
            // The ticket is sent only when an account exists; otherwise null goes in its place.
            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            return jHubClient.listReviewsOf(
                    AccountUtil.getAccount() != null ? getToken() : null,
                    profileId,
                    getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());
        }
    }
}
