/*
 * Shows a paged list of reviews for the item whose id arrives in the PARAM_UUID extra, and lets
 * the user post a message to it. Each resume asks the session helper for a token. onTextReceived
 * then loads the first page, but only while the list is empty, and binding a row near the end
 * pulls the next page. Loads and posts share the single loadTask slot, so starting either one
 * cancels whichever is still held there. The loading and allLoaded flags gate loadMoreIfNeeded.
 * Progress appears as a full-screen view on an empty list, or as a type-20 footer row otherwise.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.Toaster;
import app.download.logging.LoggerFactory;

public class ContactPublisherActivity extends TaskRootActivity implements TextCallback, View.OnClickListener, ReconnectListener {

    private SVFloatingActionButton commentFab;
    /**
     * Item id sent to both the page query and the post call; it stays 0 when the intent has no
     * PARAM_UUID extra.
     */
    private long targetId;
    private String title;
    private AuthTokenFetcher sessionHelper;
    ConnectivityWatcher pushRegistrar;
    /**
     * Set by loadMoreIfNeeded and cleared only by showComments or a failed load, so while it is
     * true no further page request starts from binding rows.
     */
    private boolean loading = false;
    /**
     * This class only ever sets it to true, after a page comes back shorter than the page size, so
     * from then on binding rows asks for no more pages.
     */
    boolean allLoaded = false;
    private EditText commentInput;
    private View firstSection;
    private ActivityThemeHelper layoutHelper;
    protected PlayerDecorator lifecycleHelper;
    /**
     * Single slot for both AddCommentTask and LoadCommentsTask; starting either cancels whatever
     * task is held here first.
     */
    private ResultTask<String, Void, ? extends SonSuccess> loadTask;

    public ContactPublisherActivity() {
        LoggerFactory.getInstance().getLogger("CommentsActivity");
    }

    /**
     * Any value other than GONE clears the text before showing the section. A draft hidden by
     * Cancel, Back or a post, whether it succeeded or failed, is therefore lost when the section
     * is reopened.
     */
    private void setInputVisibility(int visibility) {
        if (visibility == View.GONE) {
            ViewUtils.hide(firstSection);
        } else {
            commentInput.setText("");
            ViewUtils.show(firstSection);
        }
    }

    /**
     * Queues the insertion notice for the footer row on the handler instead of firing it directly,
     * and re-posts itself while the RecyclerView is computing layout, because RecyclerView rejects
     * adapter changes during a layout pass.
     */
    private void scrollWhenIdle(final Handler h, final RecyclerView recyclerView, final RecyclerView.Adapter scrollAdapter) {
        h.post(new Runnable() {
            @Override
            public void run() {
                // retry on the next loop while the list is still busy
                if (!recyclerView.isComputingLayout()) {
                    scrollAdapter.notifyItemInserted(scrollAdapter.getItemCount());
                } else
                    scrollWhenIdle(h, recyclerView, scrollAdapter);
            }
        });
    }

    /**
     * Sends the text for targetId with the current auth token. On success the list is cleared and
     * fetched again so the new message can appear; on failure the error text derived from the
     * result is toasted.
     */
    private class AddCommentTask extends ResultTask<String, Void, SonSuccess> {

        @Override
        protected SonSuccess doInBackground(String... params) {
            return JHubServiceClient.parsePublicKey().addToList(sessionHelper.getAuthToken(), targetId, params[0]);
        }

        @Override
        protected void showWarnings(List<String> objects) {
        }

        @Override
        protected void onSuccess(SonSuccess success) {
            // The callback can arrive after the activity has started closing; all UI work is
            // skipped then.
            if (isFinishing())
                return;

            DialogHelper.dismissProgress();

            Toaster.makeText(ContactPublisherActivity.this, getString(R.string.registered_message), Toast.LENGTH_SHORT).show();

            reloadComments();
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (isFinishing())
                return;

            DialogHelper.dismissProgress();

            String errorMessage = ViewUtils.getErrorMessage(ContactPublisherActivity.this, sonSuccess);
            Toaster.makeText(ContactPublisherActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            // The input section is hidden before the progress dialog opens, so it is closed
            // whatever the outcome.
            setInputVisibility(View.GONE);
            DialogHelper.startProgress(ContactPublisherActivity.this, getString(R.string.register), getString(R.string.adding_message), false, false, null);
        }
    }

    private void postComment(String commentText) {
        // Clears any retry strip left from a failed load before the new request starts.
        setRetryStripVisible(false, null);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new AddCommentTask();
        loadTask.execute(commentText);
    }

    private CommentsAdapter getCommentsAdapter() {
        return (CommentsAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Requests page getPage() of getPageSize() reviews. The adapter's page counter advances only
     * on success, so a failed load asks for the same page again next time.
     */
    private class LoadCommentsTask extends ResultTask<String, Void, SonReviewList> {

        @Override
        protected SonReviewList doInBackground(String... params) {
            SonReviewList sonCommentList = JHubServiceClient.parsePublicKey().listReviewPage(sessionHelper.getAuthToken(), targetId, getCommentsAdapter().getPageSize(),
                    getCommentsAdapter().getPage());
            return sonCommentList;
        }

        @Override
        protected void showWarnings(List<String> objects) {
        }

        @Override
        protected void onFailure(SonReviewList sonCommentList) {
            if (ContactPublisherActivity.this.isFinishing())
                return;
            // Resetting loading lets a later bind or token callback try again after a failure.
            loading = false;
            setProgressVisible(false);
            showRetry(sonCommentList);
        }

        @Override
        protected void onSuccess(SonReviewList sonCommentList) {
            if (ContactPublisherActivity.this.isFinishing())
                return;
            // Removes the footer progress row before the new reviews are appended; otherwise it
            // would end up between the old rows and the new ones.
            setProgressVisible(false);

            // Advanced before the rows are shown, so the next request asks for the following page.
            getCommentsAdapter().nextPage();
            // A short page marks the end: for example, a page size of 20 with 7 reviews returned
            // sets allLoaded.
            if (sonCommentList.getComments().size() < getCommentsAdapter().getPageSize())
                allLoaded = true;

            showComments(sonCommentList.getComments());
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    private void toggleInput() {
        setInputVisibility(firstSection.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void loadComments() {
        setRetryStripVisible(false, null);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadCommentsTask();
        loadTask.execute();
    }

    private void loadMoreIfNeeded() {
        if (!loading && !allLoaded) {
            loading = true;
            loadComments();
        }
    }

    /**
     * Holds the loaded reviews plus the type-20 footer rows that setProgressVisible adds, and maps
     * each row to a view type for RowFactory.
     */
    private class CommentsAdapter extends PagedAdapter<BaseViewHolder, SonReview> {

        public CommentsAdapter(ArrayList<SonReview> objects) {
            super(objects);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
            // Binding the row that sits pageSize/loadThreshold places before the end (integer
            // division) triggers the next page. For example, with 40 items, page size 20 and
            // threshold 4, binding index 35 fires it.
            if (i == (getItemCount() - getPageSize() / getLoadThreshold()))
                loadMoreIfNeeded();

            RowFactory.bindViewHolder(baseViewHolder, items.get(i), null);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return RowFactory.createViewHolder(ContactPublisherActivity.this, ContactPublisherActivity.this, viewGroup, viewType, null);
        }

        @Override
        public int getItemViewType(int position) {
            // Footer rows keep view type 20 so RowFactory can build a different holder for them;
            // every other review uses view type 804.
            if (items.get(position).getItemType() == 20)
                return 20;

            return 804;
        }

    }

    /**
     * Empties the adapter and calls loadComments directly, bypassing the loading and allLoaded
     * guard in loadMoreIfNeeded.
     */
    private void reloadComments() {
        getCommentsAdapter().clear();
        loadComments();
    }

    public void showComments(List<SonReview> list) {
        CommentsAdapter adapter = getCommentsAdapter();

        // A null or empty page adds nothing, but still resets loading and refreshes the
        // empty-state notice.
        if (list != null && list.size() > 0) {
            adapter.appendItems(list);
        }
        loading = false;
        // The notice depends on the total item count, so it appears only when no review is listed
        // at all.
        if (adapter.getItemCount() == 0) {
            findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
            TextView noComments = (TextView) findViewById(R.id.notification);
            noComments.setText(getString(R.string.no_messages_add_here));
        } else {
            findViewById(R.id.notification_relative).setVisibility(View.GONE);
        }

    }

    public void showRetry(SonSuccess success) {
        setRetryStripVisible(true, success);
        // The click handler hides the strip and requests a token again; the list then reloads
        // through onTextReceived only if it is still empty.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                refreshToken();
            }
        });

    }

    protected void setRetryStripVisible(boolean doVisible, SonSuccess result) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), doVisible, result);
    }

    /**
     * When items are present, progress is shown as a footer row appended to the list; when there
     * are none, the full-screen view is used instead. Hiding removes the last row only if it is a
     * footer.
     */
    public void setProgressVisible(boolean show) {
        if (show) {
            if (getCommentsAdapter().getItemCount() > 0) {
                // a progress row at the end of the list instead of the full-screen progress
                SonReview progressView = new SonReview();
                progressView.setItemType(20);
                getCommentsAdapter().getItems().add(progressView);
                scrollWhenIdle(new Handler(), getRecyclerView(), getCommentsAdapter());
            } else
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        } else {
            if (getCommentsAdapter().getItemCount() > 0) {
                if (getCommentsAdapter().getItems().get(getCommentsAdapter().getItemCount() - 1).getItemType() == 20) {
                    getCommentsAdapter().getItems().remove(getCommentsAdapter().getItemCount() - 1);
                    // The position after removal equals the old last index: with 11 rows and the
                    // footer at index 10, the count drops to 10 and row 10 is reported as removed.
                    getCommentsAdapter().notifyItemRemoved(getCommentsAdapter().getItemCount());
                }
            }
            // Hidden in every case, which covers a load that added rows while the full-screen view
            // was showing.
            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextReceived(String text) {
        // Loads only when nothing is listed yet, so repeated calls leave a list that is already
        // filled untouched.
        if (getCommentsAdapter() == null || getCommentsAdapter().getItemCount() == 0) {
            loadMoreIfNeeded();
        }
    }

    @Override
    public void refresh() {
        setRetryStripVisible(false, null);
        refreshToken();
    }

    public void refreshToken() {
        sessionHelper.fetchToken();
    }

    public AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    public void setupViews() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        layoutHelper.bindHeaderButtons();

        commentInput = (EditText) findViewById(R.id.editCommentContent);
        findViewById(R.id.linearRate).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.insertTitle)).setText(getString(R.string.write_your_message));

        commentInput.setText("");

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setInputVisibility(View.GONE);
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is refused with a toast; otherwise the untrimmed
                // text is posted.
                if (commentInput.getText() == null || commentInput.getText().toString().trim().length() == 0) {
                    Toaster.makeText(ContactPublisherActivity.this, getString(R.string.message_is_mandatory), Toast.LENGTH_SHORT).show();
                    return;
                }

                ViewUtils.hideKeyboard(commentInput);

                postComment(commentInput.getText().toString());
            }
        });
    }

    public void initToolbar() {
        layoutHelper.applyTheme();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session helper sees every result first. A cancelled result (RESULT_CANCELED is 0)
        // for request 9800 then closes the activity.
        sessionHelper.onSignInResult(requestCode, resultCode);

        if (requestCode == 9800
                && resultCode == 0) {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open input section and stops there; only when the section is hidden
        // does the activity close and cancel the pending task.
        if (firstSection.getVisibility() == View.VISIBLE) {
            setInputVisibility(View.GONE);
            return;
        } else {
            super.onBackPressed();

            if (loadTask != null)
                loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(commentFab)) {
            toggleInput();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme helper and the toolbar theme run before super.onCreate and setContentView, so
        // whatever they apply is in place before the layout inflates.
        layoutHelper = new ActivityThemeHelper(this);
        sessionHelper = new AuthTokenFetcher(this);
        targetId = getIntent().getLongExtra("PARAM_UUID", 0);
        title = getIntent().getStringExtra("PARAM_TITLE");

        initToolbar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);

        pushRegistrar = new ConnectivityWatcher(this);
        lifecycleHelper = new PlayerDecorator(this);
        // The adapter must exist before any task or setProgressVisible runs, since they cast
        // getAdapter() without a null check.
        getRecyclerView().setAdapter(new CommentsAdapter(new ArrayList<SonReview>()));

        commentFab = (SVFloatingActionButton) findViewById(R.id.btnComment);
        commentFab.setOnClickListener(this);
        ((TextView) findViewById(R.id.textTitle)).setText(title);

        firstSection = findViewById(R.id.first_section);

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the watcher and receivers that onResume registers, pairing each pause with a
        // resume.
        pushRegistrar.unregister(this);
        lifecycleHelper.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pushRegistrar.register(this);
        lifecycleHelper.registerReceivers();
        // A token is requested on every resume; onTextReceived then decides whether anything needs
        // loading.
        refreshToken();
    }
}
