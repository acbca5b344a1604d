/*
 * Shows a paged list of comments and reviews for one item, identified by the PARAM_UUID extra, and
 * lets a signed-in user add a comment, answer one, vote on one or report one. On resume, a
 * signed-in user's token fetch is started, while a signed-out user gets reloadData at once;
 * onTextReceived also leads to reloadData, which seeds summary rows and calls loadMoreIfNeeded.
 * From there loadComments runs LoadCommentsTask, whose onSuccess builds rows and hands them to
 * onItemsLoaded and CommentsAdapter.appendItems. Binding a row near the end of the list asks for
 * the next page. The loadingMore and endReached flags gate every page request, and currentTask is
 * shared by page loads and reports, so starting either cancels the other.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import common.util.date.DateFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.CommentAdapter;
import net.melsafen.jhub.viewholder.OrderButtonViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.RowBindingContext;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.Toaster;

public class CommentsActivity extends TaskRootActivity implements TextCallback, View.OnClickListener, ReconnectListener,
        CommentAdapter.CommentActionListener, OrderButtonViewHolder.OrderChangeListener {
    /**
     * Supplies the theme that onBindViewHolder passes to each row and that onClick uses to look up
     * installed content.
     */
    protected ActivityThemeHelper themeHelper;
    /**
     * Source of the auth token that each server task reads in doInBackground.
     */
    protected AuthTokenFetcher authTokenFetcher;
    /**
     * Registered in reloadData and unregistered in onPause.
     */
    private ConnectivityWatcher connectivityWatcher;
    protected PlayerDecorator playerDecorator;
    protected SVFloatingActionButton commentButton;
    /**
     * Read from PARAM_UUID with a default of 0 when the extra is missing, and sent with every list
     * and add-comment request.
     */
    protected Long uuid;
    private String title;
    /**
     * Starts false in onCreate and is overwritten by the server's commentable flag on each
     * successful page load. It decides whether the comment form may open and which empty-list text
     * is shown.
     */
    protected boolean commentable;
    protected String packageName;
    private EditText commentEdit;
    private RatingBar ratingBar;
    /**
     * Adapter position of selectedComment, kept so its row can be redrawn when another comment's
     * answer box is opened.
     */
    private int selectedPosition;
    /**
     * The comment whose answer box was last toggled by onAnswer, or null before any answer tap.
     */
    private SonComment selectedComment;
    /**
     * Summary passed in through the PARAM_SUMMARY extra; reloadData shows it as the first row when
     * it has at least one rating.
     */
    private SonCommentSummary commentSummary;
    protected SonReviewSummary reviewSummary;
    /**
     * Holds the last page load or report task. Both loadComments and reportComment cancel the
     * previous one before replacing it, and onBackPressed cancels it on exit.
     */
    protected ResultTask<Void, Void, ? extends SonSuccess> currentTask;
    /**
     * Sort key sent with each page request and handed to new view holders; onCreate defaults it to
     * "date".
     */
    protected String sortOrder;
    /**
     * True from the moment a page request starts until onItemsLoaded or a failed load clears it,
     * so only one page request runs at a time.
     */
    private boolean loadingMore = false;
    /**
     * Set once a page comes back shorter than the page size; refreshList clears it when the list
     * is rebuilt.
     */
    private boolean endReached = false;

    public CommentsActivity() {
        LoggerFactory.getInstance().getLogger("CommentsActivity");
        new DateFormatter("yyyy/MM/dd");
    }

    /**
     * Hiding leaves the typed text in place, but showing always clears the comment text and
     * rating, so the form opens empty each time.
     */
    private void setFormVisibility(int visibility) {
        if (visibility == View.GONE) {
            ViewUtils.hide(findViewById(R.id.first_section));
        } else {
            commentEdit.setText("");
            ratingBar.setRating(0);
            ViewUtils.show(findViewById(R.id.first_section));
        }
    }


    // Re-posts itself until the RecyclerView is ready to accept the adapter notification.
    private void scrollWhenReady(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        // There is no retry limit; it keeps re-posting for as long as isComputingLayout() returns true.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyItemInserted(adapter.getItemCount());
                } else {
                    scrollWhenReady(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Either choice closes the dialog, and the dismiss listener starts a token fetch.
     */
    private void showSignInPrompt(String title, String message) {
        DialogHelper.showMessageWithTexts(CommentsActivity.this, title,
                message, CommentsActivity.this.getString(R.string.sign_in),
                getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startAuthTokenFetch();
                    }
                }, null);
    }

    /**
     * A null parent posts a top-level comment; a parent's id turns the text into an answer to that
     * comment. Without an account, a sign-in prompt is shown and nothing is sent.
     */
    private void submitComment(String comment, String rating, SonComment parent) {
        if (AccountUtil.getAccount() == null) {
            showSignInPrompt(getString(R.string.add_comment), getString(R.string.sign_in_to_add_comment));
            return;
        }
        new AddCommentTask(comment, rating, (parent != null ? parent.getId() : null)).execute();
    }

    /**
     * Shares currentTask with loadComments, so a report started while a page is loading cancels
     * that load.
     */
    private void reportComment(String reason, SonComment comment) {
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new ReportCommentTask(reason, comment, authTokenFetcher.getAuthToken());
        currentTask.execute();
    }

    private void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void toggleFormVisibility() {
        setFormVisibility(findViewById(R.id.first_section).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void loadMoreIfNeeded() {
        if (!loadingMore && !endReached) {
                loadingMore = true;
                loadComments();
        }
    }


    /**
     * Sends a complaint for one comment with the reason code chosen in onReport, and shows the
     * on-screen progress while the request runs.
     */
    public class ReportCommentTask extends ResultTask<Void, Void, SonSuccess> {

        private String reason;
        private SonComment comment;
        private String token;

        public ReportCommentTask(String reason, SonComment comment, String token) {
            this.reason = reason;
            this.comment = comment;
            this.token = token;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
            // The token is sent only while an account exists when the request runs; otherwise null
            // is passed.
            return jHubApi.cancelOrder(AccountUtil.getAccount() != null ? token : null, comment.getId(), reason);
        }

        @Override
        protected void showWarnings(List<String> warns) {

        }

        @Override
        protected void onFailure(SonSuccess response) {
            // Callbacks that arrive after the activity has begun to finish must not touch its
            // views.
            if (isFinishing())
                return;
            setProgressVisible(false);
            Toaster.makeText(getBaseContext(), R.string.failed_complaint_register,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess response) {
            if (isFinishing())
                return;
            setProgressVisible(false);

            Toaster.makeText(getBaseContext(), R.string.report_registered,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }


    /**
     * Sends one vote for a comment and, on success, updates the vote counts shown on that row
     * without reloading the list.
     */
    private class VoteCommentTask extends ResultTask<String, Void, SonSuccess> {
        private SonComment comment;
        private int vote;
        private int position;

        public VoteCommentTask(SonComment comment, int vote, int position) {
            this.comment = comment;
            this.vote = vote;
            this.position = position;
        }

        @Override
        protected SonSuccess doInBackground(String... params) {
            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
            return jHubApi.postRecord(comment.getId(), authTokenFetcher.getAuthToken(), vote);
        }

        @Override
        protected void showWarnings(List<String> warns) {
        }

        @Override
        protected void onFailure(SonSuccess response) {
        }

        @Override
        protected void onSuccess(SonSuccess response) {
            if (isFinishing())
                return;

            // Any vote other than 1 counts as a down vote; for example, a vote of -1 raises downs
            // by one.
            if (vote == 1)
                comment.setUps(comment.getUps() + 1);
            else
                comment.setDowns(comment.getDowns() + 1);
            getRecyclerView().getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public void onOrderSelected(String sortOrder) {
        this.sortOrder = sortOrder;
        getCommentsAdapter().refreshList();
    }

    @Override
    public void onReport(final SonComment comment) {
        if (!requireSignIn())
            return;
        List<String> captions = new ArrayList<>();
        List<String> values = new ArrayList<>();
        captions.add(getString(R.string.complain_content_insult));
        captions.add(getString(R.string.complain_comment_porn));
        captions.add(getString(R.string.complain_comment_violence));
        captions.add(getString(R.string.complain_comment_theft));
        values.add("INSULT");
        values.add("PORN");
        values.add("VIOLENCE");
        values.add("SECURITY");

        OptionsDialog optionsDialog = new OptionsDialog(this, getString
                (R.string.register_report), captions, values,
                new OptionsDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String value) {
                        reportComment(value, comment);
                    }
                });
        optionsDialog.show();
    }

    @Override
    public void onVote(SonComment comment, int vote, int position) {
        if (!requireSignIn())
            return;
        new VoteCommentTask(comment, vote, position).execute();
    }

    @Override
    public void onAnswer(SonComment comment, int position, EditText editAnswer) {
        if (!requireSignIn())
            return;
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editAnswer.getWindowToken(), 0);
        if (selectedComment != null) {
            if (!selectedComment.equals(comment)) {
                selectedComment.setAnswerAble(false);
                getRecyclerView().getAdapter().notifyItemChanged(selectedPosition);
            }
        }
        selectedComment = comment;
        selectedPosition = position;
        // A null flag counts as closed, so the first tap opens the box.
        comment.setAnswerAble(comment.getAnswerAble() != null ? !comment.getAnswerAble() : true);
        // The main comment form is hidden so it is not open at the same time as an answer box.
        setFormVisibility(View.GONE);
        getRecyclerView().getAdapter().notifyItemChanged(position);
        getRecyclerView().smoothScrollToPosition(position);
    }

    /**
     * A tap on the retry strip hides it and asks for the same page again. This works because a
     * failed load clears loadingMore and leaves the page number unchanged.
     */
    public void showError(SonSuccess response) {
        setRetryStrip(true, response);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadMoreIfNeeded();
            }
        });

    }

    protected void setRetryStrip(boolean retry, SonSuccess response) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), retry, response);
    }

    @Override
    public void onSubmit(SonComment comment, int position, EditText editAnswer) {
        if (editAnswer.getText() == null || editAnswer.getText().toString().trim().length() == 0) {
            Toaster.makeText(this, getString(R.string.answer_is_mandaory), Toast.LENGTH_SHORT).show();
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editAnswer.getWindowToken(), 0);
        comment.setAnswerAble(false);
        getRecyclerView().getAdapter().notifyItemChanged(position);
        submitComment(editAnswer.getText().toString(), "0", comment);
    }

    /**
     * If rows are already shown, a placeholder row is added at the end; on an empty list the
     * full-screen progress is used instead. Turning loading off removes the placeholder only if it
     * is still the last row.
     */
    public void setLoadingRow(boolean isLoading) {
        if (isLoading) {
            if (getCommentsAdapter().getItemCount() > 0) {
                // Placeholder row (item type 20) shown at the end of the list while loading
                SonComment loadingRowPlaceHolder = new SonComment();
                loadingRowPlaceHolder.setItemType(20);
                getCommentsAdapter().getItems().add(loadingRowPlaceHolder);
                scrollWhenReady(new Handler(), getRecyclerView(), getCommentsAdapter());
            } else
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        } else {
            if (getCommentsAdapter().getItemCount() > 0)
                if (getCommentsAdapter().getItems().get(getCommentsAdapter().getItemCount() - 1)
                        instanceof SonComment && ((SonComment) getCommentsAdapter().getItems()
                        .get(getCommentsAdapter().getItemCount() - 1)).getItemType() == 20) {
                    getCommentsAdapter().getItems().remove(getCommentsAdapter().getItemCount() - 1);
                    // After the removal, getItemCount() equals the index the placeholder had. For
                    // example, removing it from 11 rows notifies position 10.
                    getCommentsAdapter().notifyItemRemoved(getCommentsAdapter().getItemCount());
                }
            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextReceived(String text) {
        reloadData();
    }

    @Override
    public void refresh() {
        setRetryStrip(false, null);
        if (getCommentsAdapter() == null || getCommentsAdapter().getItemCount() == 0) {
            loadMoreIfNeeded();
        }
    }

    public void startAuthTokenFetch() {
        authTokenFetcher.fetchToken();
    }

    /**
     * Posts a new comment or an answer and shows a blocking progress dialog while the request
     * runs.
     */
    private class AddCommentTask extends ResultTask<Void, Void, SonSuccess> {

        String text;
        String rating;
        Long parentId;

        public AddCommentTask(String text, String rating, Long parentId) {
            this.text = text;
            this.rating = rating;
            this.parentId = parentId;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
            // The rating is sent as a string: "0" for answers, or the converted rating bar value
            // for comments.
            return jHubApi.updateStatus(uuid, authTokenFetcher.getAuthToken(), text, rating, parentId);
        }

        @Override
        protected void showWarnings(List<String> warns) {

        }

        @Override
        protected void onFailure(SonSuccess response) {
            if (isFinishing())
                return;
            DialogHelper.dismissProgress();
            Toaster.makeText(CommentsActivity.this, ViewUtils.getErrorMessage(CommentsActivity.this, response), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onSuccess(SonSuccess response) {
            if (isFinishing())
                return;
            DialogHelper.dismissProgress();
            // The message shown on success is the server's error-detail text.
            Toaster.makeText(CommentsActivity.this,
                    response.getErrorDetail(), Toast.LENGTH_SHORT).show();
            // Only top-level comments send the "comment" tracking event; answers do not.
            if (parentId == null)
                EventTracker.trackEvent(CommentsActivity.this, "comment");
        }

        @Override
        protected void onPreExecute() {
            setFormVisibility(View.GONE);
            DialogHelper
                    .startProgress(
                            CommentsActivity.this,
                            getString(R.string.register),
                            parentId == null ? getString(R.string.adding_comment) : getString(R.string.adding_answer),
                            false, false, null);
        }
    }

    /**
     * Holds summary, header, placeholder and comment rows in one list of SonSuccess items, and
     * uses the paging state from PagedAdapter to ask for more data.
     */
    protected class CommentsAdapter extends PagedAdapter<BaseViewHolder, SonSuccess> {
        public CommentsAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        /**
         * Keeps a leading SonCommentSummary row, clears everything else, then resets paging and
         * endReached before loading page one again. Re-adding the summary through onItemsLoaded
         * also clears loadingMore, so the new load is not blocked.
         */
        private void refreshList() {
            List<SonSuccess> firstItems = new ArrayList<>();
            if (getItemCount() > 0)
                if (items.get(0) instanceof SonCommentSummary)
                    firstItems.addAll(items.subList(0, 1));
            items.clear();
            if (firstItems.size() > 0)
                onItemsLoaded(firstItems);
            notifyDataSetChanged();
            endReached = false;
            resetPage();
            loadMoreIfNeeded();
        }

        @Override
        public void appendItems(List<SonSuccess> comments) {
            if (items.size() > 0)
                if (items.get(items.size() - 1) instanceof SonComment)
                    if (((SonComment) items.get(items.size() - 1)).getItemType() == 20) {
                        items.remove(items.size() - 1);
                        notifyItemRemoved(items.size());
                    }
            int size = items.size();
            items.addAll(comments);
            if (size == 0)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(size, comments.size());
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Asks for the next page when a row a fixed distance before the end is bound. The
            // distance is page size divided by load threshold, using integer division; with a page
            // size of 20 and a threshold of 4, binding position 35 of 40 rows triggers it.
            // loadMoreIfNeeded guards against repeated requests.
            if (position == (getItemCount() - getPageSize() / getLoadThreshold())) {
                loadMoreIfNeeded();
            }
            // The ApiResponse only carries the theme and the row position to RowFactory; it is not
            // a server response.
            ApiResponse response = new ApiResponse<>();
            response.setMessage(themeHelper.getTheme());
            response.setStatus(position);
            RowFactory.bindViewHolder(holder, (Object) items.get(position), response);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RowBindingContext ctx = new RowBindingContext<>();
            ctx.setInflater(getLayoutInflater());
            // The current sort key goes with each new holder, so holders created after a sort
            // change receive the new value.
            ctx.setSortOrder(sortOrder);
            return RowFactory.createViewHolder(CommentsActivity.this, CommentsActivity.this, parent, viewType, ctx);
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof SonComment) {
                SonComment item = (SonComment) items.get(position);
                if (item.getItemType() == 20) {
                    return 20;
                }
                if (item.getItemType() == 30) {
                    return 30;
                }
                if (item.getItemType() == 31) {
                    return 31;
                }
                if (item.getLevel() == 0)
                    return getTopLevelItemType();
                return 70;
            }
            return getDefaultItemType();
        }

        @Override
        public Integer getPageSize() {
            // Read from the comment_page_size resource, and used both as the request size and to
            // detect the last page.
            return JHubApp.me.getResources().getInteger(R.integer.comment_page_size);
        }
    }

    /**
     * Works only after onCreate has installed a CommentsAdapter on the recycler view.
     */
    protected CommentsAdapter getCommentsAdapter() {
        return (CommentsAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Protected so subclasses can change the view type of top-level comments; getItemViewType
     * calls it for every level-0 comment.
     */
    protected int getTopLevelItemType() {
        return 801;
    }

    protected int getReviewItemType() {
        return 30;
    }

    public AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    protected int getDefaultItemType() {
        return 17;
    }




    /**
     * Needs the comments_activity layout in place. It wires the header buttons, the propose button
     * and the comment form.
     */
    public void setupViews() {

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        themeHelper.bindHeaderButtons();
        // The propose button is shown only when uuid equals Constants.TWO.
        findViewById(R.id.btnPropose).setVisibility(
                Constants.TWO.equals(uuid) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a fixed content description, with uuid, version code and app-name title,
                // for ShareContentActivity.
                SonContent content = new SonContent();
                content.setUuid(Constants.TWO);
                content.setVersionCode(43401L);
                content.setTitle(getString(R.string.app_name));

                Intent shareContentIntent = new Intent(CommentsActivity.this, ShareContentActivity.class);
                shareContentIntent.putExtra("PARAM_CONTENT", content);
                shareContentIntent.putExtra("PARAM_CONTENT_TYPE", "APP");
                startActivity(shareContentIntent);
            }
        });
        commentEdit = (EditText) findViewById(R.id.editCommentContent);
        ratingBar = (RatingBar) findViewById(R.id.rate);
        commentEdit.setText("");
        ratingBar.setRating(0);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setFormVisibility(View.GONE);
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only comments are rejected before anything is sent.
                if (commentEdit.getText() == null || commentEdit.getText().toString().trim().length() == 0) {
                    Toaster.makeText(CommentsActivity.this, getString(R.string.comment_is_mandatory), Toast.LENGTH_SHORT).show();
                    return;
                }
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                // The rating bar's value is sent doubled
                submitComment(commentEdit.getText().toString(), String.valueOf((int) (ratingBar.getRating() * 2)), null);
            }
        });
    }

    /**
     * Returns false and opens SignInUpActivity, with request code 9800, when no account exists.
     * Callers stop their action in that case.
     */
    protected boolean requireSignIn() {
        if (AccountUtil.getAccount() == null) {
            startActivityForResult(new Intent(this, SignInUpActivity.class), 9800);
            return false;
        }
        return true;
    }

    /**
     * Fetches one page of reviews under the current sort key and turns it into adapter rows.
     * onPreExecute adds the loading indicator first, and both result paths remove it again.
     */
    protected class LoadCommentsTask extends ResultTask<Void, Void, SonReviewList> {

        @Override
        protected SonReviewList doInBackground(Void... params) {
            JHubApi jHubApi = JHubServiceClient.parsePublicKey();
            // The page number comes from the adapter and only moves forward after a successful
            // load.
            return jHubApi.listReviewsByUser(uuid, sortOrder, getCommentsAdapter().getPageSize(),
                    getCommentsAdapter().getPage(), authTokenFetcher.getAuthToken());
        }

        @Override
        protected void showWarnings(List<String> warns) {

        }

        @Override
        protected void onFailure(SonReviewList response) {
            if (isFinishing())
                return;
            // Clears loadingMore so the retry strip or a later bind can ask for the same page
            // again.
            loadingMore = false;
            setLoadingRow(false);
            showError(response);
        }

        /**
         * The placeholder row is removed before anything else, so the getItemCount() checks below see only
         * real rows. nextPage() runs only on success, so a failed load retries the same page.
         */
        @Override
        protected void onSuccess(SonReviewList response) {
            if (isFinishing())
                return;
            setLoadingRow(false);
            getCommentsAdapter().nextPage();
            // For example, with a page size of 20, a page of 13 comments marks the end, so no
            // further request is made.
            if (response.getComments().size() < getCommentsAdapter().getPageSize()) {
                endReached = true;
            }
            if (response.getSummary() != null)
                getIntent().putExtra("PARAM_SUMMARY", response.getSummary());
            if (response.getCommentable() != null)
                commentable = response.getCommentable();
            List<SonSuccess> newItems = new ArrayList<>();
            // The summary row is queued only on a first load, and only when it has at least one
            // rating and the page has comments.
            if (getCommentsAdapter().getItemCount() == 0 && response.getSummary() != null
                    && response.getSummary().getRateCount() != null
                    && response.getSummary().getRateCount() > 0
                    && response.getComments() != null
                    && response.getComments().size() > 0)
                newItems.add(response.getSummary());
            // The reviews row is added only while the list is empty or holds just the summary. The
            // summary queued above is not yet in the adapter, so getItemCount() is still zero here on a first
            // load.
            if (getCommentsAdapter().getItemCount() == 0 ||
                    (getCommentsAdapter().getItemCount() == 1 && getCommentsAdapter().getItems().get(0) instanceof SonCommentSummary)) {
                if (response.getComments() != null
                        && response.getComments().size() > 0) {
                    SonComment reviewsComment = new SonComment();
                    reviewsComment.setItemType(getReviewItemType());
                    newItems.add(reviewsComment);
                }
            }
            // Each review is flattened into rows starting at level 0, the level getItemViewType
            // uses to pick the top-level type.
            for (SonReview review : response.getComments()) {
                ArrayList<SonSuccess> commentTrees = new ArrayList<>();
                ViewUtils.addCommentRows(commentTrees, review, review.getItem(), 0);
                newItems.addAll(commentTrees);
            }
            // Appends the rows, clears loadingMore and shows the empty notice when nothing is in
            // the list.
            onItemsLoaded(newItems);
        }

        @Override
        protected void onPreExecute() {
            setLoadingRow(true);
        }
    }

    /**
     * Hides the retry strip and replaces any running task in currentTask with a fresh page load.
     */
    protected void loadComments() {
        setRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new LoadCommentsTask();
        currentTask.execute();
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.first_section).getVisibility() == View.VISIBLE) {
            setFormVisibility(View.GONE);
        } else {
            super.onBackPressed();
            if (currentTask != null) {
                currentTask.cancel(true);
            }
        }
    }

    @Override
    public void onClick(View arg0) {
        // Requires an account. The form opens if the server allows comments, if the content is
        // found through AppService, or if the package is installed on the device; otherwise a
        // message explains the limit.
        if (arg0.equals(commentButton)) {
            if (!requireSignIn())
                return;
            boolean isInstalled = AppService.getInstance().hasContent(uuid, themeHelper.getTheme());
            PackageInfo packageInfo = null;
            try {
                // A missing or null package name throws here; the exception is caught and leaves
                // packageInfo null, which counts as not installed.
                packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (Exception e) {
            }
            if (!commentable && !isInstalled && packageInfo == null)
                DialogHelper.showMessage(CommentsActivity.this, getString(R.string.register_comment), getString(R.string.error_limited_add_comment));
            else
                toggleFormVisibility();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeHelper = new ActivityThemeHelper(this);
        authTokenFetcher = new AuthTokenFetcher(this);
        applyTheme();
        uuid = getIntent().getLongExtra("PARAM_UUID", 0);
        title = getIntent().getStringExtra("PARAM_TITLE");
        packageName = getIntent().getStringExtra("PARAM_PACKAGE_NAME");
        commentable = false;
        // Only the summary from the intent is read here; it is shown later by reloadData.
        loadSummary();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments_activity);
        connectivityWatcher = new ConnectivityWatcher(this);
        playerDecorator = new PlayerDecorator(this);
        getRecyclerView().setAdapter(new CommentsAdapter(new ArrayList<SonSuccess>()));
        commentButton = (SVFloatingActionButton) findViewById(R.id.btnComment);
        commentButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.textTitle)).setText(title);
        setupViews();
        sortOrder = getIntent().getStringExtra("PARAM_SORT");
        if (sortOrder == null)
            sortOrder = "date";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerDecorator = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registrations that reloadData makes.
        connectivityWatcher.unregister(this);
        playerDecorator.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AccountUtil.getAccount() != null)
            startAuthTokenFetch();
        else
            reloadData();
    }

    /**
     * Registers the connectivity and player receivers each time it runs. On an empty list, it
     * seeds the summary rows that have at least one rating, then asks for the first page.
     */
    private void reloadData() {
        connectivityWatcher.register(this);
        playerDecorator.registerReceivers();
        if (getCommentsAdapter() == null || getCommentsAdapter().getItemCount() == 0) {
            if (commentSummary != null && commentSummary.getRateCount() > 0) {
                List<SonSuccess> commentSummaryList = new ArrayList<>();
                commentSummaryList.add(commentSummary);
                onItemsLoaded(commentSummaryList);
            }
            if (reviewSummary != null && reviewSummary.getRateCount() > 0) {
                List<SonSuccess> commentSummaryList = new ArrayList<>();
                commentSummaryList.add(reviewSummary);
                onItemsLoaded(commentSummaryList);
            }

            loadMoreIfNeeded();
        }
    }

    /**
     * Empty or null lists add nothing but still clear loadingMore. The empty notice appears only
     * when the adapter ends up with no rows.
     */
    public void onItemsLoaded(List<SonSuccess> comments) {
        CommentsAdapter adapter = getCommentsAdapter();
        if (comments != null && comments.size() > 0)
            adapter.appendItems(comments);
        loadingMore = false;
        if (adapter.getItemCount() == 0) {
            showNoComments();
        }
    }

    protected void showNoComments() {
        // The notice invites the user to add a comment only when commenting is allowed.
        findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.notification)).setText(getString(commentable ? R.string.no_comments_do_add_here : R.string.no_comments));
    }

    protected void loadSummary() {
        // Null when the intent has no PARAM_SUMMARY extra, and reloadData then shows no summary
        // row.
        commentSummary = (SonCommentSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");
    }

    public void applyTheme() {
        themeHelper.applyTheme();
    }
}
