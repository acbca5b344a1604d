/*
 * Lists a paged set of reviews fetched with the host activity's ticket, shown as comment rows the
 * user can vote on, report or answer. ReviewsTask fetches a page of reviews and expands each one
 * into rows through ViewUtils.addCommentRows. CommentsAdapter picks a row type for each item and
 * builds and binds the rows through RowFactory. Report and answer requests share the inherited
 * loadTask, so starting one cancels a pending other. Page loads use loadTask2, so they neither
 * cancel nor get cancelled by those requests. selectedComment and position track the one comment
 * whose answer box was last toggled.
 */
package net.melsafen.jhub.jstore.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.CommentAdapter.CommentActionListener;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.Toaster;

@ScreenName( value = "CommentsProfile")
public class CommentsFragment2 extends PagedGridFragment implements CommentActionListener {


    /**
     * The comment whose answer box was last toggled, kept with its adapter position in the next
     * field so onAnswer can close it when another comment is chosen.
     */
    private SonComment selectedComment;
    private int position;

    private void reportComment(final String reason, final SonComment comment) {
        if (!isActive())
            return;

        // Shares loadTask with postAnswer: a report made while an answer is still posting cancels
        // that answer task.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new ComplaintTask(reason, comment, getToken());
        loadTask.execute();
    }

    private void postAnswer(final SonItem item, final String Answer, final SonComment comment) {
        if (!isActive())
            return;

        if (loadTask != null)
            loadTask.cancel(true);
        // A null comment gives a null parent id; the only caller, onSubmit, passes the comment
        // being answered.
        loadTask = new AnswerTask(Answer, comment != null ? comment.getId() : null, item);
        loadTask.execute();
    }

    private class AnswerTask extends ResultTask<Object, Void, SonSuccess> {

        String text;
        Long parentId;
        SonItem item;

        public AnswerTask(String text, Long parentId, SonItem item) {
            this.text = text;
            this.parentId = parentId;
            this.item = item;
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            // Sends the answer text for the item's uuid, with the fixed value "0" and the parent
            // comment id, using the host's ticket.
            return JHubServiceClient.parsePublicKey().updateStatus(item.getUuid(), getToken(),
                    text, "0", parentId);
        }

        /**
         * Warnings are ignored here; the user gets feedback only from onSuccess and onFailure.
         */
        @Override
        protected void showWarnings(List<String> msgs) {
        }

        @Override
        protected void onSuccess(SonSuccess res) {
            if (!isActive())
                return;

            DialogHelper.dismissProgress();
            // On success the toast shows the text of the response's getErrorDetail field.
            Toaster.makeText(getActivity(), res.getErrorDetail(), 0).show();
        }

        @Override
        protected void onFailure(SonSuccess res) {
            if (!isActive())
                return;

            DialogHelper.dismissProgress();
            Toaster.makeText(getActivity(), ViewUtils.getErrorMessage(getActivity(), res), 0).show();
        }

        @Override
        protected void onPreExecute() {
            if (!isActive())
                return;

            // Opens a non-cancelable progress dialog; each result callback dismisses it when the
            // fragment is still active.
            DialogHelper.startProgress(getActivity(), getString(R.string.register),
                    getString(R.string.adding_answer), false, false, null);
        }
    }

    private class ComplaintTask extends ResultTask<Object, Void, SonSuccess> {

        private String reason;
        private String token;
        private SonComment comment;

        public ComplaintTask(String reason, SonComment comment, String token) {
            this.reason = reason;
            this.comment = comment;
            this.token = token;
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            // Sends the token only while an account exists; without an account the report goes out
            // with a null token.
            return JHubServiceClient.parsePublicKey()
                    .cancelOrder(AccountUtil.getAccount() == null ? null : token, comment.getId(), reason);
        }

        @Override
        protected void showWarnings(List<String> msgs) {
        }

        @Override
        protected void onSuccess(SonSuccess res) {
            if (!isActive())
                return;

            setProgressVisible(false);
            Toaster.makeText(getActivity(), R.string.report_registered, 0).show();
        }

        @Override
        protected void onFailure(SonSuccess res) {
            if (!isActive())
                return;

            setProgressVisible(false);
            Toaster.makeText(getActivity(), R.string.failed_complaint_register, 0).show();
        }

