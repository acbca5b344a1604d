/*
 * Runs a sign-in and sign-up screen keyed on a mobile number and a one-time code, with the String
 * field state choosing which layout is shown and what the Next button does. From the phone step,
 * RequestOtpTask asks for a code, moves to the code step and starts a two-minute resend countdown.
 * VerifyOtpTask then signs in directly, shows a list of existing usernames that leads to
 * LoginTask, or on error code 169 shows a username form that leads to RegisterTask. Every task
 * goes through the shared currentTask field, so starting one cancels the one before it. Two
 * receivers finish the screen on a sign-in broadcast and fill the code field from an SMS-retriever
 * broadcast.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lib.common.text.HtmlLinkText;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

public class SignInUpActivity extends TaskRootActivity {

    /**
     * Static, so it is shared by every instance; the countdown callbacks log the exceptions they
     * catch through it.
     */
    static Logger logger = LoggerFactory.getInstance().getLogger("SignInUpActivity");

    private TextView titleText, agreementText, ugcAgreementText;
    private EditText mobileNoEdit, otpEdit, userNameEdit, emailEdit;
    private Button nextButton, resendButton;
    private LinearLayout phoneLayout, otpLayout, usernameLayout, choseUsernameLayout, agreementLayout;
    /**
     * Holds the single task started last; every method that starts a task cancels this one first,
     * so at most one task is referenced at a time.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> currentTask;
    /**
     * These four values are the only ones both switch statements recognise; state holds one of
     * them, starting at STATE_PHONE_NO in onCreate.
     */
    private final static String STATE_PHONE_NO = "STATE_PHONE_NO";
    private final static String STATE_OTP = "STATE_OTP";
    private final static String STATE_USERNAME_LIST = "STATE_USERNAME_LIST";
    private final static String STATE_CHOSE_USERNAME = "STATE_CHOSE_USERNAME";
    /**
     * Any value other than the four constants maps to -1, and in that case neither onNextClicked
     * nor updateStateView does anything.
     */
    private String state;
    /**
     * Created by startResendCountdown, and cancelled and nulled by verifyOtp and onDestroy.
     */
    private CountDownTimer resendTimer;
    /**
     * Stored by VerifyOtpTask only when the reply lists usernames; updateStateView reads its
     * username list in the list step, so it must be set before state becomes STATE_USERNAME_LIST.
     */
    private SonSign sign;

    /**
     * Called only from onCreate, with the mobile field, when apiVersion is 2; because it reuses
     * currentTask, an OTP request started soon after cancels it.
     */
    private void fetchMessageInto(EditText editText) {
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new FetchMessageTask(editText);
        currentTask.execute();
    }

    private class FetchMessageTask extends ResultTask<Void, Void, SonSuccess> {
        EditText targetField;

        FetchMessageTask(EditText targetField) {
            this.targetField = targetField;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            // Takes the ping reply of the client returned by parsePublicKey and hands it to
            // onSuccess or onFailure.
            return JHubServiceClient.parsePublicKey().ping();
        }

        @Override
        protected void onSuccess(SonSuccess success) {
            // Views may be torn down once the activity is finishing, so the result is dropped.
            if (isFinishing())
                return;
            // Only a non-null reply with a non-empty error detail is written into the field, and
            // the cursor is moved to its end; any other reply leaves what the user typed.
            if(success != null && success.getErrorDetail() != null && !success.getErrorDetail().isEmpty()) {
                if(targetField != null){
                    targetField.setText(success.getErrorDetail());
                    targetField.setSelection(targetField.getText().length());
                }
            }
        }

        /**
         * A failed ping is ignored, so the mobile field simply stays as it was.
         */
        @Override
        protected void onFailure(SonSuccess result) {
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

    }

    /**
     * Shows only the first message; a null or empty list shows nothing and leaves whatever error
     * is on screen.
     */
    private void showErrors(List<String> errorMessages) {
        if (errorMessages != null && errorMessages.size() > 0) {
            showError(errorMessages.get(0));
        }
    }

    /**
     * Reads the mobile and code fields at call time, so the values sent are whatever the fields
     * hold when Next is pressed in the list step.
     */
    private void startLogin(String fullUserName) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new LoginTask(mobileNoEdit.getText().toString().trim(),
                otpEdit.getText().toString().trim(),
                fullUserName);
        currentTask.execute();
    }

    /**
     * Each task except FetchMessageTask shows this in onPreExecute and hides it in both onSuccess
     * and onFailure.
     */
    private void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null hides the error view and clears its text; a message makes it visible and scrolls the
     * container to the top so the message can be seen.
     */
    private void showError(String error) {
        TextView textError = (TextView) findViewById(R.id.textError);
        textError.setVisibility(error != null ? View.VISIBLE : View.GONE);
        textError.setText(error != null ? error : "");

        if (error != null) {
            NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.login_scroller);
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Sends the typed username and email together with the number and code that VerifyOtpTask
     * already used.
     */
    private void startRegister() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new RegisterTask(mobileNoEdit.getText().toString().trim(),
                otpEdit.getText().toString().trim(),
                userNameEdit.getText().toString().trim(),
                emailEdit.getText().toString().trim());
        currentTask.execute();
    }

    /**
     * Any earlier error is cleared before the current step validates its input again.
     */
    private void onNextClicked() {
        showError(null);
        int currentState;
        // onCreate sets state before the button listener can fire, and a switch on a null String
        // would throw a NullPointerException.
        switch (state) {
            case STATE_PHONE_NO:
                currentState = 0;
                break;
            case STATE_OTP:
                currentState = 1;
                break;
            case STATE_USERNAME_LIST:
                currentState = 2;
                break;
            case STATE_CHOSE_USERNAME:
                currentState = 3;
                break;
            default:
                currentState = -1;
                break;
        }

        switch (currentState) {
            case 0:
                List<String> errorMessages = new ArrayList<>();
                // The empty check comes first, so at most one of the two messages is ever added.
                if (TextUtils.isEmpty(mobileNoEdit.getText())) {
                    errorMessages.add(getString(R.string.mobile_no_required));
                } else if (!ViewUtils.isValidMobileNo(mobileNoEdit.getText().toString().trim())) {
                    errorMessages.add(getString(R.string.msg_invalid_mobile_no));
                }

                if (errorMessages.size() > 0) {
                    showErrors(errorMessages);
                    return;
                } else {
                    // The keyboard is hidden only after validation passes, so it stays open while
                    // the user corrects the number.
                    ViewUtils.hideKeyboard(getWindow().getDecorView());
                    requestOtp();
                }
                break;
            case 1:
                List<String> errorMessagesForOtp = new ArrayList<>();
                if (TextUtils.isEmpty(otpEdit.getText())) {
                    errorMessagesForOtp.add(getString(R.string.otp_required));
                }

                if (errorMessagesForOtp.size() > 0) {
                    showErrors(errorMessagesForOtp);
                    return;
                } else {
                    ViewUtils.hideKeyboard(getWindow().getDecorView());
                    verifyOtp();
                }
                break;


            case 2:
                // Takes the first checked row; the view holder unchecks all others on each tap, so
                // at most one can be checked.
                UserNameItem selected = null;
                for (UserNameItem buf : getUsernameAdapter().getItems()) {
                    if (buf.isChecked()) {
                        selected = buf;
                        break;
                    }
                }
                // With nothing checked, Next does nothing and shows no error.
                if (selected != null)
                    startLogin(selected.originalName);
                break;
            case 3:
                List<String> errorsForChoseUserName = new ArrayList<>();
                String username = userNameEdit.getText().toString().trim();
                // A letter followed by 5 to 14 letters or digits, so 6 to 15 characters in all:
                // "a12345" passes, while "1abcde" (leading digit) and "abc12" (five characters)
                // fail.
                if (!username.matches("^[a-zA-Z][a-zA-Z0-9]{5,14}$")) {
                    errorsForChoseUserName.add(TextFormatter.format(getString(R.string.msg_invalid_username)));
                }

                if (errorsForChoseUserName.size() > 0) {
                    showErrors(errorsForChoseUserName);
                    return;
                }
                startRegister();
                break;
        }

    }

    /**
     * Repeats the phone-step check for the resend button, so a resend validates the number in the
     * mobile field even though that field is hidden in the code step.
     */
    private void validateMobileAndRequestOtp() {
        List<String> errorMessages = new ArrayList<>();
        if (TextUtils.isEmpty(mobileNoEdit.getText())) {
            errorMessages.add(getString(R.string.mobile_no_required));
        } else if (!ViewUtils.isValidMobileNo(mobileNoEdit.getText().toString().trim())) {
            errorMessages.add(getString(R.string.msg_invalid_mobile_no));
        }

        if (errorMessages.size() > 0) {
            showErrors(errorMessages);
            return;
        } else {
            ViewUtils.hideKeyboard(getWindow().getDecorView());
            requestOtp();
        }
    }

    /**
     * Used by both the first request and every resend; it only cancels the old task, and
     * RequestOtpTask.onSuccess starts a new countdown.
     */
    private void requestOtp() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new RequestOtpTask(mobileNoEdit.getText().toString().trim());
        currentTask.execute();
    }

    /**
     * Stopping the countdown here leaves the resend button disabled while the code is checked;
     * VerifyOtpTask.onFailure starts a new countdown for the ordinary error case.
     */
    private void verifyOtp() {
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new VerifyOtpTask(mobileNoEdit.getText().toString().trim(), otpEdit.getText().toString().trim());
        currentTask.execute();
    }

    private void startResendCountdown() {
        // Counts 120 000 ms and ticks about once per second; onFinish re-enables the resend button
        // that updateStateView disabled for the code step.
        resendTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                try {
                    // For 95 000 ms left, the seconds value is 95 − 60 = 35 and the minutes value
                    // is 1, so the inner format gives "35 : 1", which is passed through
                    // TextFormatter twice and placed into the resend_otp_time string.
                    resendButton.setText(String.format(Locale.US, getString(R.string.resend_otp_time), TextFormatter.format(TextFormatter.format(String.format(Locale.US, "%02d : %d",
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                    )))));
                } catch (Exception e) {
                    logger.error("unable to notify countDown", e);
                }
            }

            // Restores the enabled look and the resend label once the two minutes pass, with the
            // colours chosen by apiVersion.
            public void onFinish() {
                try {
                    resendButton.setBackgroundResource(R.drawable.global_bg_btn);
                    resendButton.setTextColor(Constants.apiVersion == 2 ? ContextCompat.getColor(SignInUpActivity.this, R.color.title_color) : ContextCompat.getColor(SignInUpActivity.this, R.color.global_first_color));
                    resendButton.setText(R.string.resend_otp);
                    resendButton.setEnabled(true);
                    resendButton.setTextColor(ContextCompat.getColor(SignInUpActivity.this, Constants.apiVersion == 2 ? android.R.color.white : R.color.global_first_color));
                } catch (Exception e) {
                    logger.error("unable to notify countDown", e);
                }
            }
        }.start();
    }

    /**
     * Requests a code for the trimmed mobile number; its reply is not read, and reaching onSuccess
     * is enough to move on.
     */
    private class RequestOtpTask extends ResultTask<Void, Void, SonSign> {
        String mobileNo;

        RequestOtpTask(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        @Override
        protected SonSign doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().getSignByToken(mobileNo);
        }

        @Override
        protected void onSuccess(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);

            // Moving to the code step disables the resend button in updateStateView, and the
            // countdown started here is what enables it again.
            state = STATE_OTP;
            updateStateView();
            startResendCountdown();
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing()) return;
            setProgressVisible(false);
            // ViewUtils.getErrorMessage builds the shown text from the failed reply; the screen
            // stays on the phone step.
            showError(ViewUtils.getErrorMessage(SignInUpActivity.this, result));


        }

        @Override
        protected void onPreExecute() {
            // The SMS retriever is started in onPreExecute, ahead of the service call, so the
            // receiver is listening before the code can arrive.
            registerOtpReceiver();
            setProgressVisible(true);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

    }

    /**
     * Submits the number and code with no username or email, plus the messaging registration id;
     * the reply decides whether the user signs in, picks a username or creates one.
     */
    private class VerifyOtpTask extends ResultTask<Void, Void, SonSign> {
        String mobileNo, otpCode;

        VerifyOtpTask(String mobileNo, String otpCode) {
            this.otpCode = otpCode;
            this.mobileNo = mobileNo;
        }

        @Override
        protected SonSign doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().signRequest(
                    mobileNo, otpCode, null, null,
                    CloudMessagingHelper.getRegistrationId());
        }

        @Override
        protected void onSuccess(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            // A non-empty username list takes priority; a reply with a ticket and a username signs
            // in directly; any other reply only hides the progress and leaves the screen on the
            // code step.
            if (signResult.getUserNames() != null && signResult.getUserNames().size() > 0) {
                sign = signResult;
                state = STATE_USERNAME_LIST;
                updateStateView();
            } else if (signResult.getTicket() != null && signResult.getUserName() != null) {
                AccountUtil.signIn(signResult, getIntent().getExtras());
            }
        }

        @Override
        protected void onFailure(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            // Error code 169 moves to the username form, and no countdown is restarted on that
            // path.
            if (signResult.getErrorCode() == 169) {
                state = STATE_CHOSE_USERNAME;
                updateStateView();
            } else {
                showError(ViewUtils.getErrorMessage(SignInUpActivity.this, signResult));
                // The countdown was stopped when the code was submitted; it runs again so that
                // its onFinish re-enables resend.
                startResendCountdown();
            }
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

    }

    /**
     * Creates an account with the chosen username and an optional email for the number and code
     * that were already entered.
     */
    private class RegisterTask extends ResultTask<Void, Void, SonSign> {
        String mobileNo, otpCode, username, email;

        RegisterTask(String mobileNo, String otpCode, String username, String email) {
            this.otpCode = otpCode;
            this.mobileNo = mobileNo;
            this.username = username;
            this.email = email;
        }

        @Override
        protected SonSign doInBackground(Void... params) {
            // The email is already trimmed, so a blank field arrives here as "" and is sent as
            // null.
            return JHubServiceClient.parsePublicKey().signRequest(
                    mobileNo, otpCode, username, email.length() > 0 ? email : null,
                    CloudMessagingHelper.getRegistrationId());
        }

        @Override
        protected void onSuccess(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            if (signResult.getTicket() != null && signResult.getUserName() != null) {
                AccountUtil.signIn(signResult, getIntent().getExtras());
            }

            // The event is tracked on every success, whether or not the reply carried a ticket and
            // username.
            EventTracker.trackEvent(SignInUpActivity.this, "register");
        }

        @Override
        protected void onFailure(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            showError(ViewUtils.getErrorMessage(SignInUpActivity.this, signResult));
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

    }

    /**
     * Signs in as one of the usernames listed for the number, re-sending the same number and code.
     */
    private class LoginTask extends ResultTask<Void, Void, SonSign> {
        String mobileNo, otpCode, userName;

        LoginTask(String mobileNo, String otpCode, String userName) {
            this.otpCode = otpCode;
            this.mobileNo = mobileNo;
            this.userName = userName;
        }

        @Override
        protected SonSign doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().signRequest(
                    mobileNo, otpCode, userName, null,
                    CloudMessagingHelper.getRegistrationId());
        }

        @Override
        protected void onSuccess(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);

            if (signResult.getTicket() != null && signResult.getUserName() != null) {
                AccountUtil.signIn(signResult, getIntent().getExtras());
            }
        }

        @Override
        protected void onFailure(SonSign signResult) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            showError(ViewUtils.getErrorMessage(SignInUpActivity.this, signResult));
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

    }

    /**
     * Registered in onResume for the net.melsafen.jhub.SIGNIN action under the app's receiver
     * permission; any such broadcast ends the screen with RESULT_OK.
     */
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SignInUpActivity.this.setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Reads the "otpCode" extra into the code field and moves the cursor to its end; a broadcast
     * with no extras is ignored.
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                otpEdit.setText(extras.getString("otpCode"));
                otpEdit.setSelection(otpEdit.getText().length());
            }
        }
    };

    /**
     * Runs on every code request, including resends; unregistering before registering stops the
     * receiver from being registered twice, and if the retriever fails to start it is just
     * unregistered.
     */
    private void registerOtpReceiver() {
        Task<Void> task = SmsRetriever.getClient(SignInUpActivity.this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ViewUtils.unregisterReceiverSafely(SignInUpActivity.this, otpReceiver);
                registerReceiver(otpReceiver, new IntentFilter("SET_OTP_CODE"),
                        JHubApp.me.getReceiverPermission(), null);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ViewUtils.unregisterReceiverSafely(SignInUpActivity.this, otpReceiver);
            }
        });
    }

    /**
     * Each case sets the visibility of every step layout and the resend button, so nothing from
     * the previous step stays on screen.
     */
    private void updateStateView() {
        int currentState;
        switch (state) {
            case STATE_PHONE_NO:
                currentState = 0;
                break;
            case STATE_OTP:
                currentState = 1;
                break;
            case STATE_USERNAME_LIST:
                currentState = 2;
                break;
            case STATE_CHOSE_USERNAME:
                currentState = 3;
                break;
            default:
                currentState = -1;
                break;
        }

        switch (currentState) {
            case 0:
                phoneLayout.setVisibility(View.VISIBLE);
                agreementLayout.setVisibility(View.VISIBLE);
                otpLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                choseUsernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.continue_);
                break;
            case 1:
                otpLayout.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                // Disabled and greyed until the countdown's onFinish runs.
                resendButton.setEnabled(false);
                resendButton.setBackgroundResource(R.drawable.btn_diactive);
                resendButton.setTextColor(ContextCompat.getColor(SignInUpActivity.this, R.color.gray_500));
                phoneLayout.setVisibility(View.GONE);
                agreementLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                choseUsernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.ok);
                TextView otpText = (TextView) findViewById(R.id.otp_sent);
                // The number is read straight from the mobile field and passed through
                // TextFormatter before it is placed in the otp_sent string.
                otpText.setText(String.format(Locale.US, getString(R.string.otp_sent), TextFormatter.format(mobileNoEdit.getText().toString())));
                break;
            case 2:
                titleText.setText(R.string.sign_in);
                usernameLayout.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.GONE);
                agreementLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                choseUsernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.ok);
                TextView usernameList = (TextView) findViewById(R.id.chose_username);
                usernameList.setText(String.format(Locale.US, getString(R.string.username_list), TextFormatter.format(mobileNoEdit.getText().toString())));
                // A new adapter is built from the stored reply each time, so every row starts
                // unchecked.
                UserNameAdapter userNameAdapter = new UserNameAdapter(sign.getUserNames());
                RecyclerView recyclerView = getRecyclerView();
                // Vertical scrolling is turned off and nested scrolling disabled so the list lays
                // out at full height inside the NestedScrollView.
                recyclerView.setLayoutManager(new LinearLayoutManager(this) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                recyclerView.setAdapter(userNameAdapter);
                recyclerView.setNestedScrollingEnabled(false);
                // The cache size equals the number of usernames, so every row's view can stay
                // cached instead of being recycled.
                recyclerView.setItemViewCacheSize(sign.getUserNames().size());
                break;
            case 3:
                titleText.setText(R.string.sign_out);
                choseUsernameLayout.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.GONE);
                agreementLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.ok);
                break;
        }

    }

    /**
     * The cast assumes the adapter set in the list step; before that step the RecyclerView has no
     * adapter and this returns null.
     */
    protected UserNameAdapter getUsernameAdapter() {
        return (UserNameAdapter) getRecyclerView().getAdapter();
    }

    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);
        ActivityThemeHelper.applyTranslucentStatus(this);
        setContentView(R.layout.sign_in_up_activity);


        titleText = (TextView) findViewById(R.id.textTitle);
        titleText.setText(R.string.sign_in_up);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        resendButton = (Button) findViewById(R.id.btnResend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateMobileAndRequestOtp();
            }
        });

        nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        agreementText = (TextView) findViewById(R.id.textAgreement);
        ugcAgreementText = (TextView) findViewById(R.id.ugcAgreement);
        agreementLayout = (LinearLayout) findViewById(R.id.agreement);

        phoneLayout = (LinearLayout) findViewById(R.id.state_phone);
        otpLayout = (LinearLayout) findViewById(R.id.state_otp);
        usernameLayout = (LinearLayout) findViewById(R.id.state_username);
        choseUsernameLayout = (LinearLayout) findViewById(R.id.state_chose_username);

        // The agreement text is a resource string followed by inline anchor markup whose link
        // points at html/signup_terms.html, and HtmlLinkText.fromHtml turns it into clickable
        // text.
        agreementText.setText(HtmlLinkText.fromHtml(this,
                getString(R.string.sighUp_in_parshub) +
                        "        <a href='parshub://help?title=title&html=html/signup_terms.html'>" +
                        "            \u0634\u0631\u0627\u06cc\u0637 \u0639\u0645\u0648\u0645\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u062e\u062f\u0645\u0627\u062a \u0648 \u0633\u06cc\u0627\u0633\u062a \u062d\u0641\u0638 \u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc \u06a9\u0627\u0631\u0628\u0631\u0627\u0646" +
                        "        </a>" +
                        "        \u0627\u0633\u062a.", 63));

        agreementText.setLinksClickable(true);
        // A tap anywhere on the text opens HelpActivity with the same terms page, using the asset
        // path as a parameter.
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInUpActivity.this, HelpActivity.class);
                intent.putExtra("PARAM_TITLE", getString(R.string.parshub_signup_rules));

                intent.putExtra("PARAM_ASSET_RES", "html/signup_terms.html");

                startActivity(intent);
            }
        });


        // The second agreement is built and made clickable only when apiVersion is 2; otherwise
        // its view is hidden.
        if (Constants.apiVersion == 2) {
            ugcAgreementText.setText(HtmlLinkText.fromHtml(this,
                    getString(R.string.sighUp_in_parshub) +
                            "        <a href='parshub://help?title=title&html=html/ugc_terms.html'>" +
                            "            \u0634\u0631\u0627\u06cc\u0637 \u0627\u062e\u062a\u0635\u0627\u0635\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u062e\u062f\u0645\u0627\u062a" +
                            "        </a>" +
                            "        \u0627\u0633\u062a.", 63));

            ugcAgreementText.setLinksClickable(true);
            ugcAgreementText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SignInUpActivity.this, HelpActivity.class);
                    intent.putExtra("PARAM_TITLE", getString(R.string.parshub_signup_rules));

                    intent.putExtra("PARAM_ASSET_RES", "html/ugc_terms.html");

                    startActivity(intent);
                }
            });

        } else {
            ugcAgreementText.setVisibility(View.GONE);
        }

        mobileNoEdit = (EditText) findViewById(R.id.mobileNo);
        // Puts the cursor after any number already in the field.
        mobileNoEdit.setSelection(mobileNoEdit.getText().length());
        otpEdit = (EditText) findViewById(R.id.otpNo);
        userNameEdit = (EditText) findViewById(R.id.userName);
        emailEdit = (EditText) findViewById(R.id.email);
        // state is set before fetchMessageInto and updateStateView run, because updateStateView
        // switches on it.
        state = STATE_PHONE_NO;

        if (Constants.apiVersion == 2) {
            fetchMessageInto(mobileNoEdit);
        }
        updateStateView();
    }

    /**
     * name and originalName start out the same; name is what a row shows, and originalName is what
     * startLogin sends.
     */
    private class UserNameItem {

        private String name;
        private String originalName;
        private boolean checked;

        public UserNameItem(String name) {
            this.name = name;
            this.originalName = name;
            checked = false;
        }

        public String getName() {
            return name;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }
    }

    protected class UserNameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatCheckedTextView checkedText;
        private UserNameItem item;
        private View cardSelector;

        private UserNameViewHolder(View itemView) {
            super(itemView);
            checkedText = (AppCompatCheckedTextView) itemView.findViewById(R.id.textTitle);
            cardSelector = itemView.findViewById(R.id.cardSelector);
            cardSelector.setOnClickListener(this);
            // Looks up the theme's single-choice indicator; if the attribute does not resolve, the
            // id is -1 and the default check mark is kept, and the TypedArray is recycled either
            // way.
            int[] attrs = new int[]{android.R.attr.listChoiceIndicatorSingle};
            TypedArray ta = getTheme().obtainStyledAttributes(attrs);
            int checkMarkRes = ta
                    .getResourceId(0, -1);
            if (checkMarkRes != -1) {
                checkedText.setCheckMarkDrawable(
                        AppCompatResources.getDrawable(SignInUpActivity.this, checkMarkRes));
            }
            ta.recycle();
        }

        /**
         * Only the item is stored here; the adapter sets the row's text and check state right
         * after this call.
         */
        public void bind(UserNameItem item) {
            this.item = item;

        }

        @Override
        public void onClick(View v) {
            // The new value is computed before all items are cleared, so tapping the checked row
            // unchecks it and leaves nothing selected, while tapping another row moves the
            // selection to it.
            boolean checked = !item.isChecked();
            for (UserNameItem buf : getUsernameAdapter().getItems()) {
                buf.setChecked(false);
            }
            item.setChecked(checked);
            checkedText.setChecked(checked);
            // A full refresh rebinds every row so the other rows show their cleared check marks.
            getUsernameAdapter().notifyDataSetChanged();
        }

    }

    private class UserNameAdapter extends RecyclerView.Adapter<UserNameViewHolder> {

        protected List<UserNameItem> items = new ArrayList<>();

        /**
         * Each username becomes an unchecked item; it is only called with a list that
         * VerifyOtpTask has already found to be non-null and non-empty.
         */
        public UserNameAdapter(List<String> list) {
            List<UserNameItem> buf = new ArrayList<>();
            for (String title : list) {
                buf.add(new UserNameItem(title));
            }
            items = buf;
        }

        /**
         * Text and check state are both set from the item, so a recycled row never shows another
         * row's selection.
         */
        @Override
        public void onBindViewHolder(UserNameViewHolder holder, int position) {
            UserNameItem item = items.get(position);
            holder.bind(item);
            holder.checkedText.setText(item.getName());
            boolean checked = item.isChecked();
            holder.checkedText.setChecked(checked);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public UserNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View buf = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_username, parent, false);
            return new UserNameViewHolder(buf);
        }

        public List<UserNameItem> getItems() {
            return items;
        }

    }

    /**
     * The countdown is cancelled so its callbacks stop touching the views; otpReceiver is
     * registered only after the retriever starts, so it may not be registered at this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
        ViewUtils.unregisterReceiverSafely(this, signInReceiver);
        ViewUtils.unregisterReceiverSafely(this, otpReceiver);
    }

    /**
     * signInReceiver is registered on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(signInReceiver, new IntentFilter("net.melsafen.jhub.SIGNIN"),
                JHubApp.me.getReceiverPermission(), null);

        // an account already exists: go to the profile instead
        if (AccountUtil.getAccount() != null) {
            // The pending task is cancelled before the screen hands over to the profile and
            // finishes.
            if (currentTask != null)
                currentTask.cancel(true);
            startActivity(new Intent(this, ProfileSlidingTabsActivity.class));
            finish();
        }
    }
}
