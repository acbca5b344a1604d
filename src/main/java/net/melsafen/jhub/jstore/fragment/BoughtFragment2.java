/*
 * Shows a paged grid of SonList items inside ProfileSlidingTabsActivity. fetchPage starts a
 * BoughtTask, which asks the service for the adapter's current page using the activity's ticket.
 * Its onSuccess hands the items to showItems and sets exhausted when a page comes back short.
 * ContentItemAdapter calls onIndex as rows are shown, and onIndex triggers loadMore near the end
 * of the loaded rows.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.ui.IndexListener;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName( value = "RequestProfile")
public class BoughtFragment2 extends PagedGridFragment implements IndexListener {
	public static Fragment newInstance(int num) {
		Fragment fragment = new BoughtFragment2();

		// Supply num input as an argument.
		Bundle args = BaseFragment.createPositionArgs(num);
		fragment.setArguments(args);

		return fragment;
	}

	protected class BoughtTask extends LoadTask<Void, Void, SonList> {

		@Override
		protected SonList doInBackground(Void... params) {
			return JHubServiceClient.parsePublicKey().listGroup(getToken(),
					getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
		}

		@Override
		protected void onSuccess(SonList result) {

			// A page shorter than the page size is the last one: with a page size of 20, a result
			// of 12 items sets exhausted.
			if (result.getItems().size() < getPagedAdapter().getPageSize())
				exhausted = true;

			showItems(result.getItems(), null);
		}
	}

	@Override
	protected String getEmptyMessage() {
		return getString(R.string.no_item_request);
	}

	@Override
	public void fetchPage() {

		if (!isActive())
			return;
		
		showRetry(false, null);
		// Cancels the previous page task before starting a new one, so an older request does not
		// run alongside the newest.
		if (loadTask2 != null)
			loadTask2.cancel(true);
		loadTask2 = new BoughtTask();
		loadTask2.execute();
	}

	protected String getToken() {
		if (!isActive())
			return null;

		// Requires the host to be ProfileSlidingTabsActivity; any other activity makes this cast
		// throw.
		return ((ProfileSlidingTabsActivity) getActivity()).getTicket();

	}

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.bought_fragment, container, false);
		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AutofitGridRecyclerView rv = getRecyclerView();

        rv.setHasFixedSize(true);

        ContentItemAdapter rva = new ContentItemAdapter(this, getContext(), "GLOBAL", new ArrayList(), BoughtFragment2.this);
        rv.setAdapter(rva);

        rv.getManager().setSpanSizeLookup(spanSizeLookup);

        // Loads at once only when the creator set FRAGMENT_LOAD_ON_CREATION; otherwise reload has
        // to be called later.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            reload();

    }

    @Override
    public void onIndex(int pos) {

        // Uses integer division: with 40 items, a page size of 20 and a threshold of 4, the
        // trigger index is 40 - 20/4 = 35, so loadMore fires when row 35 is indexed.
        if (pos == (getPagedAdapter().getItemCount() - getPagedAdapter().getPageSize() / getPagedAdapter().getLoadThreshold())) {
            loadMore();
        }

    }

}
