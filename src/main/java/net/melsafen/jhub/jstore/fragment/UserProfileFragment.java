/*
 * Shows and edits the signed-in user's profile inside a ProfileSlidingTabsActivity, whose ticket
 * is passed to the service calls that need a session. LoadProfileTask fetches the profile into the
 * profile field, bindProfileView fills a ProfileForm from it and wires the edit icons, and
 * saveProfile validates the form before SaveProfileTask submits it. Every network action runs as a
 * ResultTask stored in the shared loadTask, and each method that starts one cancels whatever task
 * is there first, so at most one is tracked at a time. Phone-number verification chains a number
 * dialog, a phone-state permission request with code 1246, a verification task, and a code dialog
 * that an SMS-retriever broadcast can fill in.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;

import common.core.annotation.ScreenName;
import app.download.http.CacheUtils;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.SonConfig;
import net.melsafen.jhub.json.SonConfigList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.form.ProfileForm;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.DialogInputListener;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.ui.DateInput;
import net.melsafen.ui.ListItem;

/**
 * Needs a ProfileSlidingTabsActivity host, which supplies the session ticket that the tasks below
 * send.
 */
@ScreenName("UserProfile") public class UserProfileFragment extends BaseFragment {

	/**
	 * Fills the screen from the loaded profile, or hides the scroller while profile is null. It
	 * runs after a load succeeds and again after a save has cleared profile. In that second case
	 * it hides the form until the refetch binds it again. It does nothing once the fragment is
	 * inactive.
	 */
	private void bindProfileView() {
		if( !isActive() )
			return;
		View scroller = getView().findViewById(R.id.scroller);

		if (profile != null) {
            TextView textLabelBirthEditable = (TextView) getView().findViewById(R.id.textLabelBirthEditable);
            
			// The message view is shown only while the profile has no introduction value.
			if( profile.getIntroduction() != null )
				getView().findViewById(R.id.message).setVisibility(View.GONE);
			else
				getView().findViewById(R.id.message).setVisibility(View.VISIBLE);
			
			// populate
			ProfileForm profileForm = new ProfileForm(getView());
			// Option ids are list indexes: label i gets id i, and findOptionId maps the stored
			// server value to its index in the matching data array. Each label array and its data
			// array must therefore list the same choices in the same order.
			profileForm.setEducationList(educationOptions());
			profileForm.setIntrodcutionList(introductionOptions());
			profileForm.setSexList(sexOptions());
			// A missing birth date shows today's date rather than an empty field.
			profileForm.setBirthDate(profile.getBirthDate() != null ? new Date(profile.getBirthDate()) : new Date());
			profileForm.setUsername(profile.getUserName());
			profileForm.setEmail(profile.getEmail());
			profileForm.setMobileNo(profile.getCellPhoneNo());
			profileForm.setName(profile.getFirstName());
			profileForm.setFamily(profile.getLastName());
			// findOptionId returns null when the stored value is not in the data array, which
			// leaves that selection unset.
			profileForm.setEducationListId(findOptionId(profile.getEducation(), getResources().getStringArray(R.array.arr_education_list_data)));
			profileForm.setSexId(findOptionId(profile.getSex(), getResources().getStringArray(R.array.arr_sex_list_data)));
			profileForm.setIntrodcutionId(findOptionId(profile.getIntroduction(), getResources().getStringArray(R.array.arr_introduction_list_data)));
			profileForm.populateToView();
			// Only the "Real" profile type asks for education, sex and family name and labels the
			// date as a birth date. Any other type hides those rows and labels the same date input
			// as the registration date. getType must not be null here.
			if (profile.getType().equals("Real")) {
				getView().findViewById(R.id.linSpinEducation).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.linSpinSex).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.linEditFamily).setVisibility(View.VISIBLE);
				textLabelBirthEditable.setText(R.string.birthdate_starred);
				
			}
			else
			{
				getView().findViewById(R.id.linSpinEducation).setVisibility(View.GONE);
				getView().findViewById(R.id.linSpinSex).setVisibility(View.GONE);
				getView().findViewById(R.id.linEditFamily).setVisibility(View.GONE);
				

				textLabelBirthEditable.setText(R.string.register_date_starred);
			}
			
