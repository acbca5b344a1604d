/*
 * Lists purchased items in a paged grid and lets a single item be renewed. fetchPage starts a
 * BoughtProfileTask, which asks the service for one page using the ticket from the hosting
 * ProfileSlidingTabsActivity; its onSuccess appends the items. BoughtAdapter binds rows through
 * RowFactory and asks for the next page as binding nears the end. onRenew runs a RenewTask that
 * re-fetches one item by purchase token and package name, then updates that row in place. Starting
 * a load or a renew cancels the previous task of the same kind, so at most one of each runs.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.viewholder.StoreItemViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName("BoughtProfile")
public class BoughtProfileFragment extends PagedGridFragment implements StoreItemViewHolder.RenewListener {

    public static Fragment newInstance(int pos) {
        Fragment listFragment = new BoughtProfileFragment();
        Bundle args = BaseFragment.createPositionArgs(pos);
        listFragment.setArguments(args);
        return listFragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_item_bought);
    }

    @Override
    public void fetchPage() {
        if (!isActive())
            return;

        showRetry(false, null);
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new BoughtProfileTask();
        loadTask2.execute();
    }

    protected class BoughtProfileTask extends LoadTask<Void, Void, SonList> {

        @Override
        protected SonList doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().listRange(getContentType(), getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonList result) {
            // A page shorter than the page size marks the list exhausted: for example, 12 items
            // against a page size of 20.
            if (result.getItems().size() < getPagedAdapter().getPageSize())
                exhausted = true;
            showItems(result.getItems(), null);
        }
    }

    /**
     * Returns null while inactive; otherwise the host must be a ProfileSlidingTabsActivity or the
     * cast throws, and its ticket becomes the content type.
     */
    protected String getContentType() {
        if(!isActive())
            return null;
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bought_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new BoughtAdapter(new ArrayList<SonItem>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        // Loading starts here only when the arguments carry FRAGMENT_LOAD_ON_CREATION as true;
        // otherwise it waits for an outside reload.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            reload();
    }

    public class BoughtAdapter extends PagedAdapter<BaseViewHolder, SonItem> {

        public BoughtAdapter(ArrayList<SonItem> items) {
            super(items);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Integer division sets the trigger point: with 40 items, page size 20 and load
            // threshold 4, binding position 35 (40 - 5) calls loadMore.
            if (position == getItemCount() - (getPageSize() / getLoadThreshold())) {
                loadMore();
            }

            // The row position travels to RowFactory as the response status.
            ApiResponse<SonItem> apiResponse = new ApiResponse<>();
            apiResponse.setStatus(position);

            RowFactory.bindViewHolder(holder, items.get(position), apiResponse);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(BoughtProfileFragment.this, getContext(), parent, viewType, null);
        }

        @Override
        public int getItemViewType(int position) {
            // Item type 20 keeps its own view type; every other item is bound as type 95.
            SonItem item = items.get(position);
            if (item.getItemType() == 20)
                return 20;
            return 95;
        }
    }

    private RenewTask renewTask;

    @Override
    public void onRenew(SonItem item, int position) {
        // Renewal is ignored when no account is signed in.
        if (AccountUtil.getAccount() != null) {
            if (renewTask != null)
                renewTask.cancel(true);
            renewTask = new RenewTask(item, position);
            renewTask.execute();
        }
    }

    private class RenewTask extends ResultTask<Void, Void, SonItem> {

        private SonItem item;
        private int position;

        public RenewTask(SonItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        protected SonItem doInBackground(Void... params) {
            // The lookup uses the same host ticket as the list, plus the purchased item's purchase
            // token and package name.
            return JHubServiceClient.parsePublicKey().findItem(getContentType(), item.getPurchaseToken(), item.getPackageName());
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onSuccess(SonItem result) {
            // A result that arrives after the fragment became inactive is dropped before any state
            // changes.
            if (!isActive())
                return;

            // Subscriptions are cleared first; then the item is marked not renewable, and its
            // expire date is replaced only when the server sent one, keeping the old date
            // otherwise.
            ContentSyncTask.clearSubscriptions();

            item.setRenewable(false);
            if (result.getExpireDate() != null)
                item.setExpireDate(result.getExpireDate());
            // Only the renewed row is redrawn, using the position captured when the task was
            // created.
            getPagedAdapter().notifyItemChanged(position);
        }

        @Override
        protected void onFailure(SonItem result) {

        }
    }

}
