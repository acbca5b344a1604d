/*
 * Shows the items bought by another profile, chosen by the profileId argument, reusing the
 * parent's grid, adapter, paging and renew handling. fetchPage starts a BoughtOtherTask in place
 * of the parent's task. That task inherits BoughtProfileTask's page-size check and display and
 * only changes the request, to listByLong with the profile id.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;

@ScreenName("BoughtOtherProfile")
public class BoughtOtherProfileFragment extends BoughtProfileFragment {

    protected long profileId;

    public static BoughtOtherProfileFragment newInstance(int pagerDisplay, long profileId) {
        Bundle args = BaseFragment.createPositionArgs(pagerDisplay);
        args.putLong("profileId", profileId);
        BoughtOtherProfileFragment listFragment = new BoughtOtherProfileFragment();
        listFragment.setArguments(args);
        return listFragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_item_bought_by_user);
    }

    @Override
    public void fetchPage() {
        if (!isActive())
            return;

        showRetry(false, null);
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new BoughtOtherTask();
        loadTask2.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // profileId is read before delegating to the parent so the field is already set when the
        // parent's creation logic runs.
        profileId = getArguments().getLong("profileId");

        super.onCreate(savedInstanceState);
    }

    private class BoughtOtherTask extends BoughtProfileTask {

        @Override
        protected SonList doInBackground(Void... params) {
            // Without a signed-in account, contentType stays null and the request is sent without
            // the host's ticket; with an account, the ticket comes from the parent's
            // getContentType.
            String contentType = null;
            if (AccountUtil.getAccount() != null)
                contentType = getContentType();
            return JHubServiceClient.parsePublicKey().listByLong(contentType, profileId, getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }
    }

}
