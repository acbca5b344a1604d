/*
 * Shows and edits four per-profile access levels (comment, follow, buy, request), each as a
 * spinner whose positions are the level values, and saves each change to the service at once. The
 * flow runs from onViewCreated to reload and startLoad, which runs LoadAccessLevelTask; its
 * onSuccess stores the fetched levels in accessLevel and calls showForm to fill the spinners. A
 * spinner change updates accessLevel and runs saveForm, then submitForm, then SaveAccessLevelTask.
 * Loading and saving share the single loadTask slot, so starting either one cancels whichever task
 * is still running.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import common.core.annotation.ScreenName;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.form.PermissionForm;
import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.json.SonAccessLevel;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.JCustomSpinner;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.ui.ListItem;

@ScreenName("AccessLevel")
public class AccessLevelFragment extends BaseFragment {

	/**
	 * Holds the last fetched levels and is changed in place by the spinner listeners; while it is
	 * null the listeners ignore selections and showForm hides the form.
	 */
	private SonAccessLevel accessLevel;
	private boolean loadPending;

	private JCustomSpinner.ItemSelectedListener commentListener = new JCustomSpinner.ItemSelectedListener() {
		@Override
		public void onItemSelected(int position) {
			// Saves only when the chosen position differs from the stored level, so picking the
			// current value again sends no request.
			if (accessLevel != null && (position != accessLevel.getLevelComment())) {
				accessLevel.setLevelComment(position);
				saveForm();
			}
		}
	};
	private JCustomSpinner.ItemSelectedListener followListener = new JCustomSpinner.ItemSelectedListener() {
		@Override
		public void onItemSelected(int position) {
			if (accessLevel != null && position != accessLevel.getLevelFollowing()) {
				accessLevel.setLevelFollowing(position);
				saveForm();
			}
		}
	};
    private JCustomSpinner.ItemSelectedListener buyListener = new JCustomSpinner.ItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            if (accessLevel != null && position != accessLevel.getLevelBought()) {
                accessLevel.setLevelBought(position);
                saveForm();
            }
        }
    };
    private JCustomSpinner.ItemSelectedListener requestListener = new JCustomSpinner.ItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            if (accessLevel != null && position != accessLevel.getLevelRequests()) {
                accessLevel.setLevelRequests(position);
                saveForm();
            }
        }
    };

	/**
	 * Builds the same label list for all four spinners and selects the stored level in each; with
	 * no data yet the scroller stays invisible rather than showing empty spinners.
	 */
	private void showForm() {
		if (!isActive())
			return;
		View scroller = getView().findViewById(R.id.scroller);
		if (accessLevel != null) {
			PermissionForm permissionForm = new PermissionForm(getView());

			permissionForm.setCommentPermissionList(buildPermissionItems());
			permissionForm.setBuyPermissionList(buildPermissionItems());
			permissionForm.setRequestPermissionList(buildPermissionItems());
			permissionForm.setFollowPermissionList(buildPermissionItems());

			permissionForm.setCommentPermissionId(accessLevel.getLevelComment().longValue());
			permissionForm.setBuyPermissionId(accessLevel.getLevelBought().longValue());
			permissionForm.setRequestPermissionId(accessLevel.getLevelRequests().longValue());
			permissionForm.setFollowPermissionId(accessLevel.getLevelFollowing().longValue());

			permissionForm.populateToView();
			getView().findViewById(R.id.linEditPanel).setVisibility(View.VISIBLE);
			scroller.setVisibility(View.VISIBLE);
		} else {
			scroller.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reads the current spinner selections back through PermissionForm. On validation errors it
	 * shows the first one inline, toasts every error, and sends nothing.
	 */
	private void saveForm() {
		if (!isActive())
			return;
		showError((String) null);
		PermissionForm permissionForm = new PermissionForm(getView());

		permissionForm.populateToBean();
		final List<String> errors = permissionForm.getErrors();
		if (errors != null && errors.size() > 0) {
			showErrors(errors);
			for (String error : errors) {
				Toaster.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		submitForm(permissionForm);
	}

	/**
	 * Item ids are the array indexes. For a three-label array the ids are 0, 1 and 2, so a spinner
	 * position, item id and stored level are the same number.
	 */
	private ListItem[] buildPermissionItems() {
		String[] permissionArray = getResources().getStringArray(R.array.profile_permission_list_label);
		ListItem[] items = new ListItem[permissionArray.length];
		int counter = 0;
		for (String item : permissionArray) {
			items[counter] = new ListItem();
			items[counter].setId((long) counter);
			items[counter++].setTitle(item);
		}
		return items;
	}

	/**
	 * Forces a fetch only when loadPending is set, then clears the flag. An unforced call still
	 * loads when accessLevel is null.
	 */
	private void reloadIfPending() {
		startLoad(loadPending);
		loadPending = false;
	}

	/**
	 * Clears any retry strip and error first. When not forced and data is already held, it stops
	 * there and keeps the current levels.
	 */
	private void startLoad(Boolean forceLoad) {
		if (!isActive())
			return;
		showRetry(false, null);
		showError((String) null);
		if (!forceLoad && accessLevel != null) {
			return;
		}
		// Cancels the running load or save before replacing it, so only one task at a time updates
		// the view.
		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new LoadAccessLevelTask();
		loadTask.execute();
	}

	private void showErrors(List<String> errors) {
		if (errors != null && errors.size() > 0)
			showError(errors.get(0));
	}

	private void submitForm(PermissionForm permissionForm) {
		if (!isActive())
			return;
		// PermissionForm ids are longs and the request takes ints, so each id is narrowed with
		// intValue; the values come from the 0-based label indexes.
		ReqAccessLevel request = new ReqAccessLevel();
		request.setLevelComment(permissionForm.getCommentPermissionId().intValue());
		request.setLevelBought(permissionForm.getBuyPermissionId().intValue());
		request.setLevelRequests(permissionForm.getRequestPermissionId().intValue());
		request.setLevelFollowing(permissionForm.getFollowPermissionId().intValue());
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new SaveAccessLevelTask(request);
		loadTask.execute();
	}

	public static Fragment newInstance(int position) {
		Fragment fragment = new AccessLevelFragment();
		fragment.setArguments(createPositionArgs(position));
		return fragment;
	}

	/**
	 * Null hides the error view and empties its text. Non-null text is shown, and the scroll to
	 * its bottom is posted so it runs after the view has been laid out.
	 */
	private void showError(String error) {
		final TextView errorView = (TextView) getView().findViewById(R.id.textError);
		errorView.setVisibility(error != null ? View.VISIBLE : View.GONE);
		errorView.setText(error != null ? error : "");
		if (error != null) {
			// scroll down so the error text is visible
			postToUi(new Runnable() {
				@Override
				public void run() {
					ScrollView scroller = (ScrollView)getView().findViewById(R.id.scroller);
					scroller.scrollTo(0, errorView.getBottom());
				}
			});

		}
	}

	@Override
	public void reload() {
		if (!isActive())
			return;
		showRetry(false, null);
		// Skips loading when there is no view yet, because showForm and showError look up views
		// through getView.
		if (getView() != null) {
			reloadIfPending();
		}
	}

	/**
	 * The profile id sent to the service is the ticket from the host ProfileSlidingTabsActivity;
	 * this cast requires that activity as host.
	 */
	protected String getProfileUserId() {
		if (!isActive())
			return null;
		return ((ProfileSlidingTabsActivity)getActivity()).getTicket();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.access_profile_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Keeps the form hidden until LoadAccessLevelTask delivers data.
		getView().findViewById(R.id.scroller).setVisibility(View.INVISIBLE);

		((JCustomSpinner)getView().findViewById(R.id.spinComment)).setItemSelectedChangeListener(commentListener);
		((JCustomSpinner)getView().findViewById(R.id.spinFollow)).setItemSelectedChangeListener(followListener);
        ((JCustomSpinner)getView().findViewById(R.id.spinBuy)).setItemSelectedChangeListener(buyListener);
        ((JCustomSpinner)getView().findViewById(R.id.spinRequest)).setItemSelectedChangeListener(requestListener);

		showProgress(false);
		// Loads right away only when the arguments set FRAGMENT_LOAD_ON_CREATION.
		if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
			reload();
		}
	}

	/**
	 * Shows the retry strip for a failed result; tapping it hides the strip and runs
	 * reloadIfPending.
	 */
	public void showRetry(SonSuccess result) {
		showRetry(true, result);
		getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRetry(false, null);
				reloadIfPending();
			}
		});
	}

	public void showProgress(boolean show) {
		if (getView() != null) {
			getView().findViewById(R.id.progressOnscreen).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Fetches the levels off the UI thread. Each callback returns early when the fragment is no
	 * longer active, so a late result never touches a detached view.
	 */
	private class LoadAccessLevelTask extends ResultTask<Object, Void, SonAccessLevel> {

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonAccessLevel result) {
			if (!isActive())
				return;
			showProgress(false);
			// Logs the service error code and offers a retry instead of an inline error.
			log.error("failed getting user profile error code #" + result.getErrorCode());
			showRetry(result);
		}

		@Override
		protected void onSuccess(SonAccessLevel item) {
			if (!isActive())
				return;
			showProgress(false);
			accessLevel = item;
			showForm();
		}

		@Override
		protected SonAccessLevel doInBackground(Object... params) {
			return JHubServiceClient.parsePublicKey().getAccessLevel(getProfileUserId());
		}

		@Override
		protected void onPreExecute() {
			if (!isActive())
				return;
			showProgress(true);
		}
	}

	/**
	 * Sends one ReqAccessLevel built from all four spinners, so every save writes the full set of
	 * levels, not just the one that changed.
	 */
	private class SaveAccessLevelTask extends ResultTask<Object, Void, SonSuccess> {
		ReqAccessLevel request;

		SaveAccessLevelTask(ReqAccessLevel request) {
			this.request = request;
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if (!isActive())
				return;
			showProgress(false);
			// Turns the failed result into a readable message in the inline error view.
			showError(ViewUtils.getErrorMessage(getActivity(), result));
		}

		/**
		 * Success only hides progress, because the listener that started the save had already
		 * updated accessLevel.
		 */
		@Override
		protected void onSuccess(SonSuccess result) {
			if (!isActive())
				return;
			showProgress(false);
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {
			return JHubServiceClient.parsePublicKey().setAccessLevel(getProfileUserId(), request);
		}

		@Override
		protected void onPreExecute() {
			if (!isActive())
				return;
			showProgress(true);
		}
	}
}
