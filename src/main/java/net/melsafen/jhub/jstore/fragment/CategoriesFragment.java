/*
 * Shows one content type's category tree as a single flat list. newInstance stores the content
 * type in the arguments. fetchPage replaces any running CategoriesTask with a new one, which asks
 * the API for the categories of that type. On success the task flattens each top-level category,
 * followed by its sub-categories, into wrappers, marks the list exhausted and hands the wrappers
 * to showItems. CategoryAdapter picks a layout by item type and binds each category row together
 * with the same content type.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonCategoryWrapper;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.CategoryHolder;

@ScreenName("Categories")
public class CategoriesFragment extends PagedGridFragment {
    public CategoriesFragment() {
        LoggerFactory.getInstance().getLogger("CategoriesActivity");
    }

    /**
     * Reads the value stored by newInstance. The fragment must have an arguments bundle, so one
     * created without newInstance fails here.
     */
    private String getContentType() {
        return getArguments().getString("contentType");
    }

    /**
     * The content type goes into the same bundle as the id and position from createArgs;
     * getContentType and the adapter read it back from there later.
     */
    public static CategoriesFragment newInstance(int id, int position, String contentType) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = BaseFragment.createArgs(id, position);
        args.putSerializable("contentType", contentType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes -1 as id and this method's id as position, so newInstance(3, t) becomes
     * newInstance(-1, 3, t).
     */
    public static CategoriesFragment newInstance(int id, String contentType) {
        return newInstance(-1, id, contentType);
    }

    @Override
    protected String getEmptyMessage() {
        return null;
    }

    @Override
    protected void fetchPage() {
        if (!isActive())
            return;

        showRetry(false, null);

        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new CategoriesTask();
        loadTask2.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.categories_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts empty and is filled later through showItems when CategoriesTask
        // succeeds.
        RecyclerView mRecyclerView = getRecyclerView();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new CategoryAdapter(new ArrayList<SonCategoryWrapper>()));

        // Loads at once only when the arguments carry FRAGMENT_LOAD_ON_CREATION as true; otherwise
        // nothing is fetched until reload is called from outside.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
        }
    }

    /**
     * Fetches every category of the fragment's content type in one request; it has no paging
     * parameters.
     */
    private class CategoriesTask extends LoadTask<Void, Void, SonCategoryList> {
        @Override
        protected SonCategoryList doInBackground(Void... voids) {
            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            return jHubClient.listCategories(getContentType());
        }

        @Override
        protected void onSuccess(SonCategoryList result) {
            // All categories arrive in one response, so exhausted is set before the items are
            // shown, which stops any further page request.
            exhausted = true;
            // top-level categories followed by their sub-categories
            List<SonCategoryWrapper> categories = new ArrayList<>();
            // Example: categories A (subs A1, A2) and B (subs null) give A, A1, A2, B. Top-level
            // wrappers carry a null parent and each sub carries its top-level category; a null
            // subs list adds nothing.
            for (SonCategory category : result.getCategories()) {
                categories.add(new SonCategoryWrapper(category, null));
                if (category.getSubs() != null)
                    for (SonCategory subCategory : category.getSubs())
                        categories.add(new SonCategoryWrapper(subCategory, category));
            }
            showItems(categories, null);
        }
    }

    class CategoryAdapter extends PagedAdapter<BaseViewHolder, SonCategoryWrapper> {

        public CategoryAdapter(List<SonCategoryWrapper> items) {
            super(items);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder h, int position) {
            // Only CategoryHolder rows get data; the plain BaseViewHolder made for type 20 is left
            // unbound.
            if (h instanceof CategoryHolder) {
                SonCategoryWrapper category = items.get(position);
                ((CategoryHolder) h).bindCategory(category, getContentType());
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view;

            switch (position) {
                case 20:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_inline_progress, parent, false);
                    return new BaseViewHolder(view);
                case 24:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);
                    return new CategoryHolder(view);
                default:
                    return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            SonSuccess item = items.get(position);
            if (item.getItemType() == 20)
                return 20;

            return 24;
        }
    }
}
