/*
 * Shows the wiki list for another user's profile. newInstance stores the profile id, and onCreate
 * reads it back before the superclass onCreate runs. fetchPage runs WikiesOtherProfileLoadTask,
 * which reuses the parent task's result handling but passes this profile id to the service.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonWikiList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;

@ScreenName(value = "WikiesOtherProfile")
public class WikiesOtherProfileFragment extends WikiesProfileFragment {

    /**
     * Set in onCreate from the "profileId" argument; Bundle.getLong gives 0 when the argument is
     * absent.
     */
    protected long profileId;

    public WikiesOtherProfileFragment() {
    }

    public static WikiesOtherProfileFragment newInstance(int pageNumber, long profileId) {
        Bundle args = createPositionArgs(pageNumber);
        args.putLong("profileId", profileId);

        WikiesOtherProfileFragment fragment = new WikiesOtherProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_wiki_by_user);
    }

    @Override
    public void fetchPage() {
        // An inactive fragment starts nothing, and any running task is cancelled before being
        // replaced.
        if (!isActive()) {
            return;
        }
        showRetry(false, null);
        if (loadTask2 != null) {
            loadTask2.cancel(true);
        }
        loadTask2 = new WikiesOtherProfileLoadTask();
        loadTask2.execute();
    }

    @Override
    protected String getProfileType() {
        // Returns null when no account is signed in or the fragment is not active, so listWikis
        // then receives a null profile type. Otherwise it returns the ticket of the hosting
        // ProfileSlidingTabsActivity.
        if (AccountUtil.getAccount() == null || !isActive()) {
            return null;
        }

        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the id is already in place for anything the superclass
        // does while creating.
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    protected class WikiesOtherProfileLoadTask extends WikiesProfileLoadTask {

        @Override
        protected SonWikiList doInBackground(Void... params) {
            JHubApi service = JHubServiceClient.parsePublicKey();

            // The profile id is passed as a boxed Long here, where the parent task passes null.
            SonWikiList wikiList = service.listWikis(getProfileType(), Long.valueOf(profileId), getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());

            return wikiList;
        }

    }

}
