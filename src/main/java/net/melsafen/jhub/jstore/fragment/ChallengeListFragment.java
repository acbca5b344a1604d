/*
 * Lists the user's quests, each with the wins that belong to it, and lets a win be claimed.
 * fetchPage starts QuestUsersTask, which fetches quests and wins with the ticket from the host
 * ProfileSlidingTabsActivity, groups the wins under their quests by quest id, and shows the whole
 * list at once as exhausted. RowFactory creates and binds the rows, and this fragment is the
 * QuestClaimListener. onClaim starts a ClaimTask; on success it clears the adapter, resets
 * exhausted and refetches through reloadIfEmpty. The host activity must be a
 * ProfileSlidingTabsActivity, because getToken casts to it.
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
import net.melsafen.jhub.json.SonQuestUser;
import net.melsafen.jhub.json.SonQuestUserList;
import net.melsafen.jhub.json.SonQuestWinner;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.QuestHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@ScreenName(" ChallengeList")
public class ChallengeListFragment extends PagedGridFragment implements QuestHolder.QuestClaimListener {
    /**
     * Keeps the latest claim request so that a new claim can cancel the previous one.
     */
    private ClaimTask claimTask;

    /**
     * Calls loadMore only when the adapter holds no items. It relies on onViewCreated having
     * already set the adapter.
     */
    private void reloadIfEmpty() {
        if (!isActive())
            return;

        if (getRecyclerView().getAdapter().getItemCount() == 0) {
            loadMore();
        }
    }

    public static Fragment newInstance(int position) {
        Fragment fragment = new ChallengeListFragment();
        fragment.setArguments(BaseFragment.createPositionArgs(position));
        return fragment;
    }

    @Override
    public void reload() {
        if (!isActive())
            return;
        showRetry(false, null);
        if (getPagedAdapter().getItemCount() == 0)
            reloadIfEmpty();
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_item_challenge);
    }

    @Override
    protected void fetchPage() {
        if (!isActive())
            return;

        showRetry(false, null);

        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new QuestUsersTask();
        loadTask2.execute();
    }

    /**
     * Returns null while the fragment is inactive; otherwise returns the host activity's ticket. A
     * host of any other type throws ClassCastException.
     */
    protected String getToken() {
        if (!isActive())
            return null;
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.challenge_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter starts empty, and the grid manager takes the base class's span size lookup.
        // Loading starts here only when the load-on-creation flag is set.
        AutofitGridRecyclerView mRecyclerView = getRecyclerView();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new ChallengeAdapter(new ArrayList<>()));

        mRecyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
        }
    }

    @Override
    public void onClaim(SonQuestWinner winner, int position) {
        // A claim is sent only when an account exists; otherwise the tap does nothing. Any claim
        // still running is cancelled before the new one starts.
        if (AccountUtil.getAccount() != null) {
            if (claimTask != null)
                claimTask.cancel(true);

            claimTask = new ClaimTask(winner, position);
            claimTask.execute();
        }
    }

    /**
     * Loads all quests and wins in one request and joins them before returning, so the UI thread
     * receives quests that already hold their winner lists.
     */
    protected class QuestUsersTask extends LoadTask<Void, Void, SonQuestUserList> {
        @Override
        protected SonQuestUserList doInBackground(Void... voids) {
            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            SonQuestUserList sonQuestUserList = jHubClient.listQuestUsers(getToken());

            // attach to each quest the wins that belong to it
            if ((sonQuestUserList.getErrorCode() == null || sonQuestUserList.getErrorCode() == 0) && sonQuestUserList.getSonQuests() != null) {
                for (SonQuestUser sonQuestUser : sonQuestUserList.getSonQuests()) {
                    List<SonQuestWinner> sonQuestWinners = new ArrayList<>();
                    if (sonQuestUserList.getSonWins() != null)
                        for (SonQuestWinner questWinner : sonQuestUserList.getSonWins()) {
                            // equals is called on the win's quest id, so each win must carry a
                            // non-null quest id. Every quest scans the full win list.
                            if (questWinner.getQuestId().equals(sonQuestUser.getQuestId())) {
                                sonQuestWinners.add(questWinner);
                            }
                        }

                    sonQuestUser.setQuestWinners(sonQuestWinners);
                }
            }

            return sonQuestUserList;
        }

        @Override
        protected void onSuccess(SonQuestUserList result) {
            // The whole list comes in one response, so no further page is asked for.
            exhausted = true;
            showItems(result.getSonQuests(), null);
        }
    }

    private class ChallengeAdapter extends PagedAdapter<BaseViewHolder, SonSuccess> {
        public ChallengeAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // RowFactory binds using an ApiResponse, so a new one carries this row's position in
            // its status field next to the item.
            ApiResponse<Object> fakeResponse = new ApiResponse<>();
            fakeResponse.setStatus(position);
            RowFactory.bindViewHolder(holder, (Object) items.get(position), fakeResponse);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // RowFactory builds the holder from the view type, with this fragment and the context
            // passed along.
            return RowFactory.createViewHolder(ChallengeListFragment.this, getContext(), parent, position, null);
        }

        @Override
        public int getItemViewType(int position) {
            // Items of type 20 keep 20; every other item uses type 819 for RowFactory.
            SonSuccess product = items.get(position);
            if (product.getItemType() == 20)
                return 20;

            return 819;
        }
    }

    /**
     * Claims one win by sending its id with the user's ticket, showing progress while the request
     * runs.
     */
    private class ClaimTask extends ResultTask<Void, Void, SonSuccess> {
        private SonQuestWinner winner;

        public ClaimTask(SonQuestWinner winner, int pos) {
            this.winner = winner;
        }

        @Override
        protected SonSuccess doInBackground(Void... voids) {
            JHubApi jHubClient = JHubServiceClient.parsePublicKey();
            return jHubClient.removeFromList(getToken(), winner.getQuestWinnerId());
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isActive())
                return;

            getPagedAdapter().clear();
            getPagedAdapter().notifyDataSetChanged();
            exhausted = false;

            reloadIfEmpty();
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (!isActive())
                return;

            showProgress(false);
        }

        @Override
        protected void onPreExecute() {
            if (!isActive())
                return;

            showProgress(true);
        }
    }
}