			// The edit panel, save button and scroller only appear once a profile has been bound;
			// the scroller starts hidden in onViewCreated.
			getView().findViewById(R.id.linEditPanel).setVisibility(View.VISIBLE);
			saveButton.setVisibility( View.VISIBLE);
            scroller.setVisibility( View.VISIBLE);
			if( Constants.TWO == 2 ) {
				getView().findViewById(R.id.linIrancell).setVisibility( View.VISIBLE);
				TextView editTelIrancell = (TextView) getView().findViewById(R.id.editTelIrancell);
                // Opens the number-entry dialog, whose input allows at most 11 characters, is
                // prefilled with "09" with the cursor after it, and is switched to digits.
                // requestOtpCode starts at once with that input. Confirming an unchanged number
                // does nothing. A different number must pass ViewUtils.isValidMobileNo to start
                // verification; otherwise the dialog shows an error and stays open.
                OnClickListener enterMtnNoClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = DialogHelper.createInputDialog(getActivity(),
                                new DialogInputListener() {

                                    @Override
                                    public void onConfirm(final Dialog dialog,
                                                          String input) {
                                        // equals is called on the typed text, so a null stored
                                        // number simply counts as different.
                                        if (!input
                                                .equals(profile.getMtnNum())) {
                                            if (ViewUtils.isValidMobileNo(input))

                                                startMtnVerification(
                                                        dialog, input);
                                            else {
                                                showDialogError(
                                                        dialog,
                                                        getString(R.string.msg_invalid_mobile_no));
                                            }
                                        }
                                    }
                                }, getString(R.string.enterYourMtnNo),
                                getString(R.string.mtnConfirm));
                        dialog.show();

                        final EditText editInputText = (EditText) dialog
                                .findViewById(R.id.editInputText);
                        // setFilters replaces any filters the dialog already had with this single
                        // length cap of 11, which includes the prefilled "09".
                        InputFilter[] fArray = new InputFilter[1];
                        fArray[0] = new InputFilter.LengthFilter(11);
                        editInputText.setFilters(fArray);
                        editInputText.setText("09");
                        editInputText.setSelection(editInputText.getText()
                                .length());
                        setNumericInput(editInputText);

                        // Replaces loadTask with a RequestOtpTask, cancelling whatever task was
                        // running.
                        requestOtpCode(editInputText);
                    }
                };

                // Shows the stored number formatted, or a not-registered label when the profile
                // has none.
                if( profile.getMtnNum() != null )
					editTelIrancell.setText(TextFormatter.format(profile.getMtnNum()));
				else
					editTelIrancell.setText(R.string.not_registered);
				getView().findViewById(
						R.id.imgEditMtnNo)
						.setVisibility(View.VISIBLE);
				getView().findViewById(
						R.id.imgEditMtnNo)
						.setOnClickListener(enterMtnNoClickListener);

			}
			// The change-username icon is wired only while the profile says the name is still
			// changeable; otherwise the icon is hidden.
			if (profile.getChangeable())
			getView().findViewById(
					R.id.imgChangeUsername)
					.setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(
										View view) {
									Dialog dialog = DialogHelper
											.createInputDialog(
													getActivity(),
													new DialogInputListener() {

														@Override
														public void onConfirm(
																final Dialog dialog,
																String newUsername) {
															// A username must be a letter followed by 5 to 14
															// letters or digits, 6 to 15 characters in all.
															// "ab12cd" passes, while "1abcde" and "abcde" fail.
															// A null value skips the check.
															if(newUsername != null && !newUsername.matches("^[a-zA-Z][a-zA-Z0-9]{5,14}$"))
															{
																showDialogError(dialog, TextFormatter.format(getString(R.string.msg_invalid_username)));
															}
															else
															changeUsername(
																	dialog,
																	newUsername);

														}
													},
													null,
													getString(R.string.change)
															+ " "
															+ getString(R.string.username));
									// The dialog message is three strings joined by single spaces,
									// and s and e bound the middle string so only it is coloured.
									// For example, with lengths 7 and 12, s = 8 and e = 20, which
									// spans characters 8 to 19.
									SpannableString temp = new SpannableString(getString(R.string.youCan)+" "+getString(R.string.onlyForOneTime)+" "+getString(R.string.changeYourUsername));
									int s = getString(R.string.youCan).length()+1;
									int e = getString(R.string.onlyForOneTime).length()+s;
									temp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.discount_color)), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									((TextView)dialog.findViewById(R.id.dialog_message)).setText(temp);
									// The field caption starts hidden in the input dialog and is
									// shown here to label the new name.
									TextView textInputFieldName = (TextView)dialog.findViewById(R.id.textInputFieldName);
									textInputFieldName.setVisibility(View.VISIBLE);
									textInputFieldName.setText(R.string.newUsername);
									dialog.show();
								}
							});
			else
				getView().findViewById(R.id.imgChangeUsername).setVisibility(View.GONE);


			// Each of the three settings icons loads and edits the notification options of one
			// config type, named by the string passed to loadNotificationSettings.
			getView().findViewById(
					R.id.imgUserNameSetting)
					.setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(
										View view) {
									loadNotificationSettings("cloud");
								}
							});

			getView().findViewById(
					R.id.imgTelegramSetting)
					.setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(
										View view) {
									loadNotificationSettings("telegram");
								}
							});

			getView().findViewById(
					R.id.imgEmailSetting)
					.setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(
										View view) {
									loadNotificationSettings("email");
								}
							});

		} else {
            // Without a profile the scroller stays invisible, so an unfilled form is never offered
            // for editing.
            scroller.setVisibility( View.INVISIBLE);
		}
	}

	/**
	 * Validates the edited form and submits it only when no error was collected. The previous
	 * error text is cleared first, so a successful save leaves none shown.
	 */
	private void saveProfile() {
		showError(null);
		ProfileForm form = new ProfileForm(getView());
		form.populateToBean();

		boolean realType = profile.getType().equals("Real");

		// Index 0 of an option list counts as no choice. Education and sex are required only for
		// the Real type, while introduction is required for every type.
		if (realType && form.getEducationListId() == 0)
			form.getErrors().add(getString(R.string.empty_education));
		if (realType && form.getSexId() == 0)
			form.getErrors().add(getString(R.string.empty_sex));

		if (form.getIntrodcutionId() == 0)
			form.getErrors().add(getString(R.string.empty_introduction));
		// Only a non-empty email is validated, so a blank email is accepted.
		if (form.getEmail() != null
				&& !EmailValidator.getInstance().isValid(
						form.getEmail())
				&& form.getEmail() != null
				&& form.getEmail().length() > 0)
			form.getErrors().add(getString(R.string.msg_invalid_email));

		if (form.getName() != null
				&& !ViewUtils.isValidName(form
						.getName()))
			form.getErrors().add(getString(R.string.invalid_name));
		// The family row is hidden for other types, so its value is checked only for the Real
		// type.
		if (form.getFamily() != null
				&& realType
				&& !ViewUtils.isValidName(form
						.getFamily()))
			form.getErrors().add(getString(R.string.invalid_family));

		// With errors, the first one goes into the error text, every one is toasted, and nothing
		// is sent.
		List<String> errors = form.getErrors();
		if (errors != null && errors.size() > 0) {
			showErrors(errors);
			for (String e : errors) {
				Toaster.makeText(getActivity(), e, Toast.LENGTH_SHORT)
                        .show();
			}
			return;
		}

		// save to server.

		submitProfile(form);

	}

	/**
	 * Made visible once a profile is bound; its click runs saveProfile.
	 */
	private Button saveButton;

	/**
	 * The last profile from the server. It is null before the first load and right after a
	 * successful save, and bindProfileView hides the form while it is null.
	 */
	private SonSign profile;

	/**
	 * The textError view, found in onViewCreated; showError uses it, so it must be set before any
	 * load starts.
	 */
	private TextView errorText;

	/**
	 * Used as the force flag for the next loadIfPending and then cleared, so it affects only one
	 * load.
	 */
	private boolean reloadPending;

	/**
	 * Even with reloadPending false, this still fetches when profile is null, as after a save, but
	 * keeps a profile that is already loaded.
	 */
	private void loadIfPending() {
		loadProfile(reloadPending);
		reloadPending = false;
	}

	/**
	 * Retry and error state are cleared before deciding. When force is false and a profile is
	 * loaded, it stops there. Otherwise any running task is cancelled and a new LoadProfileTask
	 * replaces it.
	 */
	private void loadProfile(Boolean force) {
		if( !isActive() )
			return;
		showRetry(false, null);
		showError(null);
		// an already loaded profile is only fetched again when forced
		if( !force && profile != null )
			return;
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new LoadProfileTask();
		loadTask.execute();
	}

	/**
	 * Builds the education choices from the label array with label i given id i. saveProfile
	 * treats id 0 as nothing chosen, and submitProfile uses the id as an index into the data
	 * array.
	 */
	private ListItem[] educationOptions() {
		String[] arr_education_list_label = getResources().getStringArray(R.array.arr_education_list_label);
		ListItem[] result = new ListItem[arr_education_list_label.length];

		int i = 0;
		for (String s : arr_education_list_label) {
			result[i] = new ListItem();
			result[i].setId(Long.valueOf(i));
			result[i].setTitle(s);
			i++;
		}

		return result;
	}

	/**
	 * Same index-as-id scheme as educationOptions, over the introduction labels.
	 */
	private ListItem[] introductionOptions() {
		String[] arr_introduction_list_label = getResources().getStringArray(R.array.arr_introduction_list_label);
		ListItem[] result = new ListItem[arr_introduction_list_label.length];

		int i = 0;
		for (String s : arr_introduction_list_label) {
			result[i] = new ListItem();
			result[i].setId(Long.valueOf(i));
			result[i].setTitle(s);
			i++;
		}

		return result;

	}

	/**
	 * Same index-as-id scheme as educationOptions, over the sex labels.
	 */
	private ListItem[] sexOptions() {
		String[] arr_sex_list_label = getResources().getStringArray(R.array.arr_sex_list_label);
		ListItem[] result = new ListItem[arr_sex_list_label.length];

		int i = 0;
		for (String s : arr_sex_list_label) {
			result[i] = new ListItem();
			result[i].setId(Long.valueOf(i));
			result[i].setTitle(s);
			i++;
		}

		return result;

	}

	/**
	 * Fetches the profile with the session ticket in the background. Success stores it and binds
	 * the view; failure shows the retry strip with the error. The loading indicator is on while
	 * the task runs, and each callback returns early once the fragment is inactive.
	 */
	private class LoadProfileTask extends ResultTask<Object, Void, SonSign> {

		@Override
		protected SonSign doInBackground(Object... arg0) {
			return JHubServiceClient.parsePublicKey().getSignOf(getSessionToken());
		}

		@Override
		protected void onFailure(SonSign result) {
			if( !isActive() )
				return;
			showLoadError(result);
			setLoading(false);

		}

		@Override
		protected void onSuccess(SonSign result) {
			if( !isActive() )
				return;
			profile = result;
			bindProfileView();

			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			setLoading(true);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Started when the number dialog opens and holds that dialog's input. When the reply carries
	 * non-empty error detail text, that text replaces the input and the cursor moves to its end.
	 * Failures are ignored.
	 */
	private class RequestOtpTask extends ResultTask<Object, Void, SonSuccess> {
        EditText input;

        RequestOtpTask(EditText input) {
            this.input = input;
        }

        @Override
		protected SonSuccess doInBackground(Object... arg0) {
			return JHubServiceClient.parsePublicKey().ping();
		}

		@Override
		protected void onFailure(SonSuccess result) {
		}

		@Override
		protected void onSuccess(SonSuccess result) {
            if( !isActive() )
                return;
            if (result != null && result.getErrorDetail() != null && !result.getErrorDetail().isEmpty() && input != null) {
                input.setText(result.getErrorDetail());
                input.setSelection(input.getText().length());
            }

		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Verifies a typed phone number for the dialog that asked for it. The phone-state permission
	 * must be held before the task runs.
	 */
	private class MtnVerifyTask extends ResultTask<Object, Void, SonSuccess> {

		String mtnNumber;
		Dialog dialog;

		MtnVerifyTask(Dialog dialog, String mtnNumber) {
			this.mtnNumber = mtnNumber;
			this.dialog = dialog;
		}

		/**
		 * Either runs the task now or asks for READ_PHONE_STATE with request code 1246. The answer
		 * returns through onRequestPermissionsResult or onActivityResult. These then call
		 * runUpdateDeviceInfo, or this method again, on the same task held in loadTask.
		 */
		public void requestPhonePermissionThenVerify() {
			if (!PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
				PermissionHelper.requestPermissionOrExplain(UserProfileFragment.this, Manifest.permission.READ_PHONE_STATE, getString(R.string.phone_permission), 1246);
			}
			else {
				execute();
			}
		}


		/**
		 * Runs the task with the UpdateDeviceInfo marker, so doInBackground performs its extra
		 * steps before the number request.
		 */
		public void runUpdateDeviceInfo() {
			execute("UpdateDeviceInfo");
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {
			// device info is sent first when the task was started after the phone permission was granted
			if( params != null && params.length > 0 && params[0] != null && params[0].equals("UpdateDeviceInfo")) {
                // A non-zero error code stops here and becomes the result, so the number request
                // is never sent. Otherwise the account is refreshed, the cache cleared and cloud
                // messaging set up again before continuing.
                SonSuccess res = JHubServiceClient.parsePublicKey().deleteItem(getSessionToken());
				if (res.getErrorCode() != null && res.getErrorCode() != 0) {
                    log.error("update device info error code is  " + res.getErrorCode());
					return res;
				}
				AccountUtil.refreshAccount();
				CacheUtils.clear();
				CloudMessagingHelper.initCloudMessaging();
			}
			// Both paths end with this request for the typed number.
			return JHubServiceClient.parsePublicKey().getAccountByName(getSessionToken(), mtnNumber);
		}

		/**
		 * On failure the number dialog stays open with the service error shown in it.
		 */
		@Override
		protected void onFailure(SonSuccess result) {
			if( !isActive() )
				return;
			setDialogProgress(dialog, false);
			showDialogError(dialog, ViewUtils.getErrorMessage(getContext(), result));
		}

		/**
		 * On success the number dialog is replaced by the code dialog for the same number.
		 */
		@Override
		protected void onSuccess(SonSuccess result) {
			if( !isActive() )
				return;
			setDialogProgress(dialog, false);
			showOtpDialog(dialog, mtnNumber);
		}

		/**
		 * Shows the dialog's progress indicator and clears its old error before the request.
		 */
		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			setDialogProgress(dialog, true);
			showDialogError(dialog, null);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Submits the trimmed new username. On success the user is logged out, the new name is stored
	 * under PREFS_LATEST_USERNAME, and dismissing the confirmation message finishes the activity.
	 * On failure the dialog stays open with the error.
	 */
	private class ChangeUsernameTask extends ResultTask<Object, Void, SonSuccess> {

		String newUsername;
		Dialog dialog;

		ChangeUsernameTask(Dialog dialog, String newUsername) {
			this.newUsername = newUsername;
			this.dialog = dialog;
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {
			ReqSign reqSign = new ReqSign();
			reqSign.setUserName(newUsername.trim());
			return JHubServiceClient.parsePublicKey().verifySign(getSessionToken(),
					reqSign);
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if( !isActive() )
				return;
			setDialogProgress(dialog, false);
			showDialogError(dialog, ViewUtils.getErrorMessage(getContext(), result));
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if( !isActive() )
				return;
            setDialogProgress(dialog, false);
            dialog.dismiss();
            AccountUtil.removeAccountAndLogout(getActivity(), null, getSessionToken());
            PreferenceStore.putStringPref(getActivity(), "PREFS_LATEST_USERNAME", newUsername.trim());

            DialogHelper.showMessageWithDismiss(getActivity(),
                    getString(R.string.change) + " " + getString(R.string.username),
                    getString(R.string.usernameSuccefullyChangedNowLoggedOut),
                    new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
                            getActivity().finish();
                        }
					});
		}

		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			setDialogProgress(dialog, true);
			showDialogError(dialog, null);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Loads the notification options of one type and shows them in a multi-select OptionsDialog.
	 * Captions are displayed and names identify the options. An option starts ticked only when its
	 * value is exactly the string "true".
	 */
	private class LoadConfigsTask extends ResultTask<Object, Void, SonConfigList> {

        private String type;

        LoadConfigsTask(String type) {
            this.type = type;
        }

        @Override
		protected SonConfigList doInBackground(
				Object... params) {
			return JHubServiceClient.parsePublicKey().listConfigs(getSessionToken(), type);
		}

		@Override
		protected void onFailure(SonConfigList result) {
			if( !isActive() )
				return;
			Toaster.makeText(getActivity(), ViewUtils.getErrorMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
			setLoading(false);

		}

		@Override
		protected void onSuccess(final SonConfigList result) {
			if( !isActive() )
				return;
			if( result == null )
				return;

            String title = getString(R.string.notifSettings) + " ";
            if (type.equals("cloud")) {
                title += getString(R.string.market);
            } else if (type.equals("telegram")) {
                title += getString(R.string.telegram);
            } else if (type.equals("email")) {
                title += getString(R.string.email);
            }

            // Three lists built in the same order: captions to show, names to return, and the
            // names of options that are currently on.
            List<String> resultS = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (SonConfig c: result.getConfigs()) {
                labels.add(c.getCaption());
                names.add(c.getName());
                if (c.getValue() != null && c.getValue().equals("true")) {
                    resultS.add(c.getName());
                }
            }

            new OptionsDialog(getActivity(),
                    title,
                    result.getComment(),
                    labels,
                    names,
                    resultS,
                    new OptionsDialog.OnMultiSelectListener() {
                @Override
                public void onMultiSelected(
						List<Integer> result2,
						List<String> selected) {
                    // Every config is rewritten from the selection, not just the changed ones, and
                    // the whole list is saved. For example, with A on and B off, unticking A and
                    // ticking B saves A as "false" and B as "true".
                    for (SonConfig c: result.getConfigs()) {
                        c.setValue(selected.contains(c.getName()) ? "true" : "false");
                    }
                    // Replaces loadTask with a SaveConfigsTask.
                    saveNotificationConfigs(result.getConfigs());
                }
            }
            ).show();
			setLoading(false);

		}

		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			setLoading(true);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Sends the full config list back with the session ticket. It toasts the saved message on
	 * success or the service error on failure.
	 */
	private class SaveConfigsTask extends ResultTask<Object, Void, SonSuccess> {

		private List<SonConfig> configs;

		SaveConfigsTask(List<SonConfig> configs) {
			this.configs = configs;
		}

		@Override
		protected SonSuccess doInBackground(Object... arg0) {
			return JHubServiceClient.parsePublicKey()
					.saveConfigs(getSessionToken(), configs);
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if( !isActive() )
				return;
			Toaster.makeText(getActivity(), ViewUtils.getErrorMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
			setLoading(false);
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if( !isActive() )
				return;
			if( result == null )
				return;
			Toaster.makeText(getActivity(), R.string.save_profile_done, Toast.LENGTH_SHORT).show();
			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			setLoading(true);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Submits the request built by submitProfile behind a progress dialog. Failure toasts the
	 * error and also puts it in the error text. Success clears profile, and dismissing the
	 * confirmation hides the form through bindProfileView. It then fetches again through
	 * loadIfPending, because a null profile is always fetched.
	 */
	private class SaveProfileTask extends ResultTask<Object, Void, SonSuccess> {

		ReqSign sign;

		SaveProfileTask(ReqSign sign) {
			this.sign = sign;
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {
			return JHubServiceClient.parsePublicKey().revokeSign(getSessionToken(), sign);
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if( !isActive() )
				return;
			DialogHelper.dismissProgress();
            Toaster.makeText(getActivity(),
					ViewUtils.getErrorMessage(getActivity(), result),
					Toast.LENGTH_SHORT).show();
            showError(ViewUtils.getErrorMessage(getActivity(), result));
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if( !isActive() )
				return;
			DialogHelper.dismissProgress();
            profile = null;
            DialogHelper.showMessageWithDismiss(getActivity(),
					getString(R.string.save),
					getString(R.string.save_profile_done),
					new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							bindProfileView();
							loadIfPending();
						}
					});
		}

		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			DialogHelper.startProgress(getActivity(),
					getString(R.string.profile),
					getString(R.string.applying_profile), false, false, null);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Only the first error is placed in the error text; saveProfile toasts all of them.
	 */
	private void showErrors(List<String> errors) {
		if (errors != null && errors.size() > 0) {
			showError(errors.get(0));
		}
	}

	/**
	 * Returns the index of item in options, or null when item is null or absent. For example, "B"
	 * in {"A","B"} gives 1.
	 */
	private Long findOptionId(String item, String[] options) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(item)) {
				return (long) i;
			}
		}
		return null;
	}

	/**
	 * Turns the form into a ReqSign, using each option id as an index into its data array; sex id
	 * 2 sends arr_sex_list_data[2]. Each id must be non-null and within its array. The family name
	 * is copied only when present.
	 */
	private void submitProfile(ProfileForm profileForm) {
		if( !isActive() )
			return;
		ReqSign data = new ReqSign();
		data.setUserName(profileForm.getUsername());
		data.setEmail(profileForm.getEmail());
		data.setCellPhoneNo(profileForm.getMobileNo());
		data.setFirstName(profileForm.getName());
		if( profileForm.getFamily() != null )
			data.setLastName(profileForm.getFamily());
		data.setSex(getResources().getStringArray(R.array.arr_sex_list_data)[profileForm.getSexId()
				.intValue()]);
		data.setEducation(getResources()
				.getStringArray(R.array.arr_education_list_data)[profileForm
				.getEducationListId().intValue()]);
		data.setIntroduction(getResources().getStringArray(R.array.arr_introduction_list_data)[profileForm.getIntrodcutionId().intValue()]);
		data.setBirthDate(profileForm.getBirthDate());
		// Any running task is cancelled so the save replaces it in loadTask.
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new SaveProfileTask(data);
		loadTask.execute();
	}

	/**
	 * Shows the retry strip for the failed load. Tapping it hides the strip and loads again
	 * through loadIfPending, which fetches while no profile is loaded.
	 */
	public void showLoadError(SonSuccess result) {
		showRetry(true, result);

		getView().findViewById(R.id.linRetryStrip).setOnClickListener(

				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showRetry(false, null);
						loadIfPending();
					}

				});

	}

	/**
	 * Does nothing when the view is gone, so task callbacks that finish late do not touch a
	 * missing view.
	 */
	public void setLoading(boolean isLoading) {
		View v = getView();
		if( v != null )
			v.findViewById(R.id.progressOnscreen).setVisibility(
				isLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces any running task with a verification task for the typed number. The task runs now
	 * only if the phone permission is already held.
	 */
	private void startMtnVerification(Dialog dialog, String mtnNumber) {
		if( !isActive() )
			return;
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new MtnVerifyTask(dialog, mtnNumber);

		((MtnVerifyTask)loadTask).requestPhonePermissionThenVerify();
	}

	private void setNumericInput(EditText edit) {
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void saveNotificationConfigs(List<SonConfig> configs) {
		if( !isActive() )
			return;
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new SaveConfigsTask(configs);
		loadTask.execute();
    }

    private void changeUsername(Dialog dialog, String newUsername) {
		if( !isActive() )
			return;
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new ChangeUsernameTask(dialog, newUsername);
		loadTask.execute();

	}

	/**
	 * A code shorter than two characters is ignored, and the code dialog stays open with no
	 * message.
	 */
	private void verifyOtp(Dialog dialog, String code) {
		if( !isActive() )
			return;
		if (code != null && code.length() > 1) {
			if(loadTask != null)
                loadTask.cancel(true);
			loadTask = new VerifyCodeTask(dialog, code);
			loadTask.execute();
		}
	}

	/**
	 * Sends the typed code. Success closes the code dialog, toasts, and forces a profile reload so
	 * the new number shows, since a loaded profile is otherwise kept. Failure keeps the dialog
	 * open with the error.
	 */
	private class VerifyCodeTask extends ResultTask<Object, Void, SonSuccess> {

		String code;
		Dialog dialog;

		VerifyCodeTask(Dialog dialog, String code) {
			this.code = code;
			this.dialog = dialog;
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {
			return JHubServiceClient.parsePublicKey().getSignFor(getSessionToken(), code);
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if( !isActive() )
				return;
			setDialogProgress(dialog, false);
			showDialogError(dialog, ViewUtils.getErrorMessage(getContext(), result));
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if( !isActive() )
				return;
			setDialogProgress(dialog, false);
			dialog.dismiss();
			Toaster.makeText(getActivity(), R.string.mtn_verify_done, Toast.LENGTH_SHORT)
                    .show();
			loadProfile(true);
		}

		@Override
		protected void onPreExecute() {
			if( !isActive() )
				return;
			setDialogProgress(dialog, true);
			showDialogError(dialog, null);
		}

		@Override
		protected void showWarnings(List<String> warnList) {
		}

	}

	/**
	 * Null hides and empties the dialog's error line; any other text shows it.
	 */
	private void showDialogError(Dialog dialog, String errorText) {
		dialog.findViewById(R.id.textError)
				.setVisibility(
						errorText != null ? View.VISIBLE
								: View.GONE);
		((TextView) dialog.findViewById(R.id.textError))
				.setText(errorText == null ? ""
						: errorText);
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the dialog layout keeps its size when the indicator
	 * hides.
	 */
	private void setDialogProgress(Dialog dialog, boolean isLoading) {
		dialog.findViewById(R.id.dialogProgressOnscreen)
				.setVisibility(
						isLoading ? View.VISIBLE
								: View.INVISIBLE);
	}

	/**
	 * type is the config type string from one of the settings icons and is passed unchanged to the
	 * service.
	 */
	private void loadNotificationSettings(String type) {
		if( !isActive() )
			return;
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new LoadConfigsTask(type);
		loadTask.execute();
	}

	/**
	 * Puts the otpCode extra into the code dialog's input and moves the cursor to the end.
	 * Broadcasts that arrive while no code dialog is open are ignored. The code is not submitted;
	 * the user still confirms it.
	 */
	private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && otpDialog != null) {
				String otp = bundle.getString("otpCode");
				EditText editInputText = (EditText) otpDialog.findViewById(R.id.editInputText);
				editInputText.setText(otp);
                editInputText.setSelection(editInputText.getText().length());
			}
		}
	};

	/**
	 * The open code dialog, or null; its dismiss listener clears it and unregisters otpReceiver.
	 */
	private Dialog otpDialog;

	/**
	 * Cancels the running task and starts a RequestOtpTask bound to the given input.
	 */
	private void requestOtpCode(EditText editInputText) {
		if( !isActive() )
			return;
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new RequestOtpTask(editInputText);
		loadTask.execute();
	}

	/**
	 * Closes the number dialog and opens the code dialog for the same number. The receiver is set
	 * up before the dialog is shown. Any dismissal of the dialog clears otpDialog and unregisters
	 * the receiver.
	 */
	private void showOtpDialog(Dialog prevDialog, String mtnNum) {

		prevDialog.dismiss();

		String message = getString(R.string.enter_irancel_verify_for)
				+ " "
				+ TextFormatter.format(mtnNum)
				+ " "
				+ getString(R.string.enter_irancel_verify);

		otpDialog = DialogHelper.createInputDialog(getActivity(),
				new DialogInputListener() {

					@Override
					public void onConfirm(final Dialog dialog, String code) {
						verifyOtp(dialog, code);
					}

				}, message, getString(R.string.mtnConfirm));

		registerOtpReceiver();
		otpDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				otpDialog = null;
				ViewUtils.unregisterReceiverSafely(getActivity(), otpReceiver);
			}
		});

		EditText editInputText = (EditText) otpDialog.findViewById(R.id.editInputText);
		setNumericInput(editInputText);

		otpDialog.show();
	}

	/**
	 * Starts the Play services SMS retriever. Once it starts, any earlier registration of
	 * otpReceiver is dropped before registering again for SET_OTP_CODE broadcasts guarded by the
	 * app's receiver permission. This avoids a second registration. If starting fails, the
	 * receiver is only unregistered.
	 */
	private void registerOtpReceiver() {
		Task<Void> checkTask = SmsRetriever.getClient(getActivity()).startSmsRetriever();
		checkTask.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void v) {
				ViewUtils.unregisterReceiverSafely(getActivity(), otpReceiver);
				getActivity().registerReceiver(otpReceiver,
						new IntentFilter("SET_OTP_CODE"), JHubApp.me.getReceiverPermission(), null);
			}
		});
		checkTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				ViewUtils.unregisterReceiverSafely(getActivity(), otpReceiver);
			}
		});
	}

	/**
	 * Returns null once the fragment is inactive; otherwise the host must be a
	 * ProfileSlidingTabsActivity, whose ticket is read. The tasks call this from doInBackground.
	 */
	protected String getSessionToken() {
		if(!isActive())
			return null;
		return ((ProfileSlidingTabsActivity) getActivity())
				.getTicket();
	}

	/**
	 * Null hides and empties the error text. Any other message is shown, and then, through
	 * postToUi, the scroller scrolls to the bottom of the textError view so the message is in
	 * sight.
	 */
	private void showError(String error) {
		errorText.setVisibility(error != null ? View.VISIBLE : View.GONE);
		errorText.setText(error != null ? error : "");
		if (error != null) {
			postToUi(new Runnable() {

				@Override
				public void run() {
					((ScrollView)getView().findViewById(R.id.scroller)).scrollTo(0, getView().findViewById(R.id.textError).getBottom());

				}

			});
		}

	}

	/**
	 * Creates the fragment with the tab position arguments from createPositionArgs.
	 */
	public static Fragment newInstance(int position) {
		Fragment f = new UserProfileFragment();
		f.setArguments(createPositionArgs(position));
		return f;
	}

	/**
	 * Hides the retry strip and loads the profile, unless one is already loaded and no reload is
	 * pending.
	 */
	@Override
	public void reload() {
		if( !isActive() )
			return;
		showRetry(false, null);
		loadIfPending();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.userprofile_fragment, container,
				false);
	}

	/**
	 * Handles the return from request code 1246. If the phone permission is now held, the pending
	 * verification task runs with its device-info step; otherwise the permission is asked for
	 * again. loadTask must still be the verification task here, since it is cast to it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1246) {
            if (PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                if( loadTask != null )
                    ((MtnVerifyTask)loadTask).runUpdateDeviceInfo();
            } else {
                if( loadTask != null )
                    ((MtnVerifyTask)loadTask).requestPhonePermissionThenVerify();
            }
        }
    }

    /**
     * Request code 1246 has three outcomes. A denial with no rationale allowed, which usually
     * means the user chose not to be asked again, goes through PermissionHelper.requestPermission
     * with the explanation text. A grant runs the pending verification task with its device-info
     * step. Anything else, including an empty result from a cancelled request, asks again through
     * the same task.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1246) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                PermissionHelper.requestPermission(this, getString(R.string.phone_permission), 1246);
            }
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if( loadTask != null )
                    ((MtnVerifyTask)loadTask).runUpdateDeviceInfo();
            }
            else {
                if( loadTask != null )
                    ((MtnVerifyTask)loadTask).requestPhonePermissionThenVerify();
            }
        }
    }

	/**
	 * Hides the scroller until a profile is bound, wires the save button and fills an empty form
	 * with education and sex choices and today's date. A load starts here only when the
	 * FRAGMENT_LOAD_ON_CREATION argument is true; otherwise it waits for reload.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getView().findViewById(R.id.scroller).setVisibility( View.INVISIBLE);

		saveButton = (Button) getView().findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});

		// Set before the optional reload below, since loadProfile calls showError.
		errorText = (TextView) getView().findViewById(R.id.textError);

		((DateInput) getView().findViewById(R.id.editBirthDate)).setTypeface(JHubApp.me.getSansTypeface());

		// empty form
		ProfileForm profileForm = new ProfileForm(getView());
		profileForm.setEducationList(educationOptions());
		profileForm.setSexList(sexOptions());
		profileForm.setBirthDate(new Date());
		profileForm.populateToView();

		setLoading(false);
		if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
			reload();

	}

}
