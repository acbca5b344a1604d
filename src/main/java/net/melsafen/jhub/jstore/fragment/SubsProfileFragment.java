/*
 * Lists items in the paged profile list inherited from BoughtProfileFragment, replacing only the
 * empty-list message and the page request, which goes through its own LoadSubsTask.
 */
package net.melsafen.jhub.jstore.fragment;

import androidx.fragment.app.Fragment;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.service.JHubServiceClient;

@ScreenName("SubsProfile")
public class SubsProfileFragment extends BoughtProfileFragment {


	public static Fragment newInstance(int position) {
		Fragment f = new SubsProfileFragment();
		f.setArguments(BaseFragment.createPositionArgs(position));
		return f;
	}

	@Override
	protected String getEmptyMessage() {
		return getString(R.string.no_item_subs);
	}

	@Override
	public void fetchPage() {
		// Does nothing when inactive. Otherwise it hides the retry strip and cancels any running
		// page load before starting a new one, so only one load runs at a time.
		if (!isActive())
			return;

		showRetry(false, null);

		if (loadTask2 != null)
			loadTask2.cancel(true);

		loadTask2 = new LoadSubsTask();
		loadTask2.execute();
	}


	protected class LoadSubsTask extends BoughtProfileTask {

		@Override
		protected SonList doInBackground(Void... params) {
			// Asks the service for the paged adapter's current page and page size, for this
			// fragment's content type.
			return JHubServiceClient.parsePublicKey().listPage(SubsProfileFragment.this.getContentType(),
					SubsProfileFragment.this.getPagedAdapter().getPageSize(), SubsProfileFragment.this.getPagedAdapter().getPage());
		}

	}

}
