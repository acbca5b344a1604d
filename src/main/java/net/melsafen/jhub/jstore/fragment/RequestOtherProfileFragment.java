/*
 * Reuses BoughtFragment2's paged grid to show another profile's list, chosen by the profileId in
 * the arguments. fetchPage starts a ProfileRequestTask. That task keeps BoughtTask's result
 * handling, including the exhausted check, and changes only the service call.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;

@ScreenName( value = "RequestOtherProfile")
public class RequestOtherProfileFragment extends BoughtFragment2 {
    protected long profileId;
    public RequestOtherProfileFragment() {
    }

    public static RequestOtherProfileFragment newInstance(int num,long profileId) {
        RequestOtherProfileFragment f = new RequestOtherProfileFragment();

        // Supply num input as an argument.
        Bundle args = BaseFragment.createPositionArgs(num);
        args.putLong("profileId", profileId);
        f.setArguments(args);

        return f;
    }
	@Override
	protected String getEmptyMessage() {
		return getString(R.string.no_item_request_by_user);
	}
	@Override
	public void fetchPage() {
		
		if (!isActive())
			return;
		
		showRetry(false, null);
		if (loadTask2 != null)
			loadTask2.cancel(true);
		loadTask2 = new ProfileRequestTask();
		loadTask2.execute();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so profileId is set during base setup. Fragments made through
        // newInstance carry it; without arguments this line throws.
        profileId =  getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }
	private class ProfileRequestTask extends BoughtTask {
		@Override
		protected SonList doInBackground(Void... params) {
			// Sends the token only when signed in; signed-out users request the list with a null
			// token.
			return JHubServiceClient.parsePublicKey().listGroupPage(AccountUtil.getAccount() == null ? null : getToken(), profileId, getPagedAdapter().getPageSize(),
					getPagedAdapter().getPage());
		}
	}

}
