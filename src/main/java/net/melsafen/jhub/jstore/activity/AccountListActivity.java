/*
 * Lists accounts page by page and lets the user send a follow request or remove a following from a
 * popup on each row. startLoad runs an AccountLoadTask that calls listAccounts with the sort
 * order, page size and current page. On success the page counter advances, endReached is set when
 * fewer rows than a page came back, and the rows are appended. While a load runs, a placeholder
 * row with item type 20 sits at the end of a non-empty list, and it is removed again when the load
 * ends or when new rows arrive. The auth token comes from an AuthTokenFetcher created before the
 * base class's onCreate runs.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.RowBindingContext;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.FollowerFollowingRowHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

public class AccountListActivity extends ListActivity implements TextCallback, FollowerFollowingRowHolder.MenuListener {
    /**
     * Returns null while presenter is unset, so requests made before onCreate carry no token.
     */
    public String getToken() {
        if (presenter != null)
            return presenter.getAuthToken();
        else
            return null;
    }

    /**
     * A new listener is built for each popup, bound to one row's account and view; pendingAction
     * records which request runs and decides how its result changes the row.
     */
    class FollowMenuListener implements PopupMenu.OnMenuItemClickListener {
        final SonAccount account;
        private final View view;
        private final View progressView;
        private FollowTask currentTask;
        // 1000: follow request, 1001: remove following
        private int pendingAction;

        public FollowMenuListener(SonAccount acc, View v) {
            account = acc;
            view = v;
            progressView = v.findViewById(R.id.progressInline);
        }

        /**
         * Holds the callbacks both row actions share; each menu branch supplies only
         * doInBackground with its own API call.
         */
        abstract class FollowTask extends ResultTask<Void, Void, SonSuccess> {
            @Override
            protected void onFailure(SonSuccess result) {
                // Skips UI work once the activity is finishing, since the row views may be gone.
                if (isFinishing())
                    return;
                setProgressVisible(false);

                // Error code 184 shows an alert built from the result; any other failure just
                // brings back the hidden more button.
                if (result.getErrorCode() == 184)
                    DialogHelper.showSuccessAlert(AccountListActivity.this, getString(R.string.follow), result);
                else
                    showMoreButton();
            }

            @Override
            protected void onSuccess(SonSuccess result) {
                if (isFinishing())
                    return;
                setProgressVisible(false);
                onFollowResult(result);

                // Only follow requests are tracked as an event, not removals.
                if (pendingAction == 1000) {
                    EventTracker.trackEvent(AccountListActivity.this, "social_FR");
                }
            }

            @Override
            protected void showWarnings(List<String> warnings) {

            }

            @Override
            protected void onPreExecute() {
                setProgressVisible(true);
            }
        }

        private void showMoreButton() {
            view.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
        }

        /**
         * A follow builds a SonFollow in state REQUESTED whose id is parsed from errorDetail, so
         * "42" gives id 42; text that isn't a number is logged and the follow is still stored
         * without an id. A removal leaves newFollow null, which clears the followship, and any
         * other pendingAction changes nothing.
         */
        private void onFollowResult(SonSuccess result) {
            showMoreButton();
            SonFollow newFollow = null;
            switch (pendingAction) {
                case 1000:
                    newFollow = new SonFollow();
                    newFollow.setState("REQUESTED");
                    try {
                        newFollow.setId(Long.parseLong(result.getErrorDetail()));
                    } catch (NumberFormatException e) {
                        logger.error("sonSuccess errorcode NumberFormatException");
                    }
                    break;
                case 1001:
                    break;
                default:
                    return;
            }
            account.setFollowship(newFollow);
            // Redraws the whole list so the changed row picks up its new follow state.
            getAdapter2().notifyDataSetChanged();
        }

        private void setProgressVisible(boolean visible) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // With no signed-in account the click is ignored and no request is made.
            if (AccountUtil.getAccount() == null) {
                return false;
            }
            // Cancels an earlier task started from this same popup before a new one replaces it.
            if (currentTask != null)
                currentTask.cancel(true);
            switch (menuItem.getItemId()) {
                case R.id.item_follow:
                    pendingAction = 1000;
                    currentTask = new FollowTask() {
                        @Override
                        protected SonSuccess doInBackground(Void... params) {
                            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
                            return jHubApi.unlinkItem(getToken(), account.getProfileId());
                        }
                    };
                    break;
                case R.id.item_deleteFollower:
                    pendingAction = 1001;
                    currentTask = new FollowTask() {
                        @Override
                        protected SonSuccess doInBackground(Void... params) {
                            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
                            return jHubApi.removeItem(getToken(), account.getFollowship().getId());
                        }
                    };
                    break;
            }
            // A removal runs only after the confirmation dialog, from the dismiss listener passed
            // to DialogHelper; a follow starts at once.
            if (pendingAction == 1001) {
                DialogHelper.showMessageWithTexts(AccountListActivity.this, getString(R.string.delete),
                        getString(R.string.ask_delete_following), getString(R.string.delete), getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                view.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                                currentTask.execute();
                            }
                        }, null);
            } else {
                // Hides the more button while the request runs; showMoreButton restores it on
                // success or on a non-184 failure.
                view.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                currentTask.execute();
            }
            // Returning false leaves the click unconsumed by this listener.
            return false;
        }
    }

    private class AccountLoadTask extends ResultTask<Void, Void, SonAccountList> {
        @Override
        protected SonAccountList doInBackground(Void... param) {
            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
            return jHubApi.listAccounts(getToken(), sortOrder, getAdapter2().getPageSize(), getAdapter2().getPage());
        }

        @Override
        protected void showWarnings(List<String> warnstrings) {
        }

        @Override
        protected void onFailure(SonAccountList result) {
            if (isFinishing())
                return;
            // Clears loading on failure so a retry can start a new load.
            loading = false;
            setLoadingIndicator(false);
            showRetry(result);
        }

        @Override
        protected void onSuccess(SonAccountList result) {
            if (isFinishing())
                return;
            setLoadingIndicator(false);
            // The page counter advances before the end check, so the next request asks for the
            // following page.
            getAdapter2().nextPage();
            // With a page size of 20, a reply of 12 rows or a null list marks the end and stops
            // further page loads.
            if (result.getAccounts() == null || result.getAccounts().size() < getAdapter2().getPageSize())
                endReached = true;
            onAccountsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            setLoadingIndicator(true);
        }
    }

    protected AuthTokenFetcher presenter;

    /**
     * A null or empty list adds no rows, but loading is still cleared.
     */
    public void onAccountsLoaded(SonAccountList result) {
        if (result.getAccounts() != null && result.getAccounts().size() > 0)
            getAdapter2().addAccounts(result.getAccounts());
        loading = false;
    }

    @Override
    public void setLoadingIndicator(boolean b) {
        if (b) {
            if (getAdapter2().getItemCount() > 0) { // append a loading row at the end
                SonAccount account = new SonAccount();
                account.setItemType(20);
                getAdapter2().getAccounts().add(account);
                postUntilReady(new Handler(), getRecyclerView(), getAdapter2());
            } else {
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
            }
        } else {
            // Removes only a trailing placeholder; with 11 rows ending in one, it is removed and
            // notifyItemRemoved(10) reports the index it held.
            if (getAdapter2().getItemCount() > 0
                    && getAdapter2().getAccounts().get(getAdapter2().getItemCount() - 1).getItemType() == 20) {
                getAdapter2().getAccounts().remove(getAdapter2().getItemCount() - 1);
                getAdapter2().notifyItemRemoved(getAdapter2().getItemCount());
            }
            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextReceived(String text) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the sign-in result to the presenter so it can continue fetching the token.
        presenter.onSignInResult(requestCode, resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so getToken and the presenter are usable during the base
        // class's creation steps.
        presenter = new AuthTokenFetcher(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches the token on each resume, but only while an account is signed in.
        if (AccountUtil.getAccount() != null)
            updateFilterLabels();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.search_activity);

        final AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // Starts with an empty AccountAdapter; getAdapter2 depends on this exact adapter type.
        getRecyclerView().setAdapter(new AccountAdapter(new ArrayList<SonAccount>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        // An intent extra takes priority; otherwise the stored preference scoped to the session
        // theme is used.
        sortOrder = getIntent().getStringExtra("PARAM_SORT");
        if (sortOrder == null)
            sortOrder = PreferenceStore.getScopedStringPref(this, "PREFS_SORT_", session.getTheme());
        catTitle = getIntent().hasExtra("PARAM_CAT_TITLE") ? getIntent().getStringExtra("PARAM_CAT_TITLE") : "";

        titleView = (TextView) findViewById(R.id.textTitle);
        titleView.setText(catTitle);

        showBackButton();
    }

    @Override
    public void startLoad() {
        showRetryStrip(false, null);

        // Cancels any load still running so two tasks never fetch pages at the same time.
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new AccountLoadTask();
        loadTask.execute();
    }

    public void updateFilterLabels() {
        presenter.fetchToken();
    }

    @Override
    public void showFollowMenu(View view, FollowerFollowingRowHolder holder) {
        PopupMenu popup = new PopupMenu(this, view);
        FollowMenuListener listener = new FollowMenuListener(holder.account, holder.rowView);
        popup.setOnMenuItemClickListener(listener);
        popup.getMenuInflater().inflate(R.menu.menu_other_follow, popup.getMenu());
        final Menu m = popup.getMenu();
        // No followship removes the delete item; state ACCEPTED or REQUESTED removes the follow
        // item; any other state keeps both.
        if (holder.account.getFollowship() == null)
            m.removeItem(R.id.item_deleteFollower);
        else if (holder.account.getFollowship().getState().equals("ACCEPTED")
                || holder.account.getFollowship().getState().equals("REQUESTED"))
            m.removeItem(R.id.item_follow);

        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            ViewUtils.styleMenuItem(item);
        }
        popup.show();
    }

    private class AccountAdapter extends ContentItemAdapter {
        protected List<SonAccount> accounts = new ArrayList<>();

        public AccountAdapter(ArrayList<SonAccount> accounts) {
            this.accounts = accounts;
        }

        /**
         * Drops a trailing placeholder before appending. An empty list gets a full refresh;
         * otherwise 10 rows plus 5 new ones give notifyItemRangeInserted(10, 5).
         */
        private void addAccounts(List<SonAccount> newAccounts) {
            if (accounts.size() > 0 && accounts.get(accounts.size() - 1).getItemType() == 20) {
                accounts.remove(accounts.size() - 1);
                getAdapter2().notifyItemRemoved(accounts.size());
            }
            int oldSize = accounts.size();
            accounts.addAll(newAccounts);
            if (oldSize == 0)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(oldSize, newAccounts.size());
        }

        private List<SonAccount> getAccounts() {
            return accounts;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {
            // Integer division sets the prefetch point; with a page size of 20 and a threshold of
            // 4, binding the fifth row from the end starts the next page.
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                loadNextPageIfIdle();
            }
            RowFactory.bindViewHolder(holder, accounts.get(position), null);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RowBindingContext rowctx = new RowBindingContext<>();
            rowctx.setValue(true);
            return RowFactory.createViewHolder(AccountListActivity.this, AccountListActivity.this, parent, viewType, rowctx);
        }

        @Override
        public int getItemViewType(int position) {
            // Placeholder rows use view type 20 and every other row uses 806, which is what
            // RowFactory receives as viewType.
            if (accounts.get(position).getItemType() == 20)
                return 20;
            else
                return 806;
        }

        @Override
        public boolean isEmpty() {
            return accounts.isEmpty();
        }
    }

    @Override
    public AccountAdapter getAdapter2() {
        // The cast holds only after initViews has installed an AccountAdapter on the recycler
        // view.
        return (AccountAdapter) getRecyclerView().getAdapter();
    }
}
