/*
 * Searches publishers page by page, with a text query and a sort order. A search from the
 * keyboard, the send button or the order dialog goes through performSearch, which resets the
 * paging state and the adapter and then asks for the next page. fetchPage starts a
 * SearchPublishersTask, which calls the service with the current query, sort order, page size and
 * page. Its result is appended and marks the list exhausted when a page comes back short. Rows
 * near the end of the loaded data trigger the next page on their own.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.json.SonProducerList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.Toaster;

@ScreenName("SearchPublishers")
public class SearchPublishersFragment extends PagedGridFragment implements View.OnClickListener {
    /**
     * Query field, read only when the adapter is empty.
     */
    private EditText searchEditText;
    /**
     * Sort key sent to the service. It starts empty, and the order dialog replaces it with the
     * value picked there.
     */
    private String sortOrder;
    private String searchQuery;

    /**
     * Reads the query field only while no items are loaded, so later pages keep the query of the
     * first page even if the text changes. A blank or whitespace-only query becomes null.
     */
    private String readSearchQuery() {
        if (getPagedAdapter().getItems().size() == 0) {
            searchQuery = searchEditText.getText().toString().trim();
        }
        if (searchQuery != null && searchQuery.length() == 0) {
            searchQuery = null;
        }
        return searchQuery;
    }

    private void setupOrderButton() {
        Button btn = (Button) getView().findViewById(R.id.order_btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current sort key is handed to the dialog as its key list. The display names
                // come from the sort array resource, and "a" and "n" are passed as the key images.
                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                List<String> keyImages = new ArrayList<String>();
                keys.add(sortOrder);
                values.addAll(Arrays.asList(getResources().getStringArray(R.array.search_publishers_arr_sort_list)));
                keyImages.add("a");
                keyImages.add("n");

                new OptionsDialog(getContext(), getString(R.string.order_by), values, keyImages, keys, new OptionsDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int index, String value) {
                        // A new choice starts a fresh search from the first page with the chosen
                        // order.
                        sortOrder = value;
                        performSearch();
                    }
                }).show();
            }
        });
    }

    /**
     * The order matters: resetAndReload clears the items, so the loadMore call that follows starts
     * again from an empty adapter.
     */
    private void performSearch() {
        ViewUtils.hideKeyboard(getView().getRootView());
        resetAndReload();
        loadMore();
    }

    private class SearchPublishersTask extends PagedGridFragment.LoadTask<Void, Void, SonProducerList> {

        @Override
        protected SonProducerList doInBackground(Void... params) {
            // Runs on the task's background thread. readSearchQuery therefore reads the field
            // there, and only when the adapter is empty.
            return JHubServiceClient.parsePublicKey().listProducers(readSearchQuery(), sortOrder, getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonProducerList result) {
            // A page shorter than the page size ends paging. With a page size of 20, a page of 12
            // producers sets exhausted, so no further page is requested.
            if (result.getProducers().size() < getPagedAdapter().getPageSize().intValue())
                exhausted = true;

            showItems(result.getProducers(), null);
            // The not-found toast appears only when nothing at all is loaded, not when a later
            // page comes back empty.
            if (getPagedAdapter().getItemCount() == 0) {
                Toaster.makeText(getActivity(), getString(R.string.content_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public SearchPublishersFragment() {
        LoggerFactory.getInstance().getLogger("SearchPublishersFragment");
        // An empty sort order matches neither known key, so the label shows only the order-by
        // prefix.
        sortOrder = "";
    }

    public static SearchPublishersFragment newInstance(int position, boolean loadOnCreation) {
        SearchPublishersFragment f = new SearchPublishersFragment();
        Bundle b = BaseFragment.createPositionArgs(position);
        b.putBoolean("loadOnCreation", loadOnCreation);
        f.setArguments(b);
        return f;
    }

    /**
     * Builds the button text from the order-by prefix plus the sort name: "a" appends the first
     * entry of the sort array and "n" the second. Any other value appends nothing further.
     */
    private void updateOrderLabel() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.order_by));
        builder.append(" ");
        // sort keys are matched by hash code first, then by value
        String order = sortOrder;
        int hashCode = order.hashCode();
        int index;
        if (hashCode != 97) {
            if (hashCode == 110 && order.equals("n")) {
                index = 1;
            } else {
                index = -1;
            }
        } else if (order.equals("a")) {
            index = 0;
        } else {
            index = -1;
        }
        switch (index) {
            case 0:
                builder.append(getResources().getStringArray(R.array.search_publishers_arr_sort_list)[0]);
                builder.append(" ");
                break;
            case 1:
                builder.append(getResources().getStringArray(R.array.search_publishers_arr_sort_list)[1]);
                builder.append(" ");
                break;

        }
        Button btn = (Button) getView().findViewById(R.id.order_btn);
        btn.setText(builder.toString());
    }

    @Override
    protected String getEmptyMessage() {
        return null;
    }

    @Override
    public void fetchPage() {
        // Skipped while the fragment is not active; the retry view is hidden before each new
        // request.
        if (!isActive())
            return;
        showRetry(false, null);

        // A running page task is cancelled before a new one starts, so only the newest request
        // delivers its page.
        if (loadTask2 != null) loadTask2.cancel(true);
        loadTask2 = new SearchPublishersTask();
        loadTask2.execute();
    }

    /**
     * Stops a running load, clears the progress view, the paging flags and the items, then
     * refreshes the order label.
     */
    public void resetAndReload() {
        if (loadTask != null)
            loadTask.cancel(true);
        showProgress(false);
        exhausted = false;
        loading = false;
        getPagedAdapter().clear();
        updateOrderLabel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rview = inflater.inflate(R.layout.search_publishers_fragment, container, false);
        return rview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = ((EditText) getView().findViewById(R.id.editSearch));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });


        // The span size lookup comes from the parent grid fragment and is set on the grid's layout
        // manager.
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(new SearchPublishersAdapter(new ArrayList<>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        setupOrderButton();
        updateOrderLabel();

        getView().findViewById(R.id.btnSendSearch).setOnClickListener(this);

        // Loads the first page immediately only when loadOnCreation is true in the arguments.
        if (getArguments() != null && getArguments().getBoolean("loadOnCreation")) {
            reload();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSendSearch:
                performSearch();
                break;
        }
    }

    private class SearchPublishersAdapter extends PagedAdapter<BaseViewHolder, SonProducer> {
        public SearchPublishersAdapter(ArrayList<SonProducer> items) {
            super(items);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Prefetches the next page when a row a fixed distance from the end is bound. With 40
            // items, a page size of 20 and a threshold of 4, binding position 35 calls loadMore.
            // The division is integer division.
            if (position == getItemCount() - getPageSize().intValue() / getLoadThreshold()) {
                loadMore();
            }
            RowFactory.bindViewHolder(holder, (Object) items.get(position), (ApiResponse) null);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(SearchPublishersFragment.this, SearchPublishersFragment.this.getContext(), parent, viewType, null);
        }

        @Override
        public int getItemViewType(int position) {
            // Every item is cast to SonSuccess. An item type of 20 is kept as the view type, and
            // all other rows use 808.
            SonSuccess row = (SonSuccess) items.get(position);
            return row.getItemType() == 20
                    ? 20 : 808;
        }
    }

}
