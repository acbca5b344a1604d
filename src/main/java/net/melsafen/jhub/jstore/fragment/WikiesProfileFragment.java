/*
 * Shows a paged grid of wikis for the profile given by the host activity's ticket. onViewCreated
 * installs WikiesProfileAdapter with the span lookup and, if FRAGMENT_LOAD_ON_CREATION is set,
 * starts loading. fetchPage runs WikiesProfileLoadTask, whose onSuccess appends the page and marks
 * the list exhausted on a short page. Binding near the end of the list calls loadMore for the next
 * page. getProfileType and the load task are protected so WikiesOtherProfileFragment can reuse
 * them with a profile id.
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
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWikiList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName(value = "WikiesProfile")
public class WikiesProfileFragment extends PagedGridFragment {

    public WikiesProfileFragment() {

    }

    public static Fragment newInstance(int pageId) {

        WikiesProfileFragment fragment = new WikiesProfileFragment();
        Bundle args = createPositionArgs(pageId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_wiki_by_you);
    }

    @Override
    protected void fetchPage() {
        // An inactive fragment starts nothing, and any running task is cancelled before the new
        // one replaces it.
        if (!isActive()) {
            return;
        }
        showRetry(false, null);
        if (loadTask2 != null) {
            loadTask2.cancel(true);
        }
        loadTask2 = new WikiesProfileLoadTask();
        loadTask2.execute();
    }

    protected String getProfileType() {
        // Returns null while the fragment is not active. Otherwise it casts the host to
        // ProfileSlidingTabsActivity, so the fragment only works inside that activity.
        if (!isActive()) {
            return null;
        }

        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_comments_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		AutofitGridRecyclerView mRecyclerView = getRecyclerView();

        mRecyclerView.setHasFixedSize(true);

		mRecyclerView.setAdapter(new WikiesProfileAdapter(new ArrayList<SonSuccess>()));
		// The span lookup comes from PagedGridFragment and sets how many grid columns each item
		// spans.
		mRecyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

		// Loads at once only when a parent set the flag, as ShopTabsFragment does for its current
		// page; otherwise the first load waits for reload().
		if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
			reload();
		}
    }

    protected class WikiesProfileAdapter extends PagedAdapter<BaseViewHolder, SonSuccess> {

        public WikiesProfileAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            BaseViewHolder baseViewHolder = RowFactory.createViewHolder(WikiesProfileFragment.this, WikiesProfileFragment.this.getContext(), parent, viewType, null);
            return baseViewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // loadMore fires at getItemCount() minus pageSize / loadThreshold, so changing the page size
            // below also moves this point.
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                loadMore();
            }
            RowFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public Integer getPageSize() {
            // The page size comes from the comment_page_size integer resource, so requests, the
            // loadMore trigger and the short-page check in onSuccess all use this value.
            return WikiesProfileFragment.this.getResources().getInteger(R.integer.comment_page_size);
        }

        @Override
        public int getItemViewType(int position) {
            int type = items.get(position).getItemType();

            // Items of type 20 keep that view type; every other wiki row uses view type 93.
            return type == 20 ? 20 : 93;
        }

    }

    protected class WikiesProfileLoadTask extends LoadTask<Void, Void, SonWikiList> {

        @Override
        protected SonWikiList doInBackground(Void... arg0) {
            JHubApi service = JHubServiceClient.parsePublicKey();

            // A null profile id makes the request depend on the profile type alone.
            SonWikiList wikiList = service.listWikis(getProfileType(), null, getPagedAdapter().getPageSize(),
                    getPagedAdapter().getPage());

            return wikiList;
        }

        @Override
        protected void onSuccess(SonWikiList result) {

            // A page with fewer items than the page size is the last one; with a page size of 20,
            // 12 items mark the list exhausted.
            if (result.getWikiList().size() < getPagedAdapter().getPageSize()) {
                exhausted = true;
            }

            showItems(result.getWikiList(), null);
        }

    }

}
