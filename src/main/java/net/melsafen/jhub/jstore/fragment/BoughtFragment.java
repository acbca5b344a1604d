/*
 * Loads items of type getListType() in pages from JHubServiceClient's listSearch, filtered by a
 * query string. onIndex calls loadMore near the end of the list; the inherited loading and
 * exhausted flags gate fetchPage, which starts a BoughtLoadTask whose items are appended through
 * showItems. setQueryAll resets each BoughtFragment's list for a new query, so a later reload or
 * loadMore fetches from an empty adapter.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.ui.IndexListener;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

public abstract class BoughtFragment extends PagedGridFragment implements IndexListener {

    private String query;

    public static void setQueryAll(FragmentManager fragmentManager, String query) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof BoughtFragment) {
                    ((BoughtFragment) f).applyQuery(query);
                }
            }
        }
    }

    /**
     * Does not fetch by itself: it cancels both tasks, empties the adapter and clears both flags,
     * so the next reload sees zero items and calls loadMore.
     */
    private void applyQuery(String query) {
        this.query = query;
        // Runs before clear() so the on-screen spinner is hidden while the view still holds items.
        showProgress(false);
        if (loadTask != null)
            loadTask.cancel(true);
        if (loadTask2 != null)
            loadTask2.cancel(true);
        getPagedAdapter().clear();
        exhausted = false;
        loading = false;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.content_not_found);
    }

    @Override
    public void fetchPage() {
        if(!isActive()) return;

        showRetry(false, null);

        // An earlier loadTask2 is cancelled so only one fetch runs for this list. The new task
        // reads query and page when it runs in the background.
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new BoughtLoadTask();
        loadTask2.execute();
    }

    abstract String getListType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bought_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        // The empty list lets the reload below start loading; this fragment is passed as the last
        // argument.
        recyclerView.setAdapter(new ContentItemAdapter(BoughtFragment.this, getContext(), getListType(), new ArrayList(), this));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewUtils.hideKeyboard(v);
                // Returning false leaves the touch to the recycler view, so scrolling still works.
                return false;
            }
        });
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
        }
    }

    @Override
    public void onIndex(int index) {
        // Integer division sets the trigger point: with 40 items, page size 20 and threshold 4, 20
        // / 4 = 5, so loadMore runs at index 35 only.
        if (index == getPagedAdapter().getItemCount() - getPagedAdapter().getPageSize() / getPagedAdapter().getLoadThreshold())
            loadMore();
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Loads the next page of the list from the service.
     */
    protected class BoughtLoadTask extends LoadTask<Void, Void, SonList> {

        protected BoughtLoadTask() {
            super();
        }

        @Override
        protected SonList doInBackground(Void... voids) {
            // query and page are read when the task runs, so a query set after execute() is still
            // used.
            return JHubServiceClient.parsePublicKey()
                    .listSearch(query, getListType(), getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonList result) {
            if (result.getItems() != null) {
                // A short page, such as 12 items when the page size is 20, marks the list
                // exhausted and stops loadMore.
                if (result.getItems().size() < getPagedAdapter().getPageSize())
                    exhausted = true;

                /* display the fetched items */
                showItems(result.getItems(), null);
            }
        }

    }

}
