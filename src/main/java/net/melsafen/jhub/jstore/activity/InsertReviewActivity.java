/*
 * Lets the user write or edit a review against a template carried in the launching intent: up to
 * six rated questions, a list of pros, a list of cons and a free-text comment. onCreate reads the
 * template and binds only the questions it defines. A call to onTextReceived while no review is
 * held starts LoadReviewTask, whose result applyReview copies into the form before the terms
 * dialog appears. The OK button validates the form and starts SubmitReviewTask, which finishes the
 * activity on success. Both tasks share currentTask, so starting one cancels the other, and
 * onDestroy cancels whichever remains.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.json.SonReviewTemplate;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.ReviewCompatSeekBar;
import net.melsafen.jhub.views.Toaster;

public class InsertReviewActivity extends TaskRootActivity implements TextCallback, View.OnClickListener {

    private ActivityThemeHelper toolbarHelper;
    private AuthTokenFetcher authHelper;

    protected Long uuid;
    private String title;

    private SonReviewTemplate template;

    /**
     * Holds whichever load or submit task was started last; loadReview, submitReview and onDestroy
     * cancel it before replacing it or leaving.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> currentTask;

    private ReviewCompatSeekBar question1Bar;
    private ReviewCompatSeekBar question2Bar;
    private ReviewCompatSeekBar question3Bar;
    private ReviewCompatSeekBar question4Bar;
    private ReviewCompatSeekBar question5Bar;
    private ReviewCompatSeekBar question6Bar;

    private EditText contentEdit;
    private EditText consEdit;
    private EditText prosEdit;
    private ImageButton addConsButton;
    private ImageButton addProsButton;
    private Button okButton;

    private SonReview review;

    /**
     * Both lists keep the newest entry first because additions go to index 0, and SubmitReviewTask
     * sends them to the server in that order.
     */
    private List<String> pros = new ArrayList<>();
    private List<String> cons = new ArrayList<>();

    /**
     * Keeps the terms dialog to one showing per activity instance, even if a later load completes
     * again.
     */
    private boolean roleTermShown = false;

    public InsertReviewActivity() {
        LoggerFactory.getInstance().log("InsertReviewActivity");
    }

    private void setProgressVisible(boolean visible) {
        View progress = findViewById(R.id.progressOnscreen);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    private void loadReview() {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new LoadReviewTask();
        currentTask.execute();
    }

    /**
     * Returns at once when there is no template, leaving every view field null. For each of the
     * six question slots, a null question hides its included row and leaves that bar null.
     * submitReview then sends a null mark for it, and applyReview skips it. It also looks up the
     * comment and pros/cons inputs and attaches the editor and click listeners.
     */
    private void bindQuestions() {
        if (template == null)
            return;

        {
            View include = findViewById(R.id.q1);
            if (template.getQuestion1() != null) {
                question1Bar = include.findViewById(R.id.reviewProgress);
                ((TextView) include.findViewById(R.id.reviewQuestion)).setText(template.getQuestion1());
            } else {
                include.setVisibility(View.GONE);
            }
        }

        {
            View include = findViewById(R.id.q2);
            if (template.getQuestion2() != null) {
                question2Bar = include.findViewById(R.id.reviewProgress);
                ((TextView) include.findViewById(R.id.reviewQuestion)).setText(template.getQuestion2());
            } else {
                include.setVisibility(View.GONE);
            }
        }

        {
            View include = findViewById(R.id.q3);
            if (template.getQuestion3() != null) {
                question3Bar = include.findViewById(R.id.reviewProgress);
                ((TextView) include.findViewById(R.id.reviewQuestion)).setText(template.getQuestion3());
            } else {
                include.setVisibility(View.GONE);
            }
        }

        {
            View include = findViewById(R.id.q4);
            if (template.getQuestion4() != null) {
                question4Bar = include.findViewById(R.id.reviewProgress);
                ((TextView) include.findViewById(R.id.reviewQuestion)).setText(template.getQuestion4());
            } else {
                include.setVisibility(View.GONE);
            }
        }

        {
            View include = findViewById(R.id.q5);
            if (template.getQuestion5() != null) {
                question5Bar = include.findViewById(R.id.reviewProgress);
                ((TextView) include.findViewById(R.id.reviewQuestion)).setText(template.getQuestion5());
            } else {
                include.setVisibility(View.GONE);
            }
        }

        {
            View include = findViewById(R.id.q6);
            if (template.getQuestion6() != null) {
                question6Bar = include.findViewById(R.id.reviewProgress);
                ((TextView) include.findViewById(R.id.reviewQuestion)).setText(template.getQuestion6());
            } else {
                include.setVisibility(View.GONE);
            }
        }

        contentEdit = findViewById(R.id.reviewContent);

        consEdit = findViewById(R.id.textCons);
        consEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key event or the keyboard's Done action adds the trimmed
                // text to the front of cons and clears the field. Blank or whitespace-only text
                // shows a toast instead.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (consEdit.getText() != null && !consEdit.getText().toString().trim().isEmpty()) {
                        cons.add(0, consEdit.getText().toString().trim());
                        consEdit.setText("");
                        refreshConsList();
                    } else {
                        Toaster.makeText(InsertReviewActivity.this, R.string.no_cons, Toast.LENGTH_SHORT).show();
                    }
                }

                return false; // pass on to other listeners.
            }
        });

        prosEdit = findViewById(R.id.textPros);
        prosEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same rule as the cons field: Enter or Done adds the trimmed text to the front of
                // pros, and blank input only shows a toast.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (prosEdit.getText() != null && !prosEdit.getText().toString().trim().isEmpty()) {
                        pros.add(0, prosEdit.getText().toString().trim());
                        prosEdit.setText("");
                        refreshProsList();
                    } else {
                        Toaster.makeText(InsertReviewActivity.this, R.string.no_pros, Toast.LENGTH_SHORT).show();
                    }
                }

                return false; // pass on to other listeners.
            }
        });

        addProsButton = findViewById(R.id.imgAddPros);
        addProsButton.setOnClickListener(this);

        addConsButton = findViewById(R.id.imgAddCons);
        addConsButton.setOnClickListener(this);

        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

    }

    /**
     * Cancels any running task, then converts each bar's progress to a mark by integer division by
     * 10. For example, progress 73 becomes 7 and progress 9 becomes 0. A question with no bar is
     * sent as null.
     */
    private void submitReview() {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new SubmitReviewTask(
                contentEdit.getText().toString().trim(),
                question1Bar != null ? question1Bar.getProgress() / 10 : null,
                question2Bar != null ? question2Bar.getProgress() / 10 : null,
                question3Bar != null ? question3Bar.getProgress() / 10 : null,
                question4Bar != null ? question4Bar.getProgress() / 10 : null,
                question5Bar != null ? question5Bar.getProgress() / 10 : null,
                question6Bar != null ? question6Bar.getProgress() / 10 : null
        );
        currentTask.execute();
    }

    /**
     * When the PREFS_ROLE_REVIEW preference is already true, the dialog shows only the terms text
     * and has no cancel listener, so dismissing it keeps the activity open. Otherwise a
     * confirmation checkbox, its required message and the preference key are passed in, and
     * cancelling the dialog finishes the activity.
     */
    private void showRoleTerm() {
        if (roleTermShown)
            return;

        boolean accepted = PreferenceStore.getBooleanPref(this, "PREFS_ROLE_REVIEW", false);
        String title = getString(R.string.term);
        String message = ViewUtils.readAssetText(this, "html/review_role.html");
        String checkMessage = null;
        String requiredMessage = null;
        String checkPref = null;
        DialogInterface.OnCancelListener cancelListener = null;
        if (!accepted) {
            checkMessage = getString(R.string.accepted_term);
            requiredMessage = getString(R.string.accept_term_required);
            checkPref = "PREFS_ROLE_REVIEW";
            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
        }
        DialogHelper.showHintWithCancel(this, title, message, checkMessage, requiredMessage, checkPref, cancelListener);
        roleTermShown = true;
    }

    /**
     * Rebuilds the cons rows from scratch. An empty string is removed and i is stepped back so the
     * element that slides into its index is not skipped. Each row's delete button removes by
     * value, so with duplicate texts the first equal entry in the list is the one removed, and
     * then the list is rebuilt.
     */
    private void refreshConsList() {
        LinearLayout layout = findViewById(R.id.cons);
        layout.removeAllViews();
        for (int i = 0; i < cons.size(); i++) {
            final String text = cons.get(i);
            if(text.isEmpty()){
                cons.remove(text);
                i--;
            }
            else
            {
                // Cons rows reuse the pros row layout and its prosText view.
                View view = getLayoutInflater().inflate(R.layout.insert_review_pros_wrap, layout, false);

                TextView textView = view.findViewById(R.id.prosText);
                textView.setText(text);

                ImageButton imgBtn = view.findViewById(R.id.delete);
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cons.remove(text);
                        refreshConsList();
                    }
                });

                layout.addView(view);
            }
        }
    }

    /**
     * Mirror of refreshConsList for the pros list, with the same removal of empty strings and
     * delete-by-value behaviour.
     */
    private void refreshProsList() {
        LinearLayout layout = findViewById(R.id.pros);
        layout.removeAllViews();
        for (int i = 0; i < pros.size(); i++) {
            final String text = pros.get(i);
            if(text.isEmpty()){
                pros.remove(text);
                i--;
            }
            else
            {
                View view = getLayoutInflater().inflate(R.layout.insert_review_pros_wrap, layout, false);

                TextView textView = view.findViewById(R.id.prosText);
                textView.setText(text);

                ImageButton imgBtn = view.findViewById(R.id.delete);
                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pros.remove(text);
                        refreshProsList();
                    }
                });

                layout.addView(view);
            }
        }
    }

    /**
     * Reverses the submit scaling by multiplying each stored mark by 10, so mark 4 puts its bar at
     * progress 40. Marks with no visible bar are ignored. Loaded pros and cons are appended to the
     * current lists, and the comment cursor is placed at the end of the text. The root view is
     * made visible even when review is null, so the empty form still appears after a failed load.
     */
    private void applyReview() {
        if (review != null) {
            if (question1Bar != null && review.getMark1() != null) {
                question1Bar.setProgress(review.getMark1() * 10);
            }
            if (question2Bar != null && review.getMark2() != null) {
                question2Bar.setProgress(review.getMark2() * 10);
            }
            if (question3Bar != null && review.getMark3() != null) {
                question3Bar.setProgress(review.getMark3() * 10);
            }
            if (question4Bar != null && review.getMark4() != null) {
                question4Bar.setProgress(review.getMark4() * 10);
            }
            if (question5Bar != null && review.getMark5() != null) {
                question5Bar.setProgress(review.getMark5() * 10);
            }
            if (question6Bar != null && review.getMark6() != null) {
                question6Bar.setProgress(review.getMark6() * 10);
            }

            if (review.getPros() != null) {
                pros.addAll(review.getPros());
            }

            if (review.getCons() != null) {
                cons.addAll(review.getCons());
            }

            if (review.getComment() != null) {
                contentEdit.setText(review.getComment());
                contentEdit.setSelection(review.getComment().length());
            }

            refreshProsList();
            refreshConsList();
        }
        findViewById(R.id.root).setVisibility(View.VISIBLE);
    }

    @Override
    public void onTextReceived(String text) {
        // The first call loads the existing review. Once a review is held, later calls leave the
        // form as the user has edited it.
        if (review == null)
            loadReview();
    }

    /**
     * Asks authHelper to fetch a token; onResume calls this only when an account exists.
     */
    public void reloadSession() {
        authHelper.fetchToken();
    }

    public void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        toolbarHelper.bindHeaderButtons();
    }

    public void resetToolbar() {
        toolbarHelper.applyTheme();
    }

    /**
     * The two add buttons do the same work as the editor actions and also hide the keyboard. For
     * OK, every failing check shows its own toast, and submission happens only when all of them
     * pass. For example, one pro, three cons and a 250-character comment give two toasts and no
     * submit. The comment must be at least 300 characters after trimming.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(addProsButton)) {
            if (prosEdit.getText() != null && !prosEdit.getText().toString().trim().isEmpty()) {
                ViewUtils.hideKeyboard(v);
                pros.add(0, prosEdit.getText().toString().trim());
                prosEdit.setText("");
                refreshProsList();
            } else {
                Toaster.makeText(this, R.string.no_pros, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (v.equals(addConsButton)) {
            if (consEdit.getText() != null && !consEdit.getText().toString().trim().isEmpty()) {
                ViewUtils.hideKeyboard(v);
                cons.add(0, consEdit.getText().toString().trim());
                consEdit.setText("");
                refreshConsList();
            } else {
                Toaster.makeText(this, R.string.no_cons, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (v.equals(okButton)) {
            boolean readyToSubmit = true;
            if (pros == null || pros.size() < 2) {
                readyToSubmit = false;
                Toaster.makeText(this, R.string.pros_required, Toast.LENGTH_SHORT).show();
            }
            if (cons == null || cons.size() < 2) {
                readyToSubmit = false;
                Toaster.makeText(this, R.string.cons_required, Toast.LENGTH_SHORT).show();
            }
            if (contentEdit.getText() == null || contentEdit.getText().toString().trim().isEmpty() || contentEdit.getText().toString().trim().length() < 300) {
                readyToSubmit = false;
                Toaster.makeText(this, R.string.review_required, Toast.LENGTH_SHORT).show();
            }
            if (readyToSubmit) {
                ViewUtils.hideKeyboard(v);
                submitReview();
            }
        }
    }

    /**
     * The helpers are created and the toolbar theme is applied before super.onCreate. uuid
     * defaults to 0 when the extra is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        toolbarHelper = new ActivityThemeHelper(this);
        authHelper = new AuthTokenFetcher(this);

        resetToolbar();

        uuid = getIntent().getLongExtra("PARAM_UUID", 0L);
        title = getIntent().getStringExtra("PARAM_TITLE");

        SonReviewSummary summary = (SonReviewSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");
        // Without a summary template, finish() is called but the method carries on. bindQuestions
        // then returns early because template is null.
        if (summary != null && summary.getTemplate() != null) {
            template = summary.getTemplate();
        } else {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_review_activity);

        ((TextView) findViewById(R.id.textTitle)).setText(title);

        showBackButton();

        bindQuestions();

    }

    /**
     * Cancelling here matters because the task callbacks touch views; those callbacks also return
     * early once isFinishing() is true.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null)
            currentTask.cancel(true);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AccountUtil.getAccount() != null) {
            reloadSession();
        }
    }

    /**
     * Fetches this user's existing review for uuid and the template id, using the current auth
     * token.
     */
    private class LoadReviewTask extends ResultTask<Void, Void, SonReview> {

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected SonReview doInBackground(Void... params) {
            JHubApi api = JHubServiceClient.parsePublicKey();
            return api.getReview(uuid, template.getId(), authHelper.getAuthToken());
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        /**
         * A failed load still calls applyReview and shows the terms, so the user gets a usable
         * form. review keeps whatever value it held before.
         */
        @Override
        protected void onFailure(SonReview result) {
            if (isFinishing())
                return;
            applyReview();
            showRoleTerm();
            setProgressVisible(false);
        }

        @Override
        protected void onSuccess(SonReview result) {
            if (isFinishing())
                return;
            review = result;
            applyReview();
            showRoleTerm();
            setProgressVisible(false);
        }
    }

    /**
     * Marks and content are captured when the task is built, but pros and cons are read from the
     * activity's live lists when doInBackground runs.
     */
    private class SubmitReviewTask extends ResultTask<Void, Void, SonSuccess> {

        String content;
        Integer mark1;
        Integer mark2;
        Integer mark3;
        Integer mark4;
        Integer mark5;
        Integer mark6;

        public SubmitReviewTask(String content, Integer mark1, Integer mark2, Integer mark3,
                                Integer mark4, Integer mark5, Integer mark6) {
            this.content = content;
            this.mark1 = mark1;
            this.mark2 = mark2;
            this.mark3 = mark3;
            this.mark4 = mark4;
            this.mark5 = mark5;
            this.mark6 = mark6;
        }

        @Override
        protected void showWarnings(List<String> warnings) {

        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            JHubApi api = JHubServiceClient.parsePublicKey();
            return api.saveCampaignEntry(uuid, authHelper.getAuthToken(), content, template.getId(), mark1, mark2, mark3, mark4, mark5, mark6, pros, cons);

        }

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog titled with the register string while the review is sent.
            DialogHelper.startProgress(InsertReviewActivity.this, getString(R.string.register), getString(R.string.adding_review), false, false, null);
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (isFinishing())
                return;
            DialogHelper.dismissProgress();
            // Shows the error text that ViewUtils derives from the failed result; the activity
            // stays open so the user can retry.
            Toaster.makeText(InsertReviewActivity.this, ViewUtils.getErrorMessage(InsertReviewActivity.this, result), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing())
                return;
            DialogHelper.dismissProgress();
            // Shows the result's getErrorDetail text as the toast before closing the screen.
            Toaster.makeText(InsertReviewActivity.this, result.getErrorDetail(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
