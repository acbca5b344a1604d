/*
 * Shows a paged list of accounts as one page inside a tab screen. newInstance stores the category
 * title and sort order in the arguments, and initList hides the filter strip and installs an empty
 * AccountListAdapter. fetchPage starts an AccountListLoadTask, which asks the service for the
 * adapter's current page; its onSuccess appends the rows and marks the list exhausted on a short
 * page. When binding gets near the end of the list it calls loadMore, which keeps the cycle going.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.FollowerFollowingRowHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.RowBindingContext;

@ScreenName(value = "AccountList")
public class AccountListFragment extends ItemListFragment implements FollowerFollowingRowHolder.MenuListener {

	public AccountListFragment() {
		LoggerFactory.getInstance().getLogger("AccountListFragment");
	}

	public static Fragment newInstance(int parentPageId, int pageId, String categoryTitle, String sortOrder) {
		AccountListFragment fragment = new AccountListFragment();
		Bundle args = createArgs(parentPageId, pageId);
		args.putString("PARAM_CAT_TITLE", categoryTitle);
		args.putString("PARAM_SORT", sortOrder);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Passes -1 as the parent page id when the fragment has no parent page.
	 */
	public static Fragment newInstance(int pageId, String categoryTitle, String sortOrder) {
		return newInstance(-1, pageId, categoryTitle, sortOrder);
	}

	@Override
	protected void initList() {
		super.initList();
		getView().findViewById(R.id.linFilter).setVisibility(View.GONE);

		getRecyclerView().setAdapter(new AccountListAdapter(new ArrayList<SonAccount>()));
	}

	@Override
	public void fetchPage() {
		// A fragment that is not active starts no request.
		if (!isActive()) {
			return;
		}
		showRetry(false, null);
		// Any running task is cancelled before the new one replaces it, so only one
		// AccountListLoadTask at a time delivers results.
		if (loadTask2 != null) {
			loadTask2.cancel(true);
		}

		loadTask2 = new AccountListLoadTask();
		loadTask2.execute();
	}

	private class AccountListAdapter extends PagedAdapter<BaseViewHolder, SonAccount> {

		public AccountListAdapter(ArrayList<SonAccount> items) {
			super(items);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			RowBindingContext bindingContext = new RowBindingContext();
			// Each row holder gets its own RowBindingContext, set to false, and RowFactory
			// receives it together with this fragment as the owner.
			bindingContext.setValue(false);

			BaseViewHolder baseViewHolder = RowFactory.createViewHolder(AccountListFragment.this, AccountListFragment.this.getContext(), parent, viewType, bindingContext);
			return baseViewHolder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {

	        // Triggers loadMore when binding reaches getItemCount() minus pageSize / loadThreshold, using
	        // integer division. With getItemCount() at 40, page size 20 and threshold 4, that is position 35.
	        if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
				loadMore();
	        }
			RowFactory.bindViewHolder(holder, items.get(position), null);
		}

		@Override
		public int getItemViewType(int position) {
			int type = items.get(position).getItemType();

			// Rows of item type 20 keep that view type; every other account row is drawn with view
			// type 806.
			return type == 20 ? 20 : 806;
		}

	}

	private class AccountListLoadTask extends PagedGridFragment.LoadTask<Void, Void, SonAccountList> {

		@Override
		protected SonAccountList doInBackground(Void... arg0) {
			// Runs off the main thread. Page size and page number come from the adapter, so each
			// request follows the adapter's paging position.
			JHubApi service = JHubServiceClient.parsePublicKey();

			SonAccountList accountList = service.listAccounts(null, sortOrder, getPagedAdapter().getPageSize(),
					getPagedAdapter().getPage());

			return accountList;
		}

		@Override
		protected void onSuccess(SonAccountList result) {

			// A null list, or one shorter than a page, means no further page exists, so the list
			// is marked exhausted; showItems is called in both cases, even with null.
			if (result.getAccounts() == null || result.getAccounts().size() < getPagedAdapter().getPageSize()) {
				exhausted = true;
			}

			showItems(result.getAccounts(), null);
		}

	}

	@Override
	public void showFollowMenu(View sender, FollowerFollowingRowHolder holder) {

	}

}
