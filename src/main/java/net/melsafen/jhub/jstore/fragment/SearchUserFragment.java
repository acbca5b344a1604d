/*
 * Searches user accounts by the typed text within the category that the hosting
 * SearchUserSlidingTabsActivity reports, and shows the results as paged rows in the inherited
 * recycler view. An empty query switches back to the inherited shop listing. search swaps the
 * recycler's adapter between ShopAdapter and AccountAdapter along with the matching span lookup.
 * It also resets the shared paging flags (pageNumber, loadingMore, lastPageReached) and starts the
 * first load. AccountAdapter requests each further page while binding rows near its end.
 * AccountSearchTask fetches every page, showing a progress row while it runs and marking the last
 * page when a short page arrives. Each account row's popup menu runs follow or delete actions
 * through FollowMenuListener, which updates the account's followship and redraws the list.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.FollowerFollowingRowHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.RowBindingContext;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

@ScreenName("SearchUserByUsername")
public class SearchUserFragment extends ShopFragment implements View.OnClickListener, FollowerFollowingRowHolder.MenuListener {
    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("SearchUserByUsernameFragment");
    private View btnSendSearch;
    EditText editSearch;
    /**
     * Gives progress rows (type 20) and account rows (type 806) the full span count.
     * AccountAdapter only ever reports these two types, so every account-search row spans the
     * whole width.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup2 = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int type = getAccountAdapter().getItemViewType(position);
            if (type == 20 || type == 806) { // progress row or account row
                return getRecyclerView().getManager().getSpanCount();
            }
            return 0;
        }
    };

    public static Fragment newInstance(int viewPageIndex) {
        Fragment fragment = new SearchUserFragment();

        Bundle args = BaseFragment.createPositionArgs(viewPageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private class AccountAdapter extends PagedAdapter<BaseViewHolder, SonAccount> {

        public AccountAdapter(ArrayList<SonAccount> items) {
            super(items);
        }


        @Override
        public int getItemViewType(int position) {
            // Type 20 marks the placeholder that showProgressRow appends; every other item is an
            // account row.
            if (items.get(position).getItemType() == 20)
                return 20;
            else
                return 806;
        }


        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
            // load the next page before the end of the list is reached
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                requestNextPage();
            }

            RowFactory.bindViewHolder(viewHolder, items.get(position), null);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RowBindingContext context = new RowBindingContext();
            context.setValue(true);
            return RowFactory.createViewHolder(SearchUserFragment.this, SearchUserFragment.this.getContext(), parent, viewType, context);
        }
    }


    private class AccountSearchTask extends ResultTask<Object, Void, SonAccountList> {


        @Override
        protected SonAccountList doInBackground(Object... params) {
            // Builds the request from the tab category, the trimmed search text, and the adapter's
            // page size and current page, all read when the task runs; getTabCategory yields null
            // if the fragment is no longer active.
            return JHubServiceClient.parsePublicKey()
                    .searchAccounts(getTabCategory(), getSearchText(), getAccountAdapter().getPageSize(), getAccountAdapter().getPage());
        }

        @Override
        protected void onPreExecute() {
            showProgressRow(true);
        }

        @Override
        protected void onSuccess(SonAccountList res) {
            // loadingMore is cleared before the isActive check, so paging is not left blocked even
            // when the result arrives after the fragment became inactive.
            loadingMore = false;
            if (!isActive()) return;
            // The progress placeholder is removed before the new accounts are appended, so results
            // never sit after a stale progress row.
            showProgressRow(false);

            // Advancing the adapter's page means the next request fetches the following page.
            getAccountAdapter().nextPage();
            if (res.getAccounts().size() == 0)
                Toaster.makeText(SearchUserFragment.this.getActivity(), SearchUserFragment.this.getString(R.string.content_not_found), 1).show();

            // A short page ends paging: with a page size of 20, a page of 7 accounts sets
            // lastPageReached, and requestNextPage then does nothing.
            if (res.getAccounts().size() < getAccountAdapter().getPageSize())
                lastPageReached = true;
            getAccountAdapter().appendItems(res.getAccounts());

        }

        @Override
        protected void onFailure(SonAccountList res) {
            // On failure the adapter's page is not advanced, so a retry requests the same page
            // again.
            loadingMore = false;
            if (!isActive()) return;
            showProgressRow(false);
            showRetryStrip(res);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
            // ignore
        }


    }


    private AccountAdapter getAccountAdapter() {
        // Valid only while an AccountAdapter is installed; with the shop adapter installed, the
        // cast throws ClassCastException.
        return (AccountAdapter) getRecyclerView().getAdapter();
    }

    private String getSearchText() {
        return editSearch.getText().toString().trim();
    }

    /**
     * Returns null when inactive; otherwise the host activity must be a
     * SearchUserSlidingTabsActivity or the cast fails.
     */
    final String getTabCategory() {
        if (!isActive()) return null;
        return ((SearchUserSlidingTabsActivity) getActivity()).getQuery();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    private void requestNextPage() {
        // Prevents overlapping loads and loads past the end. loadingMore is set here and cleared
        // only in the search task's success or failure callback.
        if (loadingMore || lastPageReached) return;

        loadingMore = true;
        loadAccounts();
    }

    private void resetPaging() {
        pageNumber = 0;
        lastPageReached = false;
        loadingMore = false;
    }

    private void search(String query) {
        // if empty search any thing
        if (query.trim().length() == 0 && !(getRecyclerView().getAdapter() instanceof ShopFragment.ShopAdapter)) {
            hideKeyboard();

            if (getRecyclerView().getAdapter() instanceof AccountAdapter)
                getAccountAdapter().clear();

            if (getRecyclerView().getAdapter() instanceof ShopAdapter)
                getShopAdapter().clear();

            // Paging is reset before the new ShopAdapter is installed, so the inherited
            // requestPage starts from the first page.
            resetPaging();
            getRecyclerView().setAdapter(new ShopAdapter(new ArrayList<>()));
            getRecyclerView().getManager().setSpanSizeLookup(spanSizeLookup);
            requestPage();
            return;
        }

        // Queries of one or two characters, such as "ab", only show a toast; the current adapter
        // and results stay as they are.
        if (query.trim().length() < 3) {
            Toaster.makeText(getActivity(), getString(R.string.msg_short_user_search_string), 1).show();
            return;
        }

        hideKeyboard();
        if (getRecyclerView().getAdapter() instanceof AccountAdapter)
            getAccountAdapter().clear();

        if (getRecyclerView().getAdapter() instanceof ShopAdapter)
            getShopAdapter().clear();

        // Each search installs a fresh AccountAdapter, so results from an earlier query are never
        // mixed in, and it switches to the account-row span lookup.
        getRecyclerView().setAdapter(new AccountAdapter(new ArrayList<SonAccount>()));
        getRecyclerView().getManager().setSpanSizeLookup(spanSizeLookup2);


        // resetPaging must come before requestNextPage; a lastPageReached or loadingMore flag left
        // from the previous search would otherwise block the first load.
        resetPaging();
        requestNextPage();

    }

    @Override
    public void reload() {
        // Only the shop listing is reloaded; account results are left as they are. The keyboard is
        // hidden in either case.
        if (getRecyclerView().getAdapter() instanceof ShopFragment.ShopAdapter)
            super.reload();


        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    public void onShow() {
    }

    @Override
    protected String getPageName() {
        return "accounts";
    }

    /**
     * Any running load task is cancelled before a new one starts, so only the latest request keeps
     * running.
     */
    public void loadAccounts() {
        if (!isActive()) return;
        showRetry(false, null);
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new AccountSearchTask();
        loadTask.execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnSendSearch = view.findViewById(R.id.btnSendSearch);
        btnSendSearch.setOnClickListener(this);
        editSearch = (EditText) view.findViewById(R.id.editSearch);

        // The IME search action passes the raw text, and search trims it itself.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(editSearch.getText().toString());
                    return true;
                } else {
                    return false;
                }
            }
        });



    }

    @Override
    public void showFollowMenu(View v, FollowerFollowingRowHolder holder) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        FollowMenuListener l = new FollowMenuListener(holder.account, holder.rowView);
        popupMenu.setOnMenuItemClickListener(l);
        popupMenu.getMenuInflater().inflate(R.menu.menu_other_follow, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();

        // With no followship, the delete item is removed; with an ACCEPTED or REQUESTED
        // followship, the follow item is removed; any other state keeps both items.
        if (holder.account.getFollowship() == null)
            menu.removeItem(R.id.item_deleteFollower);
        else if (holder.account.getFollowship().getState().equals("ACCEPTED") ||
                holder.account.getFollowship().getState().equals("REQUESTED"))
            menu.removeItem(R.id.item_follow);

        // Styling runs after the removals, so only the remaining items are styled.
        for (int i = 0; i < popupMenu.getMenu().size(); i++)
            ViewUtils.styleMenuItem(popupMenu.getMenu().getItem(i));
        popupMenu.show();

    }

    @Override
    public void showProgressRow(boolean isVisible) {
        if (getRecyclerView().getAdapter() instanceof ShopFragment.ShopAdapter)
            super.showProgressRow(isVisible);
        else if (getRecyclerView().getAdapter() instanceof AccountAdapter) {
            if (isVisible) {
                SonAccount progress = new SonAccount();
                progress.setItemType(20);
                getAccountAdapter().getItems().add(progress);
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        getAccountAdapter().notifyItemInserted(getAccountAdapter().getItemCount() - 1);
                    }
                });
            } else {
                // Removal happens only when the last item is the placeholder, so hiding twice, or
                // hiding on an empty list, changes nothing.
                if (getAccountAdapter().getItemCount() > 0) {
                    SonAccount sonContent = getAccountAdapter().getItems().get(getAccountAdapter().getItemCount() - 1);
                    if (sonContent.getItemType() == 20) {
                        getAccountAdapter().getItems().remove(getAccountAdapter().getItemCount() - 1);
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                // After removal the item count equals the removed index; for
                                // example, a placeholder at index 10 of 11 items leaves 10 items
                                // and notifies position 10.
                                getAccountAdapter().notifyItemRemoved(getAccountAdapter().getItemCount());
                            }
                        });
                    }
                }
            }
        }

    }


    @Override
    public void onClick(View v) {
        search(getSearchText() );
    }

    /**
     * One instance serves one popup and its row. pendingAction records which action was chosen
     * (1000 for follow, 1001 for delete), and the callbacks of the shared task base read it.
     */
    class FollowMenuListener implements PopupMenu.OnMenuItemClickListener {
        private int pendingAction;
        final SonAccount account;
        private final View rowView;
        private final View progressView;
        private FollowActionTask currentTask;

        public FollowMenuListener(SonAccount account, View rowView) {
            this.account = account;
            this.rowView = rowView;
            this.progressView = rowView.findViewById(R.id.progressInline);
        }

        private void showMoreButton() {
            rowView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
        }

        private void applyFollowResult(SonSuccess success) {
            // These values must match the ones onMenuItemClick assigns to pendingAction.
            final int P_ACTION_FOLLOW = 1000;
            final int P_ACTION_DELETE = 1001;
            rowView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);

            SonFollow sonFollow = null;

            // A follow creates a REQUESTED followship whose id is parsed from the success detail;
            // if parsing fails, the error is logged and the id stays unset. A delete leaves
            // sonFollow null, which clears the followship. Any other value returns before the
            // account changes.
            switch (pendingAction) {
                case P_ACTION_FOLLOW:
                    sonFollow = new SonFollow();
                    sonFollow.setState("REQUESTED");
                    try {
                        sonFollow.setId(Long.parseLong(success.getErrorDetail()));
                    } catch (NumberFormatException e) {
                        logger.error("sonSuccess errorcode NumberFormatException");
                    }
                    break;
                case P_ACTION_DELETE:
                    break;
                default:
                    return;
            }

            account.setFollowship(sonFollow);
            // The whole list is redrawn, so the affected row shows its new follow state.
            getAccountAdapter().notifyDataSetChanged();
        }

        private void setProgressVisible(boolean visible) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }


        /**
         * Holds the callbacks shared by both actions; each menu choice supplies only
         * doInBackground.
         */
        abstract class FollowActionTask extends ResultTask<Void, Void, SonSuccess> {

            @Override
            protected void onSuccess(SonSuccess res) {
                if (!isActive()) return;
                setProgressVisible(false);
                applyFollowResult(res);
                // Tracked only for follow actions, and only after the result has been applied.
                if (pendingAction == 1000)
                    EventTracker.trackEvent(SearchUserFragment.this.getActivity(), "social_FR");

            }

            @Override
            protected void onFailure(SonSuccess res) {
                if (!isActive()) return;
                setProgressVisible(false);
                // Error code 184 shows an alert built from the response; any other failure only
                // restores the row's more button.
                if (res.getErrorCode() == 184)
                    DialogHelper.showSuccessAlert(SearchUserFragment.this.getActivity(), SearchUserFragment.this.getString(R.string.follow), res);
                else
                    showMoreButton();
            }

            @Override
            protected void onPreExecute() {
                setProgressVisible(true);
            }

            @Override
            protected void showWarnings(List<String> warnings) {
                // ignore
            }
        }


        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Does nothing unless AccountUtil.getAccount() returns an account. A task still
            // running from an earlier choice on this row is cancelled first.
            if (AccountUtil.getAccount() != null) {
                if (currentTask != null) currentTask.cancel(true);
                switch (item.getItemId()) {
                    case R.id.item_follow:
                        pendingAction = 1000;
                        currentTask = new FollowActionTask() {
                            @Override
                            protected SonSuccess doInBackground(Void... params) {
                                return JHubServiceClient.parsePublicKey()
                                        .unlinkItem(getTabCategory(), account.getProfileId());
                            }
                        };
                        break;
                    case R.id.item_deleteFollower:
                        pendingAction = 1001;
                        currentTask = new FollowActionTask() {
                            @Override
                            protected SonSuccess doInBackground(Void... params) {
                                // The delete item only appears when the account has a followship,
                                // so its id is present when the menu is built.
                                return JHubServiceClient.parsePublicKey()
                                        .removeItem(getTabCategory(), account.getFollowship().getId());
                            }
                        };
                        break;
                }
                // A delete waits for the confirmation dialog and starts the task from the dismiss
                // listener passed to DialogHelper; a follow hides the more button and starts at
                // once.
                if (pendingAction == 1001) {

                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            rowView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                            currentTask.execute();
                        }
                    };

                    DialogHelper.showMessageWithTexts(
                            getActivity(),
                            getString(R.string.delete),
                            getString(R.string.ask_delete_following),
                            getString(R.string.delete),
                            getString(R.string.cancel),
                            listener,
                            null);
                } else {
                    rowView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                    currentTask.execute();
                }

            }
            // Returns false in every case, including when an action was started.
            return false;
        }
    }

}
