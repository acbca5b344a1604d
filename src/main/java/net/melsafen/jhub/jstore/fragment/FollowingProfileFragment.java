/*
 * Lists the profiles that a given profile follows, one page at a time, on top of
 * BaseFollowProfileFragment. fetchPage runs FollowingLoadTask, which asks the service for the page
 * size and page number held by the paged adapter. The list shows its own empty-state text, and a
 * tapped row opens the followed profile.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("FollowingProfile")
public class FollowingProfileFragment extends BaseFollowProfileFragment {

	public static Fragment newInstance(int position) {
		Fragment fragment = new FollowingProfileFragment();
		fragment.setArguments(createPositionArgs(position));
		return fragment;
	}

	@Override
	protected String getEmptyMessage() {
		return getString(R.string.no_followings);
	}

	/**
	 * Hides any retry strip and cancels a page load still running before starting a new one, so
	 * the newest request is the only one still live.
	 */
	@Override
	public void fetchPage() {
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
		return 820;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRowClick(SonFollow row, View itemView) {
		// Opens the followed profile (getFlngProfileId), not the profile whose list this is, and
		// animates the transition from the tapped row.
		Intent mainPage = ViewUtils.createProfileIntent(getActivity(), row.getFlngProfileId());
		ViewUtils.startWithTransition(getActivity(), mainPage, itemView);
	}

	private class FollowingLoadTask extends FollowListTask {

		@Override
		protected SonFollowList doInBackground(Void... voids) {
			// Passes a null Long as the second argument and takes the page size and the current
			// page from the paged adapter.
			return JHubServiceClient.parsePublicKey().listFollows(getProfileId(), (Long) null, getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
		}
	}
}
