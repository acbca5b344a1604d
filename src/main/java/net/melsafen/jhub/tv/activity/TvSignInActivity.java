/*
 * Runs a TV sign-in wizard built from leanback guided steps stacked on one activity. PhoneStep
 * sends the phone number. OtpStep sends that phone with the code the user types. UserNameStep
 * appears only when the server returns user names, and it sends the one picked. Each step keeps
 * its inputs in fragment arguments and runs a single background ResultTask; on success the task
 * either pushes the next step or calls AccountUtil.signIn. Results that arrive after the step's
 * activity is gone or finishing are dropped. The activity finishes itself when an account already
 * exists on resume, or when a broadcast for the sign-in action arrives.
 */
package net.melsafen.jhub.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class TvSignInActivity extends FragmentActivity {

    /**
     * Closes the whole wizard, with every stacked step, when a broadcast for the action registered
     * in onResume arrives.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TvSignInActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Activity is shown, show the PhoneStep if it is not already done.
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the step stack itself, so adding here
            // again would stack a second PhoneStep.
            GuidedStepSupportFragment.addAsRoot(this, new PhoneStep(), android.R.id.content);
        }
    }

    /**
     * First step: collects the phone number and sends it with getSignByToken. On success it pushes
     * an OtpStep for that number.
     */
    public static class PhoneStep extends GuidedStepSupportFragment {
        /**
         * The request in flight for this step, kept so that a second Continue press can cancel it
         * before starting another.
         */
        private ResultTask<Void, Void, ? extends SonSuccess> signInTask;

        public PhoneStep() { }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Example_Leanback_GuidedStep_First;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.sign_in_up);
            String breadcrumb = getString(R.string.sighUp_in_parshub).concat(" \u0634\u0631\u0627\u06cc\u0637 \u0639\u0645\u0648\u0645\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u062e\u062f\u0645\u0627\u062a \u0648 \u0633\u06cc\u0627\u0633\u062a \u062d\u0641\u0638 \u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc \u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0627\u0633\u062a.");
            String description = null;
            // Guidance takes title, description, breadcrumb and icon in that order. The text named
            // breadcrumb is therefore shown as the description, and no breadcrumb is set.
            return new GuidanceStylist.Guidance(title, breadcrumb, description, null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Editable phone number field
            String title = getString(R.string.insert_phone_no);
            // Action 1 is the editable field. Leanback stores the typed text in its title, which
            // starts empty, while the prompt is shown as its description.
            GuidedAction.Builder builder = new GuidedAction.Builder(getContext())
                    .id(1L)
                    .editable(true)
                    .title("")
                    .editInputType(8192)
                    .description(title);
            actions.add(builder.build());

            // Continue button
            title = getString(R.string.continue_);
            // Action 2 is the Continue button that onGuidedActionClicked checks for.
            builder = new GuidedAction.Builder(getContext())
                    .id(2L)
                    .title(title);
            actions.add(builder.build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Acts only on action 2, and only when the field at index 0 holds text. This relies on
            // the field being added first in onCreateActions. An empty field, or a click on the
            // field itself, does nothing.
            if (action.getId() == 2 && getActions().get(0).getTitle() != null && getActions().get(0).getTitle().toString().length() > 0) {
                submitPhone(getActions().get(0).getTitle().toString());
            }
        }

        private void submitPhone(String phone) {

            // Cancels any earlier request, so the step holds at most one task and the new one
            // replaces it.
            if (signInTask != null)
                signInTask.cancel(true);

            signInTask = new PhoneSubmitTask(phone);
            signInTask.execute();

        }

        /**
         * Carries the phone captured at submit time, not the field's current text. doInBackground
         * makes the request, and the result comes back through onSuccess or onFailure.
         */
        private class PhoneSubmitTask extends ResultTask<Void, Void, SonSign> {
            String phone;

            PhoneSubmitTask(String phone) {
                this.phone = phone;
            }

            @Override
            protected SonSign doInBackground(Void... params) {
                return JHubServiceClient.parsePublicKey().getSignByToken(phone);
            }

            @Override
            protected void showWarnings(List<String> warnings) { }

            @Override
            protected void onFailure(SonSign result) {
                // Results that arrive after the step has left its activity, or after that activity
                // has started finishing, are dropped.
                if (PhoneStep.this.getActivity() == null || PhoneStep.this.getActivity().isFinishing())
                    return;

                // Shows the message ViewUtils derives from the failed result. The step stays open
                // so the user can try again.
                Toaster.makeText(PhoneStep.this.getContext(), ViewUtils.getErrorMessage(PhoneStep.this.getContext(), result), 0).show();
            }

            @Override
            protected void onSuccess(SonSign result) {
                if (PhoneStep.this.getActivity() == null || PhoneStep.this.getActivity().isFinishing())
                    return;

                // Pushes OtpStep onto the same fragment manager and hands it the phone this task
                // was built with.
                GuidedStepSupportFragment.add(PhoneStep.this.getFragmentManager(), new OtpStep(phone));
            }
        }
        
    }

    /**
     * Second step: sends the phone with the code the user types. The result either lists user
     * names, which leads to UserNameStep, or signs in directly.
     */
    public static class OtpStep extends GuidedStepSupportFragment {
        private String phone;
        private ResultTask<Void, Void, ? extends SonSuccess> signInTask;

        // The system recreates a step through this constructor; the phone comes back from the
        // arguments in onCreate.
        public OtpStep() {
        }

        public OtpStep(String phone) {
            Bundle arguments = new Bundle();
            arguments.putString("phone", phone);
            setArguments(arguments);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Throws if the step has no arguments, and only the phone constructor sets them.
            phone = getArguments().getString("phone");
            super.onCreate(savedInstanceState);
        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Example_Leanback_GuidedStep;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Fills the phone, formatted by TextFormatter, into the otp_sent_s template. Locale.US
            // fixes any locale-dependent formatting in that template.
            String title = String.format(Locale.US, getString(R.string.otp_sent_s), TextFormatter.formatPhone(phone));
            String breadcrumb = null;
            // With Guidance's order of title, description, breadcrumb and icon, this text is shown
            // as the description and no title is set.
            return new GuidanceStylist.Guidance(null, title, breadcrumb, null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Editable code field
            String title = getString(R.string.enter_code);
            // Same layout as the phone step: action 1 is the code field, whose title receives the
            // typed text, and action 2 confirms.
            GuidedAction.Builder builder = new GuidedAction.Builder(getContext())
                    .id(1L)
                    .editable(true)
                    .title("")
                    .editInputType(8192)
                    .description(title);
            actions.add(builder.build());

            // Confirm button
            title = getString(R.string.ok);
            builder = new GuidedAction.Builder(getContext())
                    .id(2L)
                    .title(title);
            actions.add(builder.build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Same guard as in PhoneStep: only the confirm button, with a non-empty code, sends
            // anything.
            if (action.getId() == 2 && getActions().get(0).getTitle() != null && getActions().get(0).getTitle().toString().length() > 0) {
                submitOtp(getActions().get(0).getTitle().toString());
            }
        }

        private void submitOtp(String code) {

            // Replaces any verification still running, as in PhoneStep.
            if (signInTask != null)
                signInTask.cancel(true);

            signInTask = new OtpVerifyTask(phone, code);
            signInTask.execute();

        }

        private class OtpVerifyTask extends ResultTask<Void, Void, SonSign> {
            String phone, code;

            OtpVerifyTask (String phone, String code) {
                this.code = code;
                this.phone = phone;
            }

            @Override
            protected SonSign doInBackground(Void... params) {
                // Sends phone, code and the registration id from CloudMessagingHelper. SignInTask
                // calls the same method with a user name in the second position and the code in
                // the third.
                return JHubServiceClient.parsePublicKey().signRequest(phone, code, null, null, CloudMessagingHelper.getRegistrationId());
            }

            @Override
            protected void showWarnings(List<String> warnings) { }

            @Override
            protected void onFailure(SonSign result) {
                if (OtpStep.this.getActivity() == null || OtpStep.this.getActivity().isFinishing())
                    return;

                // Error code 169 is passed over without a toast, while any other code shows the
                // derived message. A null error code would throw here when unboxed.
                if (result.getErrorCode().intValue() != 169)
                    Toaster.makeText(OtpStep.this.getContext(), ViewUtils.getErrorMessage(OtpStep.this.getContext(), result), 0).show();
            }

            @Override
            protected void onSuccess(SonSign result) {
                if (OtpStep.this.getActivity() == null || OtpStep.this.getActivity().isFinishing())
                    return;

                // A non-empty user name list takes priority and opens the chooser with the whole
                // result. Failing that, a result with both a ticket and a user name signs in at
                // once with no extras. Anything else leaves the step open with no message.
                if (result.getUserNames() != null && result.getUserNames().size() > 0)
                    GuidedStepSupportFragment.add(OtpStep.this.getFragmentManager(), new UserNameStep(result, phone, code));
                else if (result.getTicket() != null && result.getUserName() != null)
                    AccountUtil.signIn(result, null);
            }
        }

    }

    /**
     * Third step: lists the user names from the OtpStep result and signs in with the one the user
     * picks.
     */
    public static class UserNameStep extends GuidedStepSupportFragment {
        private String phone, userName;
        private ResultTask<Void, Void, ? extends SonSuccess> signInTask;
        /**
         * The OtpStep result, which onCreateActions needs to list the names.
         */
        private SonSign sign;

        public UserNameStep() {
        }

        public UserNameStep(SonSign sign, String phone, String code) {
            Bundle arguments = new Bundle();
            // The whole result fits in the arguments Bundle only because SonSign is Serializable.
            arguments.putSerializable("sign", sign);
            arguments.putString("phone", phone);
            arguments.putString("code", code);
            setArguments(arguments);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Read before super.onCreate, because the base onCreate builds the actions and
            // onCreateActions reads sign. Read any later, sign would still be null there.
            sign = (SonSign) getArguments().getSerializable("sign");
            userName = getArguments().getString("code");
            phone = getArguments().getString("phone");
            super.onCreate(savedInstanceState);
        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Example_Leanback_GuidedStep_First;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = String.format(Locale.US, getString(R.string.username_list_s), TextFormatter.formatPhone(phone));
            String breadcrumb = null;
            return new GuidanceStylist.Guidance(null, title, breadcrumb, null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // One action per user name of the account
            for (String userName : sign.getUserNames()) {
                GuidedAction.Builder builder = new GuidedAction.Builder(getContext())
                        .title(userName)
                        .id(new Random().nextInt());
                actions.add(builder.build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The clicked name goes to submitCode, which passes it to SignInTask as its code
            // argument.
            if (action.getTitle() != null && action.getTitle().toString().length() > 0)
                submitCode(action.getTitle().toString());
        }

        private void submitCode(String code) {

            if (signInTask != null)
                signInTask.cancel(true);

            // Each pick cancels the previous request. userName here is the value read from the
            // "code" argument in onCreate.
            signInTask = new SignInTask(phone, userName, code);
            signInTask.execute();
        }

        private class SignInTask extends ResultTask<Void, Void, SonSign> {
            String phone, userName, code;

            SignInTask(String phone, String userName, String code) {
                this.userName = userName;
                this.phone = phone;
                this.code = code;
            }

            @Override
            protected SonSign doInBackground(Void... params) {
                return JHubServiceClient.parsePublicKey().signRequest(phone, userName, code, null, CloudMessagingHelper.getRegistrationId());
            }

            @Override
            protected void showWarnings(List<String> warnings) { }

            @Override
            protected void onFailure(SonSign result) {
                if (UserNameStep.this.getActivity() == null || UserNameStep.this.getActivity().isFinishing())
                    return;

                Toaster.makeText(UserNameStep.this.getContext(), ViewUtils.getErrorMessage(UserNameStep.this.getContext(), result), 0).show();
            }

            @Override
            protected void onSuccess(SonSign result) {
                if (UserNameStep.this.getActivity() == null || UserNameStep.this.getActivity().isFinishing())
                    return;

                // Signs in only when both a ticket and a user name came back, and forwards the
                // activity's launch extras to AccountUtil. An incomplete result leaves the chooser
                // open with no message.
                if (result.getTicket() != null && result.getUserName() != null)
                    AccountUtil.signIn(result, UserNameStep.this.getActivity().getIntent().getExtras());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume with JHubApp's receiver permission, so only senders holding
        // that permission can trigger finish.
        registerReceiver(finishReceiver, new IntentFilter("net.melsafen.jhub.SIGNIN"), JHubApp.me.getReceiverPermission(), null);

        // If an account already exists, the wizard closes at once.
        if (AccountUtil.getAccount() != null)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the registration made in onResume.
        ViewUtils.unregisterReceiverSafely(this, finishReceiver);
    }

}
