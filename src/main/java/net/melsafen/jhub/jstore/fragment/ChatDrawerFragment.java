/*
 * Shows the accounts of one chat room in a drawer list and keeps a check mark for each user.
 * loadAccounts cancels any earlier load, then LoadAccountsTask fetches the list for roomId through
 * JHubServiceClient and hands it to the AccountAdapter. On success the adapter shows the list and
 * the online count; on failure it is emptied and a retry strip is shown. checkedStates records
 * each user's mark and outlives every reload, so marks return when the list is fetched again.
 * setRoomId should be called before reload, because the task reads roomId only when it runs, and
 * the fragment's view must exist, because every step finds its widgets through getView().
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import common.core.annotation.ScreenName;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ChatRoomActivity;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.holder.AccountRow;
import net.melsafen.jhub.ui.holder.AccountViewBinder;
import net.melsafen.jhub.ui.holder.AccountViewHolder;
import net.melsafen.jhub.util.ResultTask;

@ScreenName("ChatDrawer")
public class ChatDrawerFragment extends BaseFragment implements AccountRow.AccountCheckListener {

    /**
     * Keyed by user name exactly as the row returns it. It is kept across loads so setAccounts can
     * restore each user's mark, and a user missing from the map is shown as checked.
     */
    private HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();
    private String roomId;
    /**
     * Held only so the next loadAccounts can cancel this load before it starts another one.
     */
    private ResultTask<Object, Void, SonAccountList> asyncTask;

    public ChatDrawerFragment() {
    }

    /**
     * The cast holds because onViewCreated installs an AccountAdapter; before that the adapter is
     * null.
     */
    private AccountAdapter getAccountAdapter() {
        return (AccountAdapter) getRecyclerView().getAdapter();
    }

    /**
     * The retry strip is hidden first, so it does not stay on screen over the progress indicator
     * while the new request runs.
     */
    private void loadAccounts() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        showRetry(false, null);
        asyncTask = new LoadAccountsTask();
        asyncTask.execute();
    }

    /**
     * The view is looked up again on each call, so this needs the fragment's view to exist; before
     * onCreateView, getView() is null.
     */
    private RecyclerView getRecyclerView() {
        return (RecyclerView) getView().findViewById(R.id.recycler_view);
    }

    /**
     * Returns the live map itself, so any change a caller makes to it also affects later calls to
     * setAccounts.
     */
    public HashMap<String, Boolean> getCheckedStates() {
        return checkedStates ;
    }

    public void onDrawerOpened() {
    }

    public void reload() {
        this.loadAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.members_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is set once here; each later load replaces the list inside this same
        // adapter.
        getRecyclerView().setAdapter(new AccountAdapter());
    }

    /**
     * Names are matched ignoring case, so every row whose name matches is updated. The map key
     * uses the row's own spelling: if "Ali" is unchecked, a row named "ali" gets
     * setChecked(false), the map gets "ali"→false, and row i is redrawn.
     */
    @Override
    public void onAccountChecked(SonAccount account, Boolean checked) {
        for (int i = 0; i < getAccountAdapter().getAccounts().size(); i++) {
            if (getAccountAdapter().getAccounts().get(i).getUserName().equalsIgnoreCase(account.getUserName())) {
                getAccountAdapter().getAccounts().get(i).setChecked(checked);
                checkedStates.put(getAccountAdapter().getAccounts().get(i).getUserName(), checked);
                getAccountAdapter().notifyItemChanged(i);
            }
        }
    }

    private class LoadAccountsTask extends ResultTask<Object, Void, SonAccountList> {
        @Override
        protected SonAccountList doInBackground(Object... voids) {
            // Runs off the main thread and uses whatever roomId holds at this moment.
            return JHubServiceClient.parsePublicKey().getAccountList(roomId) ;
        }

        @Override
        protected void showWarnings(List<String> progressTitle) {
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator is hidden again in both onFailure and onSuccess.
            getView().findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onFailure(SonAccountList result) {
            // The task can finish after the fragment is detached, and returning here keeps
            // getView() from being used then.
            if (!isAdded())
                return;

            getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);

            if (getAccountAdapter() != null) {
                getAccountAdapter().clearAccounts();
                ((TextView) getView().findViewById(R.id.textOnline)).setText("");

            }
            // The result goes to showRetry, which also sets the strip's click to start a new load.
            showRetry(result);
            getView().findViewById(R.id.line).setVisibility(View.GONE);
        }

        @Override
        protected void onSuccess(SonAccountList result) {
            if (!isAdded())
                return;

            getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);

            // Only a result with a non-null account list replaces the rows. Otherwise the previous
            // rows stay, but the progress is still hidden and the divider is still shown.
            if (result != null && result.getAccounts() != null && result.getAccounts().size() >= 0) {

                // The label is the count followed by the persons_online string; for 5 accounts it
                // is "5" with that text appended.
                getAccountAdapter().setAccounts(result.getAccounts());
                ((TextView) getView().findViewById(R.id.textOnline)).setText(TextFormatter.format(String.valueOf(result.getAccounts().size()) + "" + ChatDrawerFragment.this.getString(R.string.persons_online)));
            }

            getView().findViewById(R.id.line).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the strip and sets its click listener each time, so tapping it calls loadAccounts,
     * which hides the strip again.
     */
    public void showRetry(SonSuccess result) {
        showRetry(true, result);

        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccounts();
            }
        });
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        private List<SonAccount> accounts;

        public AccountAdapter() {
            accounts = new ArrayList<SonAccount>();
        }

        /**
         * Each account gets its saved mark, or true when the map has none. For example, with the
         * map {"bob"→false}, bob is unchecked and sara is checked. The given list is then kept by
         * reference, not copied.
         */
        public void setAccounts(List<SonAccount> accounts) {
            clearAccounts();

            for (SonAccount account : accounts) {
                Boolean b = checkedStates.get(account.getUserName());
                account.setChecked(b == null ? true : b);
            }

            this.accounts = accounts;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return AccountViewBinder.create(ChatDrawerFragment.this, ChatDrawerFragment.this.getActivity(), parent, viewType, null);
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            AccountViewBinder.bind(holder, getAccount(position), null);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 206;
        }

        SonAccount getAccount(int position) {
            return accounts.get(position);
        }

        /**
         * Empties the current list in place. If that list is one passed to setAccounts, the
         * caller's list is emptied too.
         */
        public void clearAccounts() {
            accounts.clear();
            notifyDataSetChanged();
        }

        public List<SonAccount> getAccounts() {
            return accounts;
        }
    }

    /**
     * The host must be a ChatRoomActivity, or the cast throws ClassCastException.
     */
    public void onDrawerToggle() {
        ((ChatRoomActivity) getActivity()).getDrawer().closeDrawer(3);
    }

    /**
     * Read when a load runs, so set it before reload.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