        @Override
        protected void onPreExecute() {
            if (!isActive())
                return;

            // Uses the progressOnscreen view in the layout, shown and hidden through
            // setProgressVisible, instead of a dialog.
            setProgressVisible(true);
        }
    }

    public static Fragment newInstance(int num) {
        Fragment fragment = new CommentsFragment2();

        // Supply num input as an argument.
        Bundle args = BaseFragment.createPositionArgs(num);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_comments_by_you);
    }

    @Override
    public void fetchPage() {

        if (!isActive())
            return;

        showRetry(false, null);
        if (loadTask2 != null)
            loadTask2.cancel(true);
        loadTask2 = new ReviewsTask();
        loadTask2.execute();
    }

    protected String getToken() {
        if (!isActive())
            return null;

        // Requires the host to be ProfileSlidingTabsActivity, as in BoughtFragment2.
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();

    }

    /**
     * Returns true when an account exists. Otherwise it opens SignInUpActivity with request code
     * 9800 and returns false, so the calling action stops.
     */
    protected boolean ensureSignedIn() {

        if (AccountUtil.getAccount() != null)
            return true;

        startActivityForResult(new Intent(getActivity(), SignInUpActivity.class),
                9800);
        return false;
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.my_comments_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AutofitGridRecyclerView rv = getRecyclerView();

        rv.setHasFixedSize(true);

        // Starts empty; rows arrive through showItems when ReviewsTask succeeds.
        CommentsAdapter rva = new CommentsAdapter(new ArrayList<SonSuccess>());

        rv.setAdapter(rva);

        rv.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            reload();

    }

    @Override
    public void onReport(final SonComment comment) {

        if (!ensureSignedIn())
            return;

        // The two lists are parallel: the dialog shows reportTexts, and the entry at the same
        // index in reportItems is the code used as value. Choosing the third text, for example,
        // reports "VIOLENCE".
        List<String> reportTexts = new ArrayList<String>();
        List<String> reportItems = new ArrayList<String>();

        reportTexts.add(getString(R.string.complain_content_insult));
        reportTexts.add(getString(R.string.complain_comment_porn));
        reportTexts.add(getString(R.string.complain_comment_violence));
        reportTexts.add(getString(R.string.complain_comment_theft));
        reportItems.add("INSULT");
        reportItems.add("PORN");
        reportItems.add("VIOLENCE");
        reportItems.add("SECURITY");

        new OptionsDialog(getActivity(),
                getString(R.string.register_report), reportTexts, reportItems,
                new OptionsDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position, String value) {
                        reportComment(value, comment);
                    }
                }).show();

    }

    private class VoteTask  extends ResultTask<String, Void, SonSuccess> {

        private SonComment comment;
        private int vote;
        private int position;

        public VoteTask(SonComment comment, int vote, int position) {
            this.comment = comment;
            this.vote = vote;
            this.position = position;
        }

        @Override
        protected SonSuccess doInBackground(String... ids) {
            return JHubServiceClient.parsePublicKey().postRecord(comment.getId(), getToken(), vote);
        }

        @Override
        protected void showWarnings(List<String> msgs) {
        }

        @Override
        protected void onSuccess(SonSuccess res) {
            if (!isActive())
                return;

            // Any vote other than 1 counts as a down vote. The count changes locally rather than
            // being fetched again.
            if (vote == 1) {
                comment.setUps(comment.getUps() + 1);
            } else
                comment.setDowns(comment.getDowns() + 1);

            // Redraws only the voted row, at the position captured when the vote was made.
            getRecyclerView().getAdapter().notifyItemChanged(position);
        }

        @Override
        protected void onFailure(SonSuccess res) {
            if (!isActive())
                return;


        }
    }

    @Override
    public void onVote(SonComment comment, final int vote, final int position) {

        if (!ensureSignedIn())
            return;

        if (AccountUtil.getAccount() == null)
            return;

        new VoteTask(comment, vote, position).execute();
    }

    @Override
    public void onAnswer(SonComment comment, int adapterPosition, EditText answer) {

        if (!ensureSignedIn())
            return;

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened for the answer field before the row is redrawn.
        imm.hideSoftInputFromWindow(answer.getWindowToken(), 0);

        RecyclerView recyclerView = getRecyclerView();

        // Keeps at most one answer box open: a different comment selected earlier is closed, and
        // its row is redrawn at the stored position before that position is replaced.
        if (selectedComment != null && !selectedComment.equals(comment)) {

            selectedComment.setAnswerAble(false);
            recyclerView.getAdapter().notifyItemChanged(position);

        }

        selectedComment = comment;
        position = adapterPosition;
        //noinspection ConstantConditions
        comment.setAnswerAble(comment.getAnswerAble() != null ? !comment.getAnswerAble() : Boolean.valueOf(true));

        recyclerView.getAdapter().notifyItemChanged(adapterPosition);
        // Scrolls so that the toggled row is visible.
        recyclerView.scrollToPosition(adapterPosition);
    }

    @Override
    public void onSubmit(SonComment comment, int adapterPosition, EditText answer) {

        // Rejects blank or whitespace-only answers with a toast, and nothing is sent.
        if (answer.getText() == null || answer.getText().toString().trim().length() == 0) {
            Toaster.makeText(getActivity(), getString(R.string.answer_is_mandaory), 0).show();
            return;
        }

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(answer.getWindowToken(), 0);

        RecyclerView recyclerView = getRecyclerView();

        // Closes the answer box before posting, so the row is redrawn without the input.
        comment.setAnswerAble(false);
        recyclerView.getAdapter().notifyItemChanged(adapterPosition);

        postAnswer(comment.getItem(), answer.getText().toString(), comment);

    }

    public void setProgressVisible(boolean visible) {
        // Needs an existing view; the task callbacks check isActive before they call this.
        getView().findViewById(R.id.progressOnscreen)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected class ReviewsTask extends LoadTask<Void, Void, SonReviewList> {

        @Override
        protected SonReviewList doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().listReviewsPaged(getToken(), getPagedAdapter().getPageSize(), getPagedAdapter().getPage());
        }

        @Override
        protected void onSuccess(SonReviewList result) {

            // Counts reviews before they are expanded into rows, so the number of rows shown does
            // not affect exhaustion.
            if (result.getComments().size() < getPagedAdapter().getPageSize())
                exhausted = true;

            List<SonSuccess> list = new ArrayList<SonSuccess>();
            for (SonReview sonReview : result.getComments()) {
                ArrayList<SonSuccess> objs = new ArrayList<SonSuccess>();
                // Expands each review into rows with its item, and appends the rows in review
                // order, so each review's rows stay together.
                ViewUtils.addCommentRows(objs, sonReview, sonReview.getItem(), 0);
                list.addAll(objs);
            }

            showItems(list, null);
        }
    }

    protected class CommentsAdapter extends PagedAdapter<BaseViewHolder, SonSuccess> {

        public CommentsAdapter(ArrayList<SonSuccess> objects) {
            super(objects);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            // Uses the same trigger as BoughtFragment2.onIndex: with 30 rows, a page size of 10
            // and a threshold of 2, binding row 25 calls loadMore.
            if (position == (getItemCount() - getPageSize() / getLoadThreshold())) {
                loadMore();
            }

            @SuppressWarnings("unchecked")
            ApiResponse<SonSuccess> apiResponse = new ApiResponse();
            apiResponse.setStatus(position);
            RowFactory.bindViewHolder(holder, items.get(position), apiResponse);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Passes the fragment as the first argument; viewType is the value returned by
            // getItemViewType.
            return RowFactory.createViewHolder(CommentsFragment2.this, getContext(), viewGroup,
                    viewType, null);
        }

        @Override
        public int getItemViewType(int position) {
            SonSuccess item = items.get(position);
            // Items of type 20, and any item that is not a SonComment, map to 20 (the NULL row).
            // Level-0 comments map to 803, and comments at any other level map to 800.
            if (item.getItemType() == 20)
                return 20;

            if (item instanceof SonComment) {
                SonComment comment = (SonComment) item;

                if (comment.getLevel() == 0)
                    return 803;

                return 800;
            }

            return 20; // make NULL row
        }

        @Override
        public Integer getPageSize() {
            // Takes the page size from the comment_page_size integer resource instead of the
            // adapter's own value.
            return getResources().getInteger(R.integer.comment_page_size);
        }
    }
}
