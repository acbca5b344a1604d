/*
 * Runs a two-step phone verification dialog. The user enters a mobile number and the server is
 * asked for the matching account. A one-time code, typed or filled in from an SMS broadcast, is
 * then sent to sign in. currentTask holds one task at a time: each start cancels the previous one,
 * and the permission callbacks resume whatever it holds. Whether a saved account exists picks the
 * task pair: AccountTask and SignTask send the auth token, while MtnAccountTask stores account and
 * mtnNumber for MtnSignTask to use.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.download.http.CacheUtils;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.form.MtnMobileForm;
import net.melsafen.jhub.form.MtnVerifyForm;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

public class VerifyMtnActivity extends TaskRootActivity implements TextCallback {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("VerifyMtnActivity");

    /**
     * Supplies the auth token that AccountTask and SignTask send, and receives the ticket
     * MtnSignTask gets back; it is created in onCreate before anything else runs.
     */
    protected AuthTokenFetcher sessionManager;

    /**
     * The one running task. It is cancelled before a new one starts, on back press and in
     * onDestroy, and the permission callbacks resume it by casting it to AccountTask.
     */
    private ResultTask<Object, Void, ? extends SonSuccess> currentTask;

    /**
     * Number entered in the first step; it is shown again in the code-entry message.
     */
    private String mobileNo;
    /**
     * Set only by MtnAccountTask on success, together with mtnNumber; MtnSignTask reads both, so
     * it needs that lookup to have succeeded first.
     */
    private SonAccount account;
    private String mtnNumber;

    /**
     * Set when the SMS receiver writes a code, so showOtpInput keeps that code instead of clearing
     * the field; reset on each number submit.
     */
    private boolean otpReceived = false;

    /**
     * Starts PrefillTask, which may replace the "09" default with a value from the server's ping
     * reply.
     */
    private void prefillInput(EditText inputText) {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new PrefillTask(inputText);
        currentTask.execute();
    }

    private void setNumericInput(EditText inputText) {
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Picks the account task by whether a saved account exists and starts it through start(),
     * which may ask for READ_PHONE_STATE instead of running.
     */
    private void startAccountRequest(String userName) {
        if (currentTask != null)
            currentTask.cancel(true);

        // A null text hides any error left from an earlier attempt.
        showError(null);

        boolean subscribed = AccountUtil.getAccount() != null;

        currentTask = subscribed ? new AccountTask(userName) : new MtnAccountTask(userName);

        ((AccountTask)currentTask).start();
    }

    /**
     * Second step: sends the entered code, using the token-based SignTask when an account is saved
     * and MtnSignTask otherwise.
     */
    private void startSignRequest(String userName) {
        if (currentTask != null)
            currentTask.cancel(true);

        showError(null);

        boolean subscribed = AccountUtil.getAccount() != null;

        currentTask = subscribed ? new SignTask(userName) : new MtnSignTask(userName);

        currentTask.execute();
    }

    /**
     * A null text hides the view and empties it; any other text, even an empty one, makes it
     * visible.
     */
    private void showError(String text) {
        TextView errorText = findViewById(R.id.textError);

        errorText.setVisibility(text != null ? View.VISIBLE : View.GONE);
        errorText.setText(text == null ? "" : text);
    }

    private void submitMtnCode() {
        hideKeyboard();

        MtnVerifyForm form = new MtnVerifyForm(this);
        form.populateToBean();

        if (form.getErrors().size() > 0) {
            showErrors(form.getErrors());
        } else {
            // Input is hidden and button1 disabled while the request runs; the handler stays bound
            // to code submission, so after a failure re-enables it the code is sent again, not the
            // number.
            findViewById(R.id.linTextSection).setVisibility(View.INVISIBLE);
            findViewById(android.R.id.button1).setClickable(false);
            findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitMtnCode();
                }
            });

            startSignRequest(form.getMtnCode());
        }

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * First step: validates the number form, adds the app's own mobile-number check, then starts
     * the account lookup.
     */
    private void submitMobileNo() {
        MtnMobileForm form = new MtnMobileForm(this);
        form.populateToBean();

        List<String> errors = form.getErrors();
        mobileNo = form.getMobileNo();
        // Only a non-empty number gets this check; its message goes into the list taken from the
        // form.
        if (mobileNo != null && mobileNo.length() > 0 && !ViewUtils.isValidMobileNo(mobileNo)) {
            errors.add(getString(R.string.msg_invalid_mobile_no));
        }

        if (form.getErrors().size() > 0) {
            showErrors(form.getErrors());
        } else {
            hideKeyboard();

            findViewById(R.id.linTextSection).setVisibility(View.INVISIBLE);
            findViewById(android.R.id.button1).setClickable(false);
            // Cleared so showOtpInput empties the field unless an SMS code arrives during this
            // request.
            otpReceived = false;
            startAccountRequest(mobileNo);
        }

    }

    /**
     * Handles the "SET_OTP_CODE" broadcast registered in registerOtpReceiver: writes its "otpCode"
     * extra into the input with the cursor at the end, and ignores a broadcast with no extras.
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                otpReceived = true;
                EditText editText = findViewById(R.id.editInputText);
                editText.setText(bundle.getString("otpCode"));
                editText.setSelection(editText.getText().length());
            }
        }
    };

    /**
     * Starts the Play services SMS Retriever. otpReceiver is registered only once it has started;
     * on failure any earlier registration is dropped, and the code must be typed.
     */
    private void registerOtpReceiver() {
        com.google.android.gms.tasks.Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Dropped first so that repeated number submits do not register the receiver
                // twice.
                ViewUtils.unregisterReceiverSafely(VerifyMtnActivity.this, otpReceiver);
                // The permission argument accepts the broadcast only from senders that hold the
                // app's receiver permission.
                registerReceiver(otpReceiver,
                        new IntentFilter("SET_OTP_CODE"),
                        JHubApp.me.getReceiverPermission(),
                        null);
            }
        });

        task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ViewUtils.unregisterReceiverSafely(VerifyMtnActivity.this, otpReceiver);
            }
        });

    }

    /**
     * Switches the dialog to code entry after a successful lookup: shows and enables the input,
     * hides progress, names the formatted number in the message and binds button1 to
     * submitMtnCode.
     */
    private void showOtpInput() {

        findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
        findViewById(android.R.id.button1).setClickable(true);

        setProgressVisible(false);

        TextView dialogMessageText = findViewById(R.id.dialog_message);
        dialogMessageText.setText(getString(R.string.enter_irancel_verify_for)
                + " " + TextFormatter.formatNumber(mobileNo) + " " +
                getString(R.string.enter_irancel_verify));
        showError(null);
        // Keeps a code the SMS receiver already wrote; otherwise the field, which still holds the
        // mobile number, is cleared.
        if (!otpReceived)
            ((EditText) findViewById(R.id.editInputText)).setText("");
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMtnCode();
            }
        });
    }

    /**
     * Only the first error is shown; a null or empty list leaves the current error as it is.
     */
    protected void showErrors(List<String> errors) {
        if (errors != null && errors.size() > 0)
            showError(errors.get(0));
    }

    /**
     * Changes visibility only between GONE and VISIBLE; for example, setProgressVisible(true) on
     * an INVISIBLE view does nothing.
     */
    public void setProgressVisible(boolean visible) {
        if (findViewById(R.id.dialogProgressOnscreen).getVisibility() == View.GONE && visible)
            findViewById(R.id.dialogProgressOnscreen).setVisibility(View.VISIBLE);
        else if (findViewById(R.id.dialogProgressOnscreen).getVisibility() == View.VISIBLE && !visible)
            findViewById(R.id.dialogProgressOnscreen).setVisibility(View.GONE);
    }

    @Override
    public void onTextReceived(String text) {

    }

    /**
     * Called from onResume when an account is saved, so the token the tasks send is fetched again.
     */
    public void refreshSession() {
        sessionManager.fetchToken();
    }

    /**
     * Sets up the first step: title and prompt, only button1 shown, a numeric field prefilled with
     * "09" and the cursor after it, button1 bound to submitMobileNo, then the prefill request.
     */
    protected void initViews() {
        TextView dialogTitleText = findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.mtn_verify);

        TextView dialogMessageText = findViewById(R.id.dialog_message);
        dialogMessageText.setText(R.string.enter_irancell_number);

        findViewById(R.id.linDialogButtons).setVisibility(View.VISIBLE);
        findViewById(android.R.id.button2).setVisibility(View.GONE);
        EditText editText = findViewById(R.id.editInputText);
        editText.setText("09");
        editText.setSelection(editText.getText().length());

        setNumericInput(editText);

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitMobileNo();
            }
        });

        prefillInput(editText);

    }

    /**
     * Code 1246 is the phone-state permission code used by AccountTask.start and
     * onRequestPermissionsResult. If the permission is now held, the task runs with the
     * device-info update first; if not, start() asks again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returning from the phone state permission settings
            case 1246:
                if (PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    if (currentTask != null) ((AccountTask) currentTask).startDeviceUpdate();
                } else {
                    if (currentTask != null) ((AccountTask) currentTask).start();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the running task and the SMS receiver before leaving, so no callback touches the
        // closing dialog.
        if (currentTask != null) currentTask.cancel(true);
        ViewUtils.unregisterReceiverSafely(this, otpReceiver);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sessionManager = new AuthTokenFetcher(this);
        // Theme is set before super.onCreate so the dialog style applies when the window is
        // created.
        setTheme(R.style.global_dialog);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_input_text);

        initViews();
    }

    @Override
    protected void onDestroy() {
        ViewUtils.unregisterReceiverSafely(this, otpReceiver);
        if (currentTask != null)
            currentTask.cancel(true);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1246:
                // Denied with no rationale to show means the user chose not to be asked again;
                // PermissionHelper is then called with the explanation text under the same code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    PermissionHelper.requestPermission(this,
                            this.getString(R.string.phone_permission),
                            1246);
                } else {
                    // Granted: run with the device-info update. Any other result, including an
                    // empty one from a cancelled request, goes to start(), which checks and asks
                    // again.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (currentTask != null) ((AccountTask) currentTask).startDeviceUpdate();
                    } else {
                        if (currentTask != null) ((AccountTask) currentTask).start();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AccountUtil.getAccount() != null) refreshSession();
    }

    /**
     * Looks up the account for the entered number using the saved token. start() gates it on
     * READ_PHONE_STATE, and startDeviceUpdate runs it with a device update first. onPreExecute
     * registers the SMS receiver and shows progress.
     */
    private class AccountTask extends ResultTask<Object, Void, SonAccount> {
        protected String ident;

        AccountTask(String ident) {
            this.ident = ident;
        }

        public void start() {
            if (!PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                PermissionHelper.requestPermissionOrExplain(
                        VerifyMtnActivity.this,
                        Manifest.permission.READ_PHONE_STATE,
                        getString(R.string.phone_permission),
                        1246);
            } else {
                execute();
            }
        }

        @Override
        protected void showWarnings(List<String> errors) {
        }

        @Override
        protected void onFailure(SonAccount result) {
            // Skipped once the activity is finishing, since its views are going away.
            if (isFinishing()) return;
            setProgressVisible(false);

            findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
            findViewById(android.R.id.button1).setClickable(true);

            // Prefers the server's error detail and falls back to a message that ViewUtils builds
            // from the result.
            showError(result.getErrorDetail() != null ? result.getErrorDetail() : ViewUtils.getErrorMessage(VerifyMtnActivity.this, result));
        }

        @Override
        protected SonAccount doInBackground(Object... params) {
            // when started for a device update, update device info before requesting the account
            if (params != null && params.length > 0 && params[0] != null && params[0].equals("UpdateDeviceInfo")) {
                // This call with the auth token runs first; a non-null, non-zero error code ends
                // the task here without the account lookup.
                SonSuccess updateDeviceInfo = JHubServiceClient.parsePublicKey().deleteItem(sessionManager.getAuthToken());
                if (updateDeviceInfo.getErrorCode() != null && updateDeviceInfo.getErrorCode().intValue() != 0) {
                    logger.error("update device info error code is  " + updateDeviceInfo.getErrorCode());
                    // A Gson round-trip turns the SonSuccess into a SonAccount, copying fields
                    // with matching names such as the error code, so the task's result type can
                    // carry the error.
                    return JSonService.gson().fromJson(JSonService.gson().toJson(updateDeviceInfo), SonAccount.class);
                }
                // After a successful update, cookies and the HTTP cache are cleared and cloud
                // messaging is set up again, before the account lookup below.
                AccountUtil.clearCookies();
                CacheUtils.clear();

                CloudMessagingHelper.initCloudMessaging();
            }

            return JHubServiceClient.parsePublicKey().getAccountByName(sessionManager.getAuthToken(), ident);
        }

        /**
         * Runs the task with the "UpdateDeviceInfo" argument that doInBackground checks for.
         */
        public void startDeviceUpdate() {
            execute("UpdateDeviceInfo");
        }

        @Override
        protected void onSuccess(SonAccount result) {
            if (isFinishing()) return;
            showOtpInput();
        }

        @Override
        protected void onPreExecute() {

            // The receiver is registered before the request, so an SMS sent while it runs is
            // caught.
            registerOtpReceiver();

            setProgressVisible(true);
        }

    }

    /**
     * Signs in a user with no saved account. It sends mtnNumber, the user name of the account
     * found by MtnAccountTask, and the code. It then records the sign-in and stores the returned
     * ticket as the auth token before closing.
     */
    private class MtnSignTask extends SignTask {

        public MtnSignTask(String ident) {
            super(ident);
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing()) return;

            AccountUtil.signIn(result, null);

            sessionManager.setAuthToken(result.getTicket());
            finish();
        }

        @Override
        protected SonSign doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().getSign(mtnNumber, account.getUserName(), ident);
        }

    }

    /**
     * Gets a prefill value from the server's ping; failures and warnings are ignored, and the
     * field keeps its default.
     */
    private class PrefillTask extends ResultTask<Object, Void, SonSuccess> {

        EditText input;

        PrefillTask(EditText input) {
            this.input = input;
        }

        @Override
        protected void showWarnings(List<String> errors) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing()) return;
            // Only a non-empty error detail replaces the input text; that field of the ping reply
            // is what gets used as the prefill value.
            if (result != null && result.getErrorDetail() != null && !result.getErrorDetail().isEmpty()) {
                if (input != null) {
                    input.setText(result.getErrorDetail());
                    input.setSelection(input.getText().length());
                }
            }
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().ping();
        }
    }

    /**
     * Sends the entered code with the saved auth token. On success it just closes; on failure it
     * restores the code-entry view with the server's error.
     */
    private class SignTask extends ResultTask<Object, Void, SonSign> {
        protected String ident;

        SignTask(String ident) {
            this.ident = ident;
        }

        @Override
        protected void showWarnings(List<String> errors) {
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing()) return;
            setProgressVisible(false);

            findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
            findViewById(android.R.id.button1).setClickable(true);

            // The prompt is rebuilt with the formatted mobile number, as in showOtpInput.
            TextView dialogMessageText = findViewById(R.id.dialog_message);
            dialogMessageText.setText(getString(R.string.enter_irancel_verify_for)
                    + " " + TextFormatter.formatNumber(mobileNo) + " " +
                    getString(R.string.enter_irancel_verify));

            showError(result.getErrorDetail() != null ? result.getErrorDetail() : ViewUtils.getErrorMessage(VerifyMtnActivity.this, result));

        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing()) return;
            finish();
        }

        @Override
        protected SonSign doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().getSignFor(sessionManager.getAuthToken(), ident);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

    }

    /**
     * Account lookup for a user with no saved account: it fetches by the number alone, with no
     * token, and on success keeps the account and number for MtnSignTask.
     */
    private class MtnAccountTask extends AccountTask {

        public MtnAccountTask(String ident) {
            super(ident);
        }

        @Override
        protected void onSuccess(SonAccount result) {
            if (isFinishing()) return;

            // A null result shows nothing, so the input stays hidden and button1 stays disabled.
            if (result != null) {
                account = result;
                mtnNumber = ident;
                showOtpInput();
            }
        }

        @Override
        protected SonAccount doInBackground(Object... params) {
            // Replaces the whole doInBackground, so even a run started by startDeviceUpdate does
            // only this plain lookup.
            return JHubServiceClient.parsePublicKey().getAccount(ident);
        }
    }
}
