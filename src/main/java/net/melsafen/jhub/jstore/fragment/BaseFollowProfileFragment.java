/*
 * Shows a paged grid of follow entries on a profile and runs follow, unfollow, remove-follower and
 * reject actions on single rows. Rows come from RowFactory with this fragment as the FollowHolder2
 * listener. Each row callback builds a fresh FollowAction bound to that entry and its row view.
 * That action picks a task subclass, records the numeric action code, asks for confirmation when
 * the action is destructive, and runs the task. The task's callbacks then toggle the row's
 * progress and more button and update or shrink the shared adapter list. Subclasses supply the row
 * view type and their own FollowListTask for loading pages.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.FollowHolder2;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import common.core.annotation.ScreenName;

@ScreenName("BaseFollowProfile")
public abstract class BaseFollowProfileFragment extends PagedGridFragment implements FollowHolder2.FollowActionListener {

    protected class FollowAdapter extends PagedAdapter<BaseViewHolder, SonFollow> {
        public FollowAdapter(ArrayList<SonFollow> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Entries of item type 20 keep that view type, so RowFactory builds a different holder
            // for them; every other entry uses the subclass's row type.
            if (items.get(position).getItemType() == 20)
                return 20;
            else
                return getRowType();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Triggers the next page before the user reaches the end. With a page size of 20 and a
            // load threshold of 4, integer division gives 5, so loadMore fires when position
            // itemCount-5 is bound.
            if (position == getItemCount() - getPageSize().intValue() / getLoadThreshold()) {
                loadMore();
            }

            RowFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the fragment as owner lets the created holders report row taps back through
            // the FollowActionListener callbacks.
            return RowFactory.createViewHolder(BaseFollowProfileFragment.this, getContext(), parent, viewType, null);
        }
    }

    /**
     * Holds one row's entry, its row view and the task currently running for it; all result
     * handling goes through this object so the task can reach the row's progress and more button.
     */
    protected class FollowAction {
        private final View view;
        private final View progressView;
        final SonFollow follow;
        FollowActionTask task;
        // enclosing fragment, used by the task subclasses
        final BaseFollowProfileFragment fragment = BaseFollowProfileFragment.this;
        // 1000 follow, 1001 remove follower, 1002 unfollow, 1003 reject
        private int action;

        public FollowAction(SonFollow follow, View view) {
            this.follow = follow;
            this.view = view;
            // Looked up once here because setProgressVisible toggles it on every task start and
            // finish.
            progressView = view.findViewById(R.id.progressInline);
        }

        abstract class FollowActionTask extends ResultTask<Void, Void, SonSuccess> {

            @Override
            protected void showWarnings(List<String> warningCodes) {
            }

            @Override
            protected void onSuccess(SonSuccess data) {

                // Results that arrive after the fragment is no longer active are dropped, so no
                // detached views are touched.
                if (!isActive())
                    return;

                setProgressVisible(false);
                onActionDone();

                if (action == 1000) {
                    EventTracker.trackEvent(getActivity(), "social_FR");
                }
            }

            @Override
            protected void onFailure(SonSuccess response) {
                if (!isActive()) return;
                setProgressVisible(false);

                int errorCode = response.getErrorCode();
                // These codes only restore the more button so the user can retry; any other code
                // goes to handleError.
                if (errorCode == 98 ||
                        errorCode == 500 ||
                        errorCode == 503) {
                    showMoreButton();
                } else {
                    handleError(response);
                }
            }

            @Override
            protected void onPreExecute() {
                if (!isActive())
                    return;
                setProgressVisible(true);
            }

        }

        private void handleError(SonSuccess data) {
            // Only code 184 shows an alert dialog; for every failure handled here the more button
            // is shown again, since runOrConfirm hid it.
            if (data.getErrorCode() == 184) {
                DialogHelper.showSuccessAlert(getActivity(), getString(R.string.follow), data);
            }

            view.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
        }

        private void setProgressVisible(boolean en) {
            progressView.setVisibility(en ? View.VISIBLE : View.GONE);
        }

        private void showMoreButton() {
            view.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
        }

        private void onActionDone() {
            view.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
            // Follow keeps the row and marks it pending, while the other three actions take the
            // row out of the list.
            switch (action) {
                case 1000: {
                    follow.setIsFollowed("REQUESTED");
                    // The index is searched by id at completion time, so rows removed while the
                    // request ran do not shift the update to the wrong row.
                    int index = indexOfFollow(follow);
                    if (index != -1) {
                        getRecyclerView().getAdapter().notifyItemChanged(index);
                    }
                    updateNotification(null);
                }

                break;
                case 1001:
                case 1002:
                case 1003:
                    removeFromList();
                    break;
            }
        }

        public void follow() {
            if (AccountUtil.getAccount() != null) {
                // Cancels an earlier task of this same FollowAction before replacing it; each row
                // callback creates a new FollowAction, so tasks started from separate taps are not
                // cancelled here.
                if (task != null) task.cancel(true);
                action = 1000;
                task = new FollowTask(this);
                runOrConfirm();
            }
        }

        public void runOrConfirm() {
            // Only removing a follower and unfollowing ask first; the dialog text is chosen by the
            // action code. Follow and reject run straight away.
            if (action == 1001 || action == 1002) {
                DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.delete),
                        getString(action == 1001 ? R.string.ask_delete_follower : R.string.ask_delete_following),
                        getString(R.string.delete), getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The more button is hidden while the request runs and is shown
                                // again by the success or failure handlers.
                                view.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                                task.execute();
                            }

                        }, null);
            } else {
                view.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                task.execute();
            }
        }

        public void unfollow() {
            if (AccountUtil.getAccount() != null) {
                if (task != null) task.cancel(true);
                action = 1002;
                task = new UnfollowTask(this);
                runOrConfirm();
            }
        }

        public void reject() {
            if (AccountUtil.getAccount() != null) {
                if (task != null) task.cancel(true);
                action = 1003;
                task = new RejectTask(this);
                runOrConfirm();
            }
        }

        public void removeFollower() {
            if (AccountUtil.getAccount() != null) {
                if (task != null) task.cancel(true);
                action = 1001;
                task = new RemoveFollowerTask(this);
                runOrConfirm();
            }
        }

        /**
         * After removal the notification state is refreshed and the host activity reloads the
         * profile with true.
         */
        protected void removeFromList() {
            int index = indexOfFollow(follow);
            if (index != -1) {
                getPagedAdapter().getItems().remove(index);
                getPagedAdapter().notifyItemRemoved(index);
            }
            updateNotification(null);
            hideTabs();
        }

    }

    /**
     * View type for ordinary rows; RowFactory uses it to pick the holder class.
     */
    protected abstract int getRowType();

    protected abstract class FollowListTask extends LoadTask<Void, Void, SonFollowList> {

        @Override
        protected void onSuccess(SonFollowList response) {
            // A page shorter than the adapter's page size marks the list exhausted so loadMore
            // stops. For example, 7 results against a page size of 20 ends paging.
            if (response.getFollows().size() < getPagedAdapter().getPageSize().intValue())
                exhausted = true;

            showItems(response.getFollows(), null);
        }

    }

    protected String getProfileId() {
        // Returns null when the fragment is inactive; otherwise it casts the host to
        // ProfileSlidingTabsActivity, so this fragment must be hosted by that activity.
        if (!isActive())
            return null;
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.follower_following_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // Starts with an empty list; items arrive through FollowListTask and showItems.
        recyclerView.setAdapter(new FollowAdapter(new ArrayList<>()));

        // Loads immediately only when the arguments ask for it through FRAGMENT_LOAD_ON_CREATION.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            reload();
        }
    }

    @Override
    public void onFollowBack(SonFollow follow, View view) {
        FollowAction tmp = new FollowAction(follow, view);
        tmp.follow();
    }

    @Override
    public void onDeleteFollower(SonFollow follow, View view) {
        FollowAction tmp = new FollowAction(follow, view);
        tmp.removeFollower();
    }

    @Override
    public void onUnfollow(SonFollow follow, View view) {
        FollowAction tmp = new FollowAction(follow, view);
        tmp.unfollow();
    }

    /**
     * Linear scan comparing ids with equals; returns the first match, or -1 when the entry is no
     * longer in the adapter.
     */
    private int indexOfFollow(SonFollow follow) {
        int index = 0;
        for (SonFollow item : (List<SonFollow>) getPagedAdapter().getItems()) {
            if (item.getId().equals(follow.getId())) {
                return index;
            } else {
                index++;
            }
        }

        return -1;
    }

    private void hideTabs() {
        ((ProfileSlidingTabsActivity) getActivity()).loadProfile(true);
    }

    @Override
    public void onDeleteBlock(SonFollow follow, View view) {
        // The block-delete callback maps to the reject action, code 1003.
        FollowAction tmp = new FollowAction(follow, view);
        tmp.reject();
    }
}
