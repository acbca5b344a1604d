/*
 * Pages through the products of one content collection passed in the arguments. markInitialized
 * resets state on the first initialization and requests a page when the list is empty; reload
 * calls it, and so does onViewCreated when the load-on-creation flag is set. Further pages are
 * requested from onIndex as the adapter reports positions near the end. Each CollectionTask asks
 * for a page using the adapter's page size and page number, and marks the list exhausted when
 * fewer items than a full page come back.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.ui.IndexListener;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName("Collection")
public class CollectionFragment extends PagedGridFragment implements IndexListener {
    /**
     * Set in onCreateView from the arguments. onViewCreated and CollectionTask both read it, so it
     * must be in place before them.
     */
    private SonContentCollection contentCollection;

    /**
     * Treats a missing adapter like an empty one, so the first page is requested in either case.
     */
    private void loadMoreIfEmpty() {
        if (!isActive())
            return;

        RecyclerView mRecyclerView = getRecyclerView();
        if (mRecyclerView.getAdapter() == null || mRecyclerView.getAdapter().getItemCount() == 0) {
            loadMore();
        }
    }

    public static CollectionFragment newInstance(int position, SonContentCollection contentCollection) {
        CollectionFragment fragment = new CollectionFragment();

        Bundle args = BaseFragment.createPositionArgs(position);
        args.putSerializable("contentCollection", contentCollection);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void markInitialized() {
        if (!isInitialized())
            resetState();

        showRetry(false, null);
        loadMoreIfEmpty();
        super.markInitialized();
    }

    @Override
    public void reload() {
        markInitialized();
    }

    @Override
    protected String getEmptyMessage() {
        return null;
    }

    @Override
    public void fetchPage() {
        if (!isActive())
            return;

        showRetry(false, null);

        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new CollectionTask();
        loadTask2.execute();
    }

    /**
     * Cancels the running task and clears exhausted and loading before emptying the adapter, so a
     * later loadMore can start again from an empty list.
     */
    public void resetState() {
        showProgress(false);
        if (loadTask2 != null)
            loadTask2.cancel(true);

        exhausted = false;
        loading = false;

        getPagedAdapter().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // newInstance must have stored the collection; without it the field stays null and
        // onViewCreated fails on getType.
        contentCollection = (SonContentCollection) getArguments().getSerializable("contentCollection");
        return inflater.inflate(R.layout.producer_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AutofitGridRecyclerView mRecyclerView = getRecyclerView();
        mRecyclerView.setHasFixedSize(true);
        // The adapter starts empty and is built with the collection's type and this fragment.
        mRecyclerView.setAdapter(new ContentItemAdapter(this,
                getContext(), contentCollection.getType(), new ArrayList<>(), this));

        mRecyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            markInitialized();
        }
    }

    @Override
    public void onIndex(int pos) {
        // request the next page when nearing the end of the list
        if (pos == getPagedAdapter().getItemCount() - getPagedAdapter().getPageSize() / getPagedAdapter().getLoadThreshold())
            loadMore();
    }

    private class CollectionTask extends LoadTask<Void, Void, SonProducts> {
        @Override
        protected SonProducts doInBackground(Void... voids) {
            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            return jHubClient.listProducts(
                    contentCollection.getId(),
                    contentCollection.getType(),
                    getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonProducts result) {
            // A null item list changes nothing and leaves exhausted as it was. With page size 20,
            // a reply of 12 items marks the list exhausted.
            if (result.getSonList().getItems() != null) {
                if (result.getSonList().getItems().size() < getPagedAdapter().getPageSize()) {
                    exhausted = true;
                }
                showItems(result.getSonList().getItems(), null);
            }
        }
    }
}
