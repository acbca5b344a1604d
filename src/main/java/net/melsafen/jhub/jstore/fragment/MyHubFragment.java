/*
 * Builds the side-drawer menu as an expandable list, loads the signed-in user's data and server
 * permissions in background tasks, and sends each menu tap to an activity, a deep link, a dialog
 * or a task. The usual path is reload: refreshUserSection resets the header and installs a fresh
 * adapter, AccountLoadTask sets userId on that adapter, and SignLoadTask (only with an account and
 * a ticket) stores userSign and permissions and then rebuilds the groups and header. Taps reach
 * handleMenuAction, which matches the localized title text. SignLoadTask, InstallTask and
 * SwitchUserTask share the pendingTask slot, and the permission callbacks cast that slot back to
 * InstallTask.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.http.CacheUtils;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.jstore.activity.AboutSlidingActivity;
import net.melsafen.jhub.jstore.activity.ChooseCouponActivity;
import net.melsafen.jhub.jstore.activity.CloudMessageActivity;
import net.melsafen.jhub.jstore.activity.DWallActivity;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.activity.DrawerActivity;
import net.melsafen.jhub.jstore.activity.MarkActivity;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.RegisterCouponActivity;
import net.melsafen.jhub.jstore.activity.SettingsActivity;
import net.melsafen.jhub.jstore.activity.ShareContentActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.ui.PairListener;
import net.melsafen.jhub.ui.StringListener;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.jhub.views.animatedExpandableList.AnimatedExpandableListView;
import net.melsafen.jhub.views.animatedExpandableList.DrawerListAdapter;
import net.melsafen.jhub.views.animatedExpandableList.DrawerListAdapter.ChildItem;
import net.melsafen.jhub.views.animatedExpandableList.DrawerListAdapter.GroupItem;

@ScreenName("MyHub")
public class MyHubFragment extends BaseFragment {

	/**
	 * Set by SignLoadTask.onSuccess. While it is null, buildMenuItems adds no wallet or credit
	 * rows, and showProgress(true) may hide the list.
	 */
	private SonSign userSign;
	/**
	 * Written from SignLoadTask's background thread and reset to an empty list after a user
	 * switch. While it is null, the permission-gated account entries are left out.
	 */
	private SonPermissionList permissions;
	/**
	 * One slot shared by the sign-load, install and switch-user tasks. Starting any of them
	 * cancels the task already in the slot, so only the latest one keeps running.
	 */
	private ResultTask<Object, Void, ? extends SonSuccess> pendingTask;
	/**
	 * Kept apart from pendingTask so that the account load started in reload does not cancel the
	 * sign load started right after it.
	 */
	private ResultTask<Void, Void, SonSuccess> accountTask;
	/**
	 * Filled by AccountLoadTask on a background thread and handed to DrawerListAdapter. It stays
	 * null until that task has run.
	 */
	private Integer userId;

	LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("MyHubActivity");

	/**
	 * Casts the host to DrawerActivity, so this fragment only works inside that activity.
	 */
	private void closeDrawer() {
		((DrawerActivity) getActivity()).toggleDrawer();
	}

	/**
	 * Rebuilt on every refresh, and the order added here is the order shown. Entries depend on
	 * Constants.TWO being 2, on whether an account exists, on userSign being loaded and
	 * on the server permissions, so the menu can grow once SignLoadTask finishes.
	 */
	private List<GroupItem> buildMenuItems() {
		List<GroupItem> items = new ArrayList<>();

		GroupItem item = new GroupItem();
		item.setIconResId(R.drawable.ic_update_black);
		item.setTitle(getString(R.string.update_downloads_and_stuff));
		item.setExpandable(false);
		items.add(item);

		item = new GroupItem();
		item.setIconResId(R.drawable.ic_bookmark_black);
		item.setTitle(getString(R.string.marked));
		item.setExpandable(false);
		items.add(item);

		item = new GroupItem();
		item.setIconResId(R.drawable.ic_email_black);
		item.setTitle(getString(R.string.cloud_message));
		item.setExpandable(false);
		items.add(item);
		// The challenges entry needs both the constant check and a signed-in account.
		// handleMenuAction opens it as a deep link, not as an Intent to an activity.
		if (Constants.TWO.longValue() == 2L && AccountUtil.getAccount() != null) {
			item = new GroupItem();
			item.setIconResId(R.drawable.ic_extension_black);
			item.setTitle(getString(R.string.challenges));
			item.setExpandable(false);
			items.add(item);
		}
		item = new GroupItem();
		item.setIconResId(R.drawable.ic_group_black);
		item.setTitle(getString(R.string.dwall));
		item.setExpandable(false);
		items.add(item);

		item = new GroupItem();
		item.setIconResId(R.drawable.ic_settings_black);
		item.setTitle(getString(R.string.settings));
		item.setExpandable(false);
		items.add(item);

		item = new GroupItem();
		item.setIconResId(R.drawable.ic_invite_black);
		item.setTitle(getString(R.string.invite_to_parshub));
		item.setExpandable(false);
		items.add(item);

		// This group stays expandable because setExpandable(false) is never called on it. Its
		// three children are matched by title in handleMenuAction, and tapping the group title
		// itself keeps the drawer open.
		item = new GroupItem();
		item.setIconResId(R.drawable.ic_logo_black);
		item.setTitle(getString(R.string.contact_parshub));
		item.getChildren().add(new ChildItem(getString(R.string.parshub_comments)));
		item.getChildren().add(new ChildItem(getString(R.string.contact_us)));
		item.getChildren().add(new ChildItem(getString(R.string.about_parshub)));
		items.add(item);

		// A signed-in user gets an expandable account group; anyone else gets one flat sign-in
		// entry. Either branch leaves its group in item for the single add below.
		if (AccountUtil.getAccount() != null) {
			item = new GroupItem();
			item.setIconResId(R.drawable.ic_account_circle_black);
			item.setTitle(getString(R.string.user_account));

			ChildItem childItem = new ChildItem(getString(R.string.my_profile));
			item.getChildren().add(childItem);

			if (userSign != null) {
				// Each wallet adds one row, so two wallets give two rial cash rows before the
				// credit row. handleMenuAction keeps the drawer open for any key that contains the
				// rial cash text.
				if (userSign.getWallets() != null && userSign.getWallets().size() > 0) {
					for (SonWallet wallet : userSign.getWallets()) {
						childItem = new ChildItem(getString(R.string.rial_cash) , getString(R.string.toman) , wallet);
					item.getChildren().add(childItem);
					}
				}

				// The credit and installment rows show values only. Their titles are in the
				// early-return list of handleMenuAction, so tapping them neither navigates nor
				// closes the drawer.
				childItem = new ChildItem(getString(R.string.parshub_cash) ,  getString(R.string.darik), 1, userSign.getDericCredit());
				item.getChildren().add(childItem);
				if (Constants.TWO.longValue() == 2L) {
					childItem = new ChildItem(getString(R.string.installment_debait), getString(R.string.toman), 10, userSign.getInstallmentDebit());
					item.getChildren().add(childItem);
				}
			}

			item.getChildren().add(new ChildItem(getString(R.string.buy_credit)));
			item.getChildren().add(new ChildItem(getString(R.string.register_coupon)));
			if (Constants.TWO.longValue() == 2L) {
				item.getChildren().add(new ChildItem(getString(R.string.subs)));
			}

			// Entries that depend on server permissions appear only after SignLoadTask has filled
			// permissions for this session.
			if (permissions != null) {
				if (permissions.hasPermission("net.melsafen.jhub.client.testapp")) {
					item.getChildren().add(new ChildItem(getString(R.string.test_install)));
				}
				if (permissions.hasPermission("net.melsafen.jhub.client.loginasother")) {
					item.getChildren().add(new ChildItem(getString(R.string.login_as_other)));
				}
			}
			// Added after every conditional entry, so sign out is always the last child of the
			// account group.
			item.getChildren().add(new ChildItem(getString(R.string.signOutSystem)));
		} else {

			item = new GroupItem();
			item.setIconResId(R.drawable.ic_assignment_ind_black);
			item.setTitle(getString(R.string.sign_in_up));
			item.setExpandable(false);
		}
		items.add(item);

		return items;
	}

	/**
	 * Looks the view up on every call. It needs getView() to be non-null, which means it must run
	 * between view creation and view destruction.
	 */
	private AnimatedExpandableListView getDrawerList() {
		return (AnimatedExpandableListView) getView().findViewById(R.id.listDrawer);
	}

	/**
	 * Installs both click listeners and a new adapter built from the current userId and menu. It
	 * runs from onViewCreated and from every refreshUserSection, so each call drops the groups'
	 * expanded state.
	 */
	private void setupDrawerList() {
		getDrawerList().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Swaps the arrow icons to match the new expanded state. Only the expand branch
				// checks for a layout without these icons.
				ImageView imgCollapse = (ImageView) v.findViewById(R.id.imgCollpase);
				ImageView imgExpand = (ImageView) v.findViewById(R.id.imgExpand);
				if (getDrawerList().isGroupExpanded(groupPosition)) {
					getDrawerList().collapseGroupWithAnimation(groupPosition);
					imgCollapse.setVisibility(View.VISIBLE);
					imgExpand.setVisibility(View.GONE);
				} else {
					getDrawerList().expandGroupWithAnimation(groupPosition);
					if (imgCollapse != null) {
						imgCollapse.setVisibility(View.GONE);
						imgExpand.setVisibility(View.VISIBLE);
					}
				}
				DrawerListAdapter adapter =
						(DrawerListAdapter) parent.getExpandableListAdapter();
				// Returning true marks the click as handled, so the list does not run its own
				// expand or collapse on top of the animated one. Group titles with no matching
				// action, such as contact or user account, simply keep the drawer open.
				handleGroupClick(adapter.getGroupItem(groupPosition));
				return true;
			}
		});

		getDrawerList().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				DrawerListAdapter adapter =
						(DrawerListAdapter) parent.getExpandableListAdapter();
				handleChildClick(adapter.getChildItem(groupPosition, childPosition));
				// Returning false leaves the list's default child-click handling in place; the
				// menu action itself runs later, from the delayed post.
				return false;
			}
		});

		// The adapter gets userId when it is built. AccountLoadTask later pushes a new value
		// through updateAccountAdapter.
		DrawerListAdapter adapter = new DrawerListAdapter(userId);
		adapter.setGroups(buildMenuItems());
		getDrawerList().setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reuses the installed adapter, so listeners and expansion state survive. Its only caller is
	 * SignLoadTask.onSuccess, which has already set the userSign that updateUserHeader reads.
	 */
	private void refreshDrawer() {
		DrawerListAdapter adapter =
				(DrawerListAdapter) getDrawerList().getExpandableListAdapter();
		adapter.setGroups(buildMenuItems());
		adapter.notifyDataSetChanged();
		updateUserHeader();
	}

	/**
	 * Cancels any running task, then either executes the new InstallTask or asks for permission.
	 * In the second case the task waits in pendingTask until a permission callback resumes it.
	 */
	private void startInstall(Long contentId, Long version) {
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		pendingTask = new InstallTask(contentId, version);
		((InstallTask) pendingTask).startIfPermitted();
	}

	private void handleChildClick(final ChildItem childItem) {
		// The action runs 500 ms after the tap, on the main thread. It uses the captured item, so
		// a rebuild of the adapter in the meantime does not change which key is handled.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				handleMenuAction(childItem.getKey());
			}
		}, 500);
	}

	/**
	 * Group taps are handled at once by their title, with no delay.
	 */
	private void handleGroupClick(final GroupItem item) {
		handleMenuAction(item.getTitle());
	}

	private void startAccountLoad() {
		if (accountTask != null) {
			accountTask.cancel(true);
		}
		accountTask = new AccountLoadTask();
		accountTask.execute();
	}

	/**
	 * Updates only the adapter currently installed. Adapters made later by refreshUserSection take
	 * userId in their constructor instead.
	 */
	private void updateAccountAdapter() {
		((DrawerListAdapter) getDrawerList().getExpandableListAdapter()).setUserId(userId);
		((DrawerListAdapter) getDrawerList().getExpandableListAdapter()).notifyDataSetChanged();
	}

	private void startSignLoad() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		pendingTask = new SignLoadTask();
		pendingTask.execute();
	}

	/**
	 * Needs a loaded userSign. The user's points choose the badge resource, and the corner-plus
	 * image shows only while the main subscription is active.
	 */
	private void updateUserHeader() {
		TextView txtUserName = (TextView) getView().findViewById(R.id.username);
		txtUserName.setText(userSign.getUserName());
		txtUserName.setVisibility(View.VISIBLE);

		ImageView imgBadge = (ImageView) getView().findViewById(R.id.imgBadge);
		imgBadge.setBackgroundResource(ViewUtils.getBadgeResource(userSign.getUserPoints()));
		imgBadge.setVisibility(View.VISIBLE);

		StoreThumbView imgUserThumb = (StoreThumbView) getView().findViewById(R.id.imgUserThumb);
		ViewUtils.loadUserThumb(userSign.getProfileId(), imgUserThumb);

		ImageView userThumbBadge = (ImageView) getView().findViewById(R.id.userThumbBadge);
		if (ContentSyncTask.isMainSubscribed()) {
			userThumbBadge.setVisibility(View.VISIBLE);
			userThumbBadge.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_corner_plus));
		} else {
			userThumbBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares the title against localized strings in order, and the first match wins. Some
	 * branches set an intent that is started after the chain; others act directly (deep links,
	 * dialogs, sharing). The drawer then closes unless the title is a group header or a value-only
	 * row.
	 */
	private void handleMenuAction(String title) {
		Intent intent = null;
		if (getString(R.string.update_downloads_and_stuff).equals(title)) {
			intent = new Intent(getActivity(), DownloadListActivity.class);
			intent.putExtra("default_tab_index", 1);
		} else if (getString(R.string.marked).equals(title)) {
			intent = new Intent(getActivity(), MarkActivity.class);
		} else if (getString(R.string.cloud_message).equals(title)) {
			intent = new Intent(getActivity(), CloudMessageActivity.class);
		} else if (getString(R.string.dwall).equals(title)) {
			intent = new Intent(getActivity(), DWallActivity.class);
		} else if (getString(R.string.challenges).equals(title)) {
			// The deep link is built from the scheme resource. Any failure, such as no handler for
			// the link, is swallowed, and the drawer still closes.
			try {
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse(getString(R.string.schemeName) + "://menu/myprofile/challenges")));
			} catch (Exception e) {
			}
		} else if (getString(R.string.settings).equals(title)) {
			intent = new Intent(getActivity(), SettingsActivity.class);
		} else if (getString(R.string.parshub_comments).equals(title)) {
			ViewUtils.openComments(getActivity(), Constants.TWO, getString(R.string.app_name),
					"net.melsafen.jhub.charkhune", "APP");
		} else if (getString(R.string.contact_us).equals(title)) {
			try {
				// Passes this package's own versionCode to support. If the package lookup fails,
				// nothing opens.
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo("net.melsafen.jhub.charkhune", 0);
				ViewUtils.openSupport(getActivity(), Constants.TWO, getString(R.string.app_name), "APP",
						Long.valueOf(pInfo.versionCode));
			} catch (PackageManager.NameNotFoundException e) {
			}
		} else if (getString(R.string.invite_to_parshub).equals(title)) {
			// The shared content is built in memory from Constants.TWO and a fixed version code,
			// then passed whole as a Serializable-style extra.
			SonContent content = new SonContent();
			content.setUuid(Constants.TWO);
			content.setVersionCode(43401L);
			content.setTitle(getString(R.string.app_name));
			Intent shareActIntent = new Intent(getActivity(), ShareContentActivity.class);
			shareActIntent.putExtra("PARAM_CONTENT", content);
			shareActIntent.putExtra("PARAM_CONTENT_TYPE", "APP");
			startActivity(shareActIntent);
		} else if (getString(R.string.about_parshub).equals(title)) {
			intent = new Intent(getActivity(), AboutSlidingActivity.class);
		} else if (getString(R.string.my_profile).equals(title)) {
			intent = new Intent(getActivity(), ProfileSlidingTabsActivity.class);
		} else if (getString(R.string.subs).equals(title)) {
			try {
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse(getString(R.string.schemeName) + "://menu/myprofile/subs")));
			} catch (Exception e) {
			}
		} else if (getString(R.string.buy_credit).equals(title)) {
			intent = new Intent(getActivity(), ChooseCouponActivity.class);
		} else if (getString(R.string.register_coupon).equals(title)) {
			intent = new Intent(getActivity(), RegisterCouponActivity.class);
		} else if (getString(R.string.test_install).equals(title)) {
			// The dialog returns a content id and an optional version. For example, "123" and ""
			// lead to startInstall(123, null). Text that is not a number throws
			// NumberFormatException, which is logged, and nothing starts.
			DialogHelper.showGotoContent(getActivity(), new PairListener() {
				@Override
				public void onPair(String fist, String second) {
					if (fist.length() > 0) {
						try {
							startInstall(Long.valueOf(fist), second.length() > 0 ? Long.valueOf(second) : null);
						} catch (Exception e) {
							logger.error("unable to get ContentType", e);
						}
					}

				}
			});
		} else if (getString(R.string.login_as_other).equals(title)) {
			// An empty name is ignored; any other name starts SwitchUserTask.
			DialogHelper.showLoginAsOther(getActivity(), new StringListener() {

				@Override
				public void onSelect(String second) {
					if (second.length() > 0) {
						startSwitchUser(second);
					}
				}
			});
		} else if (getString(R.string.sign_in_up).equals(title)) {
			intent = new Intent(getActivity(), SignInUpActivity.class);
		} else if (getString(R.string.signOutSystem).equals(title)) {
			// When this listener fires, the account is removed with the current ticket. The
			// runnable then rebuilds the user section so the menu shows the signed-out entries.
			DialogHelper.showMessageWithTexts(getActivity(), getString(R.string.exit), getString(R.string.confirm_signout),
					getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							AccountUtil.removeAccountAndLogout(getActivity(), new Runnable() {

								@Override
								public void run() {
									refreshUserSection();
								}
							}, getTicket());
						}
					}, null);
		}

		if (intent != null) {
			startActivity(intent);
		}

		// These titles are group headers or value-only rows. contains is used for the rial cash
		// text, so any key that includes it matches.
		if (getString(R.string.contact_parshub).equals(title) || getString(R.string.user_account).equals(title)
				|| getString(R.string.parshub_cash).equals(title) || getString(R.string.installment_debait).equals(title)
				|| title.contains(getString(R.string.rial_cash))) {
			return;
		}

		closeDrawer();
	}

	/**
	 * Like startSignLoad, this cancels whatever is in pendingTask, including a pending install.
	 */
	private void startSwitchUser(String userName) {
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		pendingTask = new SwitchUserTask(userName);
		pendingTask.execute();
	}

	/**
	 * Fetches the permission list and then the user's sign, both with the current ticket. The
	 * progress view shows before the work starts and hides in both outcomes.
	 */
	private class SignLoadTask extends ResultTask<Object, Void, SonSign> {

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSign result) {
			// The fragment may be detached by the time the result arrives, and returning here
			// keeps the callback from touching a missing view.
			if (!isActive()) {
				return;
			}
			showProgress(false);
		}

		@Override
		protected void onSuccess(SonSign result) {
			if (!isActive()) {
				return;
			}

			showProgress(false);
			// userSign must be assigned before refreshDrawer, because buildMenuItems and
			// updateUserHeader both read it.
			userSign = result;
			refreshDrawer();
		}

		@Override
		protected SonSign doInBackground(Object... params) {
			// A non-null server list replaces permissions with a fresh copy. A null list leaves
			// the earlier permissions in place.
			SonPermissionList permissionList = JHubServiceClient.parsePublicKey().listPermissions(getTicket());
			if (permissionList.getPermissions() != null) {
				permissions = new SonPermissionList();
				permissions.setPermissions(new ArrayList<>());
			}
			if (permissionList.getPermissions() != null) {
				permissions.getPermissions().addAll(permissionList.getPermissions());
			}

			return JHubServiceClient.parsePublicKey().getSignOf(getTicket());
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

	}

	/**
	 * Opens the content screen for a content id and optional version. Run with the
	 * "UpdateDeviceInfo" marker, it first makes a device-info server call.
	 */
	private class InstallTask extends ResultTask<Object, Void, SonItem> {

		private Long contentId;
		private Long version;

		public InstallTask(Long contentId, Long version) {
			this.contentId = contentId;
			this.version = version;
		}

		public void startIfPermitted() {
			// Request code 2544 sends the answer back through onRequestPermissionsResult or
			// onActivityResult, which look the task up again through pendingTask.
			if (!PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
				PermissionHelper.requestPermissionOrExplain(MyHubFragment.this, Manifest.permission.READ_PHONE_STATE,
						getString(R.string.phone_permission), 2544);
			} else {
				execute();
			}
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonItem sign) {
			Toaster.makeText(getActivity(), ViewUtils.getErrorMessage(getActivity(), (SonSuccess) sign), Toast.LENGTH_SHORT).show();
		}

		/**
		 * Used once the phone-state permission has been granted, so doInBackground takes the
		 * device-info path before it fetches the item.
		 */
		public void runUpdateDeviceInfo() {
			execute("UpdateDeviceInfo");
		}

		@Override
		protected void onSuccess(SonItem result) {
			// The screen type comes from the fetched item, while the id and version are the ones
			// the user typed.
			Intent showContentIntent = ViewUtils.createContentIntent(getActivity(), result.getContentType(), contentId,
					version, null, null, null, null, null, null, null, null, null);
			ViewUtils.startWithTransition(getActivity(), showContentIntent, null);
		}

		@Override
		protected SonItem doInBackground(Object... params) {
			// On the marker path, an error code of null or 0 clears cookies and cache and restarts
			// cloud messaging, then the item fetch goes ahead. Any other code ends the task with
			// that error.
			if (params != null && params.length > 0 && params[0] != null && params[0].equals("UpdateDeviceInfo")) {
				SonSuccess sonSuccess = JHubServiceClient.parsePublicKey().deleteItem(getTicket());
				if (sonSuccess.getErrorCode() == null || sonSuccess.getErrorCode() == 0) {
					AccountUtil.clearCookies();
					CacheUtils.clear();
					CloudMessagingHelper.initCloudMessaging();
				} else {
					logger.warn("update device info error code is  " + sonSuccess.getErrorCode());
					// On failure the SonSuccess is copied field by field through JSON into a
					// SonItem, so its error fields reach onFailure in the task's result type.
					return JSonService.gson().fromJson(JSonService.gson().toJson(sonSuccess), SonItem.class);
				}
			}

			return JHubServiceClient.parsePublicKey().getItem(contentId, version);
		}
	}

	/**
	 * Requests a sign for another user name using the current ticket, then replaces the stored
	 * account with that sign.
	 */
	private class SwitchUserTask extends ResultTask<Object, Void, SonSign> {

		private String userName;

		public SwitchUserTask(String userName) {
			this.userName = userName;
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSign sign) {
			Toaster.makeText(getActivity(), ViewUtils.getErrorMessage(getActivity(), sign), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onSuccess(final SonSign sign) {
			// When the result has no ticket, nothing happens at all, not even a toast.
			if (sign.getTicket() != null) {
				sign.setUserName(userName);
				// After the old account is removed, permissions is emptied so the gated entries
				// disappear. The UI is rebuilt, then the new sign (carrying the requested name) is
				// signed in.
				AccountUtil.removeAccount2(getActivity(), new Runnable() {
					@Override
					public void run() {
						permissions = new SonPermissionList();
						refreshUserSection();
						AccountUtil.signIn(sign, null);
						Toaster.makeText(getActivity(), getString(R.string.user_switched), Toast.LENGTH_SHORT).show();

					}
				});
			}
		}

		@Override
		protected SonSign doInBackground(Object... params) {
			return JHubServiceClient.parsePublicKey().getSignFromKey(getTicket(), userName);
		}
	}

	/**
	 * The host must be a DashboardActivity. The token may be null, which reload checks before
	 * loading the sign.
	 */
	public String getTicket() {
		return ((DashboardActivity) getActivity()).getAuthToken();
	}

	/**
	 * Collapses each group without animation and cancels whatever sign, install or switch task is
	 * pending.
	 */
	public void collapseAll() {
		if (getDrawerList().getExpandableListAdapter() != null)
			for (int i = 0; i < getDrawerList().getExpandableListAdapter().getGroupCount(); i++) {
				getDrawerList().collapseGroup(i);
			}
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
	}

	/**
	 * refreshUserSection runs first so that an adapter exists for updateAccountAdapter and
	 * refreshDrawer. Without an account or ticket, the progress view is hidden and no sign load
	 * runs, so the menu lacks wallet rows.
	 */
	public void reload() {
		refreshUserSection();
		startAccountLoad();
		if (AccountUtil.getAccount() == null || getTicket() == null) {
			showProgress(false);
		} else {
			startSignLoad();
		}
	}

	/**
	 * The signed-out branch clears the name, badge and thumbnail and shows a gray placeholder
	 * icon. For a signed-in user the header text is filled later by updateUserHeader. Every call
	 * rebuilds the adapter.
	 */
	public void refreshUserSection() {
		if (!isActive()) {
			return;
		}

		boolean signedIn = AccountUtil.getAccount() != null;

		// INVISIBLE keeps the header's space, unlike the GONE that onViewCreated uses for a
		// signed-out user.
		getView().findViewById(R.id.usernameLinear).setVisibility(signedIn ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(R.id.userThumbBadge).setVisibility(signedIn ? View.VISIBLE : View.INVISIBLE);

		if (!signedIn) {
			getView().findViewById(R.id.imgBadge).setBackgroundResource(0);

			TextView txtUserName = (TextView) getView().findViewById(R.id.username);
			txtUserName.setText("");

			StoreThumbView imgUserThumb = (StoreThumbView) getView().findViewById(R.id.imgUserThumb);
			imgUserThumb.setImageDrawable(null);

			Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_account_circle_black);
			if (drawable != null) {
				DrawableCompat.setTint(drawable,
						ContextCompat.getColor(getContext(), R.color.gray_400));
				imgUserThumb.setBackground(drawable);
			}
			imgUserThumb.postInvalidate();
		}

		setupDrawerList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_hub_fragment, container, false);
	}

	/**
	 * For request code 1246 the permission check runs again. For 2544 the device-info update runs
	 * if the permission is now held, and otherwise the permission is requested again; both cases
	 * go through pendingTask as an InstallTask.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1246) {
			if (pendingTask != null) {
				((InstallTask) pendingTask).startIfPermitted();
			}
		} else if (requestCode == 2544) {
			if (PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
				if (pendingTask != null) {
					((InstallTask) pendingTask).runUpdateDeviceInfo();
				}
			} else if (pendingTask != null) {
				((InstallTask) pendingTask).startIfPermitted();
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1246) {
			if (pendingTask != null) {
				((InstallTask) pendingTask).startIfPermitted();
			}
		} else if (requestCode == 2544) {
			// For example, grantResults [DENIED] with no rationale to show sends the user to the
			// helper's request path, and this call returns without resuming the task.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					PermissionHelper.requestPermission(MyHubFragment.this, getString(R.string.phone_permission),
							2544);
					return;
				}
			}
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pendingTask != null) {
					((InstallTask) pendingTask).runUpdateDeviceInfo();
				}
			} else if (pendingTask != null) {
				((InstallTask) pendingTask).startIfPermitted();
			}
		}
	}

	/**
	 * Shows the stored account name at once, before any sign load finishes. A tap on the username
	 * section closes the drawer and opens the profile.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		setupDrawerList();

		if (AccountUtil.getAccount() != null) {
			getView().findViewById(R.id.usernameLinear).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.username).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.username)).setText(AccountUtil.getAccount().name);
		} else {
			((TextView) getView().findViewById(R.id.username)).setText("");
			getView().findViewById(R.id.username).setVisibility(View.GONE);
			getView().findViewById(R.id.usernameLinear).setVisibility(View.GONE);
		}

		getView().findViewById(R.id.linUsernameSection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeDrawer();
				startActivity(new Intent(getActivity(), ProfileSlidingTabsActivity.class));
			}
		});
	}

	/**
	 * The spinner shows only when progress is turned on and no userSign is loaded yet. For
	 * example, showProgress(true) with userSign null hides the list, but after the first
	 * successful load later reloads keep the list visible.
	 */
	public void showProgress(boolean enable) {
		if (!enable || userSign != null) {
			getView().findViewById(R.id.listDrawer).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.listDrawer).setVisibility(View.GONE);
			getView().findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Its result is always a new SonSuccess, and userId is assigned on the background thread. Both
	 * callbacks push userId into the adapter once the fragment is active.
	 */
	private class AccountLoadTask extends ResultTask<Void, Void, SonSuccess> {

		@Override
		protected SonSuccess doInBackground(Void... params) {
			userId = JHubApp.me.getUpdateCount(false);
			return new SonSuccess();
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if (!isActive()) {
				return;
			}
			updateAccountAdapter();
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (!isActive()) {
				return;
			}
			updateAccountAdapter();
		}
	}

	/**
	 * Each resume rebuilds the header and the adapter but starts no network load; only reload does
	 * that.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshUserSection();
	}
}
