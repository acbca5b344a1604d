/*
 * Shows a quest's leaderboard in a grid list. The quest id comes from the intent extra, which
 * handleDeepLink can fill from a link's questId query parameter or its second path segment.
 * LoadBoardTask fetches the whole board in one request, with a null token when signed out, and
 * then sets endReached. BoardAdapter holds three row kinds: type 20 is a loading footer, 826 is
 * the current user's own row and 825 is every other entry.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonQuestLeaderBoard;
import net.melsafen.jhub.json.SonQuestUser;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.ContentItemAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

public class LeaderboardListActivity extends ListActivity implements TextCallback {

    protected AuthTokenFetcher authHelper;
    protected long questId = -1L;

    /**
     * Returns null for signed-out users, so the board can be requested anonymously.
     */
    public String getAuthToken() {
        if (AccountUtil.getAccount() != null) {
            return authHelper.getAuthToken();
        } else {
            return null;
        }
    }

    public void onLeaderBoardLoaded(SonQuestLeaderBoard result) {
        getAdapter2().appendBoard(result);
        loading = false;
    }

    /**
     * With rows already shown, a placeholder user of type 20 is appended as a footer spinner; with
     * an empty list, the full-screen progress view is used instead. When the indicator is turned
     * off, a trailing type-20 row is removed. getItemCount() after the removal equals the removed
     * row's index: with a footer at position 10 of 11 rows, the count becomes 10 and position 10
     * is notified.
     */
    @Override
    public void setLoadingIndicator(boolean active) {
        if (active) {
            if (getAdapter2().getItemCount() > 0) {
                SonQuestUser user = new SonQuestUser();
                user.setItemType(20);
                getAdapter2().getUsers().add(user);
                postUntilReady(new Handler(), getRecyclerView(), getAdapter2());
            } else {
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
            }
        } else {
            if (getAdapter2().getItemCount() > 0 && (getAdapter2().getUsers().get(getAdapter2().getItemCount() - 1)).getItemType() == 20) {
                getAdapter2().getUsers().remove(getAdapter2().getItemCount() - 1);
                getAdapter2().notifyItemRemoved(getAdapter2().getItemCount());
            }

            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);

        }
    }

    @Override
    public void onTextReceived(String text) {
        loadNextPageIfIdle();
    }

    @Override
    public BoardAdapter getAdapter2() {
        return (BoardAdapter) getRecyclerView().getAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        authHelper = new AuthTokenFetcher(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * An empty adapter means nothing has loaded yet, so loading starts again through
     * updateFilterLabels.
     */
    @Override
    public void refreshList() {
        if (getAdapter2().isEmpty()) {
            updateFilterLabels();
        } else {
            getAdapter2().notifyDataSetChanged();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.search_activity);

        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // The adapter is set before the span size lookup is attached to the grid manager.
        getRecyclerView().setAdapter(new BoardAdapter(new ArrayList<SonQuestUser>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        titleView = findViewById(R.id.textTitle);
        titleView.setText(getString(R.string.leaderboard));

        // Defaults to 0 when neither the intent nor a deep link supplied a quest id.
        questId = getIntent().getLongExtra("PARAM_QUEST_ID", 0L);

        showBackButton();
    }

    /**
     * Writes the parsed id into the PARAM_QUEST_ID extra, which initViews reads. A non-numeric
     * value, or a path too short to have a second segment, throws and is caught, so
     * showInvalidParameters runs. For example, a path /x/42 gives segments x and 42, and the id is
     * 42.
     */
    @Override
    protected void handleDeepLink() {
        Uri uri = ViewUtils.normalizeUri(getIntent().getData());
        if (uri != null) {
            try {
                if (uri.getQueryParameter("questId") != null) {
                    getIntent().putExtra("PARAM_QUEST_ID", Long.parseLong(uri.getQueryParameter("questId")));
                } else if (uri.getPathSegments() != null && uri.getPathSegments().get(1) != null) {
                    getIntent().putExtra("PARAM_QUEST_ID", Long.parseLong(uri.getPathSegments().get(1)));
                } else {
                    showInvalidParameters();
                }
            } catch (Exception e) {
                showInvalidParameters();
            }
        }
    }

    /**
     * Hides the retry strip and cancels any earlier load before starting a new one.
     */
    @Override
    public void startLoad() {
        showRetryStrip(false, null);

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new LoadBoardTask();
        loadTask.execute();
    }

    /**
     * Signed-in users fetch a token first; signed-out users load straight away.
     */
    public void updateFilterLabels() {
        if (AccountUtil.getAccount() != null) {
            authHelper.fetchToken();
        } else {
            loadNextPageIfIdle();
        }
    }

    private class LoadBoardTask extends ResultTask<Void, Void, SonQuestLeaderBoard> {

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected SonQuestLeaderBoard doInBackground(Void... params) {
            JHubApi api = JHubServiceClient.parsePublicKey();

            SonQuestLeaderBoard res = api.getLeaderBoard(getAuthToken(), questId);

            return res;
        }

        @Override
        protected void onPreExecute() {
            setLoadingIndicator(true);
        }

        @Override
        protected void onFailure(SonQuestLeaderBoard res) {
            if (isFinishing())
                return;

            loading = false;
            setLoadingIndicator(false);
            showRetry((SonSuccess) res);
        }

        @Override
        protected void onSuccess(SonQuestLeaderBoard result) {
            if (isFinishing())
                return;

            setLoadingIndicator(false);
            getAdapter2().resetPage();
            endReached = true;
            onLeaderBoardLoaded(result);
        }

    }

    private class BoardAdapter extends ContentItemAdapter {

        protected List<SonQuestUser> users = new ArrayList<>();

        public BoardAdapter(ArrayList<SonQuestUser> users) {
            this.users = users;
        }

        /**
         * Removes a trailing loading footer, then appends the current user's row (marked 826)
         * followed by the board entries. The first three entries get levels 0, 1 and 2. An
         * initially empty list is fully refreshed; otherwise only the inserted range is announced.
         * For example, an empty list with a user row and ten entries yields 11 rows and a
         * notifyDataSetChanged call.
         */
        private void appendBoard(SonQuestLeaderBoard result) {
            if (users.size() > 0 && users.get(users.size() - 1).getItemType() == 20) {
                users.remove(users.size() - 1);
                getAdapter2().notifyItemRemoved(users.size());
            }

            int start = users.size();

            if (result != null && result.getQuestUser() != null) {
                result.getQuestUser().setItemType(826);
                users.add(result.getQuestUser());
            }

            if (result != null && result.getLeaderBoard().size() > 0) {
                // mark the top three entries with their rank
                try {
                    for (int i = 0; i < 3 && i < result.getLeaderBoard().size(); i++) {
                        result.getLeaderBoard().get(i).setLevel(i);
                    }
                } catch (Exception e) {
                }

                users.addAll(result.getLeaderBoard());
            }

            if (start == 0)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(start, users.size() - start);

        }

        private List<SonQuestUser> getUsers() {
            return users;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Starts the next load when binding the row that sits getPageSize()/getLoadThreshold()
            // positions from the end, using integer division. With a page size of 20 and a
            // threshold of 4, that is the fifth row from the end.
            if (position == (getItemCount() - (getPageSize() / getLoadThreshold()))) {
                loadNextPageIfIdle();
            }

            RowFactory.bindViewHolder(holder, users.get(position), null);
        }


        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowFactory.createViewHolder(LeaderboardListActivity.this, LeaderboardListActivity.this, parent, viewType, null);
        }

        /**
         * Every row that is not a footer (20) or the user's own row (826) is rendered as an
         * ordinary entry (825).
         */
        @Override
        public int getItemViewType(int position) {
            SonQuestUser user = users.get(position);

            if (user.getItemType() == 20) {
                return 20;
            } else if (user.getItemType() == 826) {
                return 826;
            } else {
                return 825;
            }
        }

        @Override
        public boolean isEmpty() {
            return users.isEmpty();
        }
    }
}
