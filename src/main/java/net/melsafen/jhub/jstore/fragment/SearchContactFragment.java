/*
 * Loads the contact search in a single background task. fetchPage cancels any earlier task and
 * starts a new one. The task reads the query from the hosting activity and collects phone numbers
 * only when READ_CONTACTS is granted. It sends both to listAccountsBy and, on success, shows the
 * accounts and marks the list exhausted.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.jstore.service.PhoneBookReader;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.PermissionHelper;

/**
 * The users among the phone-book contacts: their mobile numbers are looked up on the server, all
 * in one page. Without the contacts permission no number is sent.
 */
@ScreenName("SearchUserByContact")
public class SearchContactFragment extends AccountListFragment {

	public static Fragment newInstance(int position) {
		SearchContactFragment fragment = new SearchContactFragment();
		Bundle args = createPositionArgs(position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void fetchPage() {
		if (!isActive())
			return;
		showRetry(false, null);
		// Only one contact task is kept. A pending one is cancelled before the new task replaces
		// it in loadTask2.
		if (loadTask2 != null)
			loadTask2.cancel(true);
		loadTask2 = new ContactAccountsTask();
		loadTask2.execute();
	}

	private class ContactAccountsTask extends LoadTask<Void, Void, SonAccountList> {

		/**
		 * The token is read when the task is constructed, not in the background. This requires a
		 * SearchUserSlidingTabsActivity host; any other activity throws ClassCastException here.
		 */
		private final String token = ((SearchUserSlidingTabsActivity) getActivity()).getQuery();

		@Override
		protected SonAccountList doInBackground(Void... params) {
			// Without the permission an empty list is sent, so the request still carries the query
			// token.
			List<String> numbers = PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS)
					? PhoneBookReader.getInstance().getPhoneNumbers(getActivity()) : new ArrayList<String>();
			return JHubServiceClient.parsePublicKey().listAccountsBy(token, numbers);
		}

		@Override
		protected void onSuccess(SonAccountList result) {
			// The whole result arrives in one response, so the list is marked exhausted at once.
			exhausted = true;
			showItems(result.getAccounts(), null);
		}
	}
}
