/*
 * Drives a paged social wall: signed-in users get their own account and pending follow requests at
 * the top, followed by pages of event audits (comments, wiki entries, purchases, ad rows, account
 * suggestion rows and items) flattened into one RecyclerView list. Loading runs through one shared
 * loadTask slot, so starting a page, account, report or answer request cancels whatever was in
 * flight. Paging state (cursorDate, loading, endReached) is reset together in resetState or
 * clearPagingFlags, and binding a row near the end of the list asks for the next page. Row
 * callbacks for voting, reporting, answering, following and follow requests arrive through the
 * listener interfaces and run their own tasks, then update single rows in place.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import common.util.date.DateFormatter;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.json.SonBought;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonEventAudit;
import net.melsafen.jhub.json.SonEventAuditList;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.jstore.activity.DWallActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.jstore.service.PhoneBookReader;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.ui.adapter.AccountListAdapter;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.viewholder.AccountGridHolder;
import net.melsafen.jhub.viewholder.AccountHolder;
import net.melsafen.jhub.viewholder.AccountRowViewHolder;
import net.melsafen.jhub.viewholder.AccountScrollHolder;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.CommentAdapter;
import net.melsafen.jhub.viewholder.FollowHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.viewholder.UserViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.RowBindingContext;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.Toaster;

/**
 * Row view holders call back into this fragment for user, follow and comment actions, since
 * RowFactory receives the fragment itself as the listener when creating holders.
 */
@ScreenName("Diwal")
public class DiwalFragment extends BaseFragment implements UserViewHolder.UserActionListener,
		FollowHolder.FollowActionListener, CommentAdapter.CommentActionListener {

	/**
	 * The signed-in user's account from the last successful account load; null when signed out or
	 * after resetState, and its presence makes refreshFeed reload the account rather than the
	 * whole wall.
	 */
	private SonAccount account;
	private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DiwalFragment");

	/**
	 * Set once a page comes back shorter than the page size or with no cursor; loadNextPage does
	 * nothing until clearPagingFlags resets it.
	 */
	private boolean endReached = false;

	/**
	 * True from the moment a page request starts until its rows are appended or it fails, so
	 * repeated binds near the list end don't start duplicate page loads.
	 */
	private boolean loading = false;

	/**
	 * Only one comment's answer box is open at a time: these remember the last toggled comment and
	 * its adapter position so onAnswer can close it when another comment is chosen.
	 */
	private SonComment answeredComment;
	private int answerPosition;

	/**
	 * Date of the last audit on the most recent page, used as the paging cursor; null means the
	 * next request is the first page and is sent as Long.MAX_VALUE.
	 */
	private Long cursorDate;

	/**
	 * Follow requests whose server call is in flight; shared with every row binding context so
	 * follow rows can reflect a pending action.
	 */
	private List<SonFollow> followList = new ArrayList<>();

	public DiwalFragment() {
		new DateFormatter("yyyy/MM/dd");
	}

	/**
	 * Stores the contact-friends preference and refreshes, so the next first-page request includes
	 * phone numbers from the phone book.
	 */
	private void enableContactFriends() {
		PreferenceStore.putBooleanPref(JHubApp.me, "PREFS_SHOW_CONTACT_FRIENDS", true);
		refreshFeed();
	}

	/**
	 * Signed-out path: clears everything and requests the first audit page without an account
	 * header.
	 */
	private void resetAndReload() {
		resetState();
		loadNextPage();
	}

	/**
	 * The request code 1246 used here is the same one onActivityResult and
	 * onRequestPermissionsResult check for.
	 */
	private void requestContactsPermission() {
		if (!PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS)) {
			PermissionHelper.requestPermissionOrExplain(DiwalFragment.this, Manifest.permission.READ_CONTACTS,
					getString(R.string.contacts_permission), 1246);
		} else {
			enableContactFriends();
		}
	}

	/**
	 * Signed-in users get their account loaded first, and showAccount then starts paging; without
	 * an account the wall goes straight to audit pages.
	 */
	private void startAccountLoad() {
		NotificationHelper.clearSocialPending();

		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (AccountUtil.getAccount() != null) {
			loadTask = new AccountLoadTask();
			loadTask.execute();
		} else {
			resetAndReload();
		}
	}

	/**
	 * Only valid after onViewCreated has installed the adapter; before that, getView is null.
	 */
	private CommentAdapter getCommentAdapter() {
		return (CommentAdapter) getRecyclerView().getAdapter();
	}

	// Notifies the appended row once the recycler view is free, re-posting while it is busy.
	private void postWhenReady(final Handler handler, final RecyclerView recyclerView,
			final RecyclerView.Adapter adapter) {
		// RecyclerView rejects adapter notifications while it is computing a layout, so the
		// notification is deferred to the handler and retried on each pass until layout is idle.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (!recyclerView.isComputingLayout()) {
					adapter.notifyItemInserted(adapter.getItemCount());
				} else {
					postWhenReady(handler, recyclerView, adapter);
				}
			}
		});

	}

	/**
	 * Reuses the shared loadTask slot, so any running page load is cancelled and its loading
	 * footer removed first; a signed-out user gets the wall reset instead.
	 */
	private void startReport(String reason, SonComment comment) {

		if (loadTask != null) {
			loadTask.cancel(true);
			// Clearing the flag here lets a later bind near the list end start the cancelled page
			// again.
			if (loading) {
				loading = false;
				setLoadingState(false);
			}
		}
		if (AccountUtil.getAccount() != null) {
			loadTask = new ReportTask(reason, comment, getSessionToken());
			loadTask.execute();
		} else {
			resetAndReload();
		}

	}

	/**
	 * Ignored when the fragment is no longer active; otherwise appends the rows, and resetting
	 * loading afterwards reopens paging for the next bind near the end.
	 */
	private void showPageItems(List<SonSuccess> response) {
		if (!isActive()) {
			return;
		}
		if (response != null) {
			CommentAdapter adapter = getCommentAdapter();
			if (adapter != null) {
				adapter.appendItems(response);
			}
		}
		loading = false;
	}

	/**
	 * Fetches the signed-in user's own account by passing a null id with the session token, then
	 * hands it to showAccount, which builds the header rows and starts paging.
	 */
	private class AccountLoadTask extends ResultTask<Object, Void, SonAccount> {

		@Override
		protected SonAccount doInBackground(Object... params) {
			return JHubServiceClient.parsePublicKey().getAccountById(getSessionToken(), (Long) null);
		}

		@Override
		protected void showWarnings(List<String> warnings) {

		}

		@Override
		protected void onPreExecute() {
			setLoadingState(true);
		}

		@Override
		protected void onFailure(SonAccount acc) {
			if (!isActive()) {
				return;
			}
			// The retry strip is wired to retryAccountLoad here, so a tap retries the account
			// rather than a page.
			showRetryForAccount((SonSuccess) acc);
			setLoadingState(false);
		}

		@Override
		protected void onSuccess(SonAccount acc) {

			if (!isActive()) {
				return;
			}
			setLoadingState(false);
			showAccount(acc);

		}

	}

	/**
	 * Sends a complaint about one comment, with the reason value chosen in the report dialog, and
	 * shows a toast for the outcome; the wall itself is left unchanged.
	 */
	private class ReportTask extends ResultTask<Object, Void, SonSuccess> {

		private String reason;
		private SonComment comment;
		private String session;

		public ReportTask(String reason, SonComment comment, String session) {
			this.reason = reason;
			this.comment = comment;
			this.session = session;
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {

			// The comment id and the reason value (for example "INSULT") are the only data sent
			// besides the session.
			return JHubServiceClient.parsePublicKey().cancelOrder(session, comment.getId(), reason);
		}

		@Override
		protected void showWarnings(List<String> warnings) {

		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		@Override
		protected void onFailure(SonSuccess sonSuccess) {

			if (!isActive()) {
				return;
			}

			setProgressVisible(false);

			Toaster.makeText(getContext(), R.string.failed_complaint_register, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onSuccess(SonSuccess sonSuccess) {

			if (!isActive()) {
				return;
			}

			setProgressVisible(false);

			Toaster.makeText(getContext(), R.string.report_registered, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Loads one page of event audits starting before cursorDate; handleAuditPage turns the result
	 * into rows.
	 */
	private class AuditPageTask extends ResultTask<Object, Void, SonEventAuditList> {

		@Override
		protected SonEventAuditList doInBackground(Object... params) {
			List<String> phoneNumbers = new ArrayList<>();
			// Contacts are read only for the first page (cursorDate null) and only when the user
			// enabled contact friends and the permission is granted; any failure reading them
			// leaves the list empty and the page still loads.
			if (PreferenceStore.getBooleanPref(JHubApp.me, "PREFS_SHOW_CONTACT_FRIENDS", false)
					&& PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS) && cursorDate == null) {
				try {
					phoneNumbers = PhoneBookReader.getInstance().getPhoneNumbers(getActivity());
				} catch (Exception e) {
					logger.error("unable to get contacts", e);
				}
			}
			// With no cursor, Long.MAX_VALUE asks for the newest audits; later pages pass the date
			// of the last audit already shown.
			return JHubServiceClient.parsePublicKey().listEventAudits(getSessionToken(),
					getCommentAdapter().getPageSize(), cursorDate != null ? cursorDate : Long.MAX_VALUE,
					phoneNumbers);
		}

		@Override
		protected void showWarnings(List<String> warnings) {

		}

		@Override
		protected void onPreExecute() {
			setLoadingState(true);
		}

		@Override
		protected void onFailure(SonEventAuditList audit) {

			if (!isActive()) {
				return;
			}
			setLoadingState(false);
			// Cleared so that the retry strip's loadNextPage can start a new request.
			loading = false;
			showRetryForItems((SonSuccess) audit);
		}

		@Override
		protected void onSuccess(SonEventAuditList audit) {

			if (!isActive()) {
				return;
			}
			handleAuditPage(audit);
			setLoadingState(false);
		}

	}

	/**
	 * Any earlier task in the shared slot is cancelled, so at most one of this fragment's loadTask
	 * requests runs at a time.
	 */
	private void startAuditLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		loadTask = new AuditPageTask();
		loadTask.execute();
	}

	/**
	 * Shows the retry strip for a failed page; tapping it hides the strip and requests the same
	 * page again, since cursorDate was not advanced.
	 */
	private void showRetryForItems(SonSuccess item) {
		showRetry(true, item);
		getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRetry(false, null);
				loadNextPage();
			}
		});
	}

	/**
	 * Same strip as for pages, but the tap retries the account load, so a failed account load
	 * doesn't leave a page-retry action behind.
	 */
	private void showRetryForAccount(SonSuccess item) {
		showRetry(true, item);
		getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRetry(false, null);
				retryAccountLoad();
			}
		});

	}

	/**
	 * Does nothing while a page is loading or after the last page; the retry strip is hidden
	 * either way.
	 */
	private void loadNextPage() {
		showRetry(false, null);
		if (!loading && !endReached) {
			loading = true;
			startAuditLoad();
		}
	}

	/**
	 * When signed out, opens the sign-in screen with request code 9800 and returns false so the
	 * calling action stops.
	 */
	private boolean checkSignedIn() {
		if (AccountUtil.getAccount() != null) {
			return true;
		}
		startActivityForResult(new Intent(getActivity(), SignInUpActivity.class), 9800);
		return false;
	}

	public static DiwalFragment newInstance(int position) {
		DiwalFragment f = new DiwalFragment();
		f.setArguments(BaseFragment.createPositionArgs(position));
		return f;
	}

	/**
	 * Each audit becomes at most one row (several for a comment), chosen by its first non-null
	 * field in the order comment, wiki, bought, ads, account row, item; an audit with none of
	 * these adds no row but still advances the cursor.
	 */
	private void handleAuditPage(SonEventAuditList response) {
		List<SonSuccess> items = new ArrayList<>();
		// Signed-out users get a placeholder comment row of item type 22 at the head of every
		// page.
		if (AccountUtil.getAccount() == null) {
			SonComment comment = new SonComment();
			comment.setItemType(22);
			items.add(comment);
		}
		for (SonEventAudit audit : response.getEventAudits()) {
			if (audit.getComment() != null) {
				ViewUtils.addCommentRows(items, audit.getComment(), audit.getComment().getItem(), 0);

			} else if (audit.getWiki() != null) {
				items.add(audit.getWiki());
			} else if (audit.getBought() != null) {
				items.add(audit.getBought());
			} else if (audit.getAds() != null) {
				// Ad rows are laid out against the current RecyclerView width before being wrapped
				// in a SonComplexRow.
				audit.getAds().prepareAds(getContext(), getRecyclerView().getMeasuredWidth());
				SonComplexRow complex = new SonComplexRow();
				complex.setAdsRow(audit.getAds());
				items.add(complex);
			} else if (audit.getAccountRow() != null) {
				// When contact friends aren't enabled or permitted, a blank SonAccount is inserted
				// at the front of the suggestion row's accounts.
				if (!PreferenceStore.getBooleanPref(JHubApp.me, "PREFS_SHOW_CONTACT_FRIENDS", false)
						|| !PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS)) {
					audit.getAccountRow().getAccounts().add(0, new SonAccount());
				}
				items.add(audit.getAccountRow());
			} else if (audit.getItem() != null) {
				items.add(audit.getItem());
			}

			cursorDate = audit.getDate();
		}
		// With a page size of 20, a response of 12 audits sets endReached, and so does an empty
		// response, since cursorDate is then left null on a first page.
		if (response.getEventAudits().size() < getCommentAdapter().getPageSize() || cursorDate == null) {
			endReached = true;
		}
		showPageItems(items);
	}

	/**
	 * Rebuilds the list from scratch: the account row first, then the item type 22 placeholder
	 * when the user follows no one (null or zero count), then every pending follow request, and
	 * finally starts audit paging from the first page.
	 */
	private void showAccount(SonAccount account) {
		cursorDate = null;
		this.account = account;
		clearPagingFlags();
		getRecyclerView().setVisibility(View.VISIBLE);
		List<SonSuccess> items = new ArrayList<>();
		items.add(account);
		if (account.getFlngCount() == null || account.getFlngCount().intValue() == 0) {
			SonComment comment = new SonComment();
			comment.setItemType(22);
			items.add(comment);
		}

		if (account.getFollowRequests() != null && account.getFollowRequests().size() > 0) {
			for (SonFollow follow : account.getFollowRequests()) {
				items.add(follow);
			}
		}
		// Stops any task still in flight before the list is cleared and refilled.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		getCommentAdapter().clear();
		getCommentAdapter().appendItems(items);

		loadNextPage();
	}

	/**
	 * Only reloads the account when none is held; a signed-in user whose account is already shown
	 * gets no reload here.
	 */
	private void retryAccountLoad() {
		showRetry(false, null);
		if (AccountUtil.getAccount() != null) {
			if (account == null) {
				resetState();
				account = null;
				startAccountLoad();

			}
		} else {
			resetAndReload();
		}
	}

	/**
	 * Returns the fragment to its empty state: paging flags, cursor, account and in-progress
	 * follows are cleared and the running task is cancelled.
	 */
	private void resetState() {
		showRetry(false, null);
		clearPagingFlags();
		cursorDate = null;
		account = null;
		followList.clear();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		// View-dependent cleanup is skipped when there is no view, since both the spinner and the
		// adapter live in it.
		if (getView() != null) {
			setLoadingState(false);
			getCommentAdapter().clear();
		}
	}

	/**
	 * Posts an up or down vote for a comment and, on success, bumps the local count so the row
	 * updates without reloading.
	 */
	private class CommentVoteTask extends ResultTask<String, Void, SonSuccess> {

		private SonComment comment;
		private int vote;
		private int position;

		public CommentVoteTask(SonComment comment, int vote, int position) {
			this.comment = comment;
			this.vote = vote;
			this.position = position;
		}

		@Override
		protected void showWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonSuccess response) {
			if (!isActive()) {
				return;
			}
		}

		@Override
		protected void onSuccess(SonSuccess response) {
			if (!isActive()) {
				return;
			}
			// Any vote other than 1 counts as a down vote in the local tally.
			if (vote == 1) {
				comment.setUps(comment.getUps() + 1);
			} else {
				comment.setDowns(comment.getDowns() + 1);
			}
			// Uses the adapter position captured when the vote was cast, so a list change in the
			// meantime could refresh a different row.
			getRecyclerView().getAdapter().notifyItemChanged(position);
		}

		@Override
		protected SonSuccess doInBackground(String... params) {

			return JHubServiceClient.parsePublicKey().postRecord(comment.getId(), getSessionToken(), vote);

		}

	}

	/**
	 * Looks the view up each time; requires the fragment's view to exist.
	 */
	private AutofitGridRecyclerView getRecyclerView() {

		return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
	}

	private void clearPagingFlags() {
		endReached = false;
		loading = false;
	}

	/**
	 * With rows already shown, the progress indicator is a footer row (a SonComment of item type
	 * 20) appended to the list; with an empty list it is the full-screen spinner. Hiding removes
	 * such a footer if it is the last row.
	 */
	private void setLoadingState(boolean loading) {
		if (getView() == null) {
			return;
		}
		if (loading) {
			if (getCommentAdapter().getItemCount() > 0) {
				SonComment comment = new SonComment();
				comment.setItemType(20);
				getCommentAdapter().getItems().add(comment);
				postWhenReady(new Handler(), getRecyclerView(), getCommentAdapter());
			} else {
				getView().findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
			}
			if (getActivity() instanceof DWallActivity) {
				((DWallActivity) getActivity()).showRefreshProgress();
			}
		} else {

			if (getCommentAdapter().getItemCount() > 0)
				if (getCommentAdapter().getItems()
						.get(getCommentAdapter().getItemCount() - 1) instanceof SonComment
						&& ((SonComment) getCommentAdapter().getItems().get(getCommentAdapter().getItemCount() - 1))
								.getItemType() == 20) {
					getCommentAdapter().getItems().remove(getCommentAdapter().getItemCount() - 1);
					getCommentAdapter().notifyItemRemoved(getCommentAdapter().getItemCount());
				}

			getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
			if (getActivity() instanceof DWallActivity) {
				((DWallActivity) getActivity()).hideRefreshProgress();
			}
		}
	}

	/**
	 * Unlike setLoadingState, this only toggles the full-screen spinner and never adds a footer
	 * row.
	 */
	private void setProgressVisible(boolean visible) {
		getView().findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Signed-in users have the host DWallActivity refresh the wall; signed-out users go through
	 * the account retry path, which resets and loads pages.
	 */
	@Override
	public void reload() {
		if (AccountUtil.getAccount() != null) {
			((DWallActivity) getActivity()).refreshWall();
		} else {
			onRetryAccount();
		}
	}

	/**
	 * Only refreshes when attached; the cast requires the host to be a DWallActivity.
	 */
	public void onSignedOutFollow() {
		if (getActivity() != null) {
			((DWallActivity) getActivity()).refreshWall();
		}
	}

	/**
	 * Returns null when detached, which background tasks then pass to the service client as the
	 * session.
	 */
	public String getSessionToken() {
		if (getActivity() != null) {
			return ((DWallActivity) getActivity()).getAuthToken();
		}
		return null;
	}

	/**
	 * Holds the mixed row list as SonSuccess objects and maps each row's class and fields to a
	 * view type that RowFactory uses to pick a holder.
	 */
	private class CommentAdapter extends PagedAdapter<BaseViewHolder, SonSuccess> {

		public CommentAdapter(List<SonSuccess> items) {
			super(items);
		}

		/**
		 * SonReview rows split by level and template, SonComment rows by their item type (unknown
		 * item types fall back to 22), and SonComplexRow rows take the type their ad row reports;
		 * any other class also maps to 22.
		 */
		@Override
		public int getItemViewType(int position) {
			if (items.get(position) instanceof SonReview) {
				SonReview sonReview = (SonReview) items.get(position);
				if (sonReview.getLevel() == 0) {
					if (sonReview.getTemplate() != null) {
						return 91;
					}
					return 802;
				}
				return 71;
			} else if (items.get(position) instanceof SonComment) {
				SonComment comment = (SonComment) items.get(position);
				switch (comment.getItemType()) {
				case 20:
					return 20;
				case 22:
					return 22;
				case 92:
					return 92;
				default:
					return 22;
				}
			} else if (items.get(position) instanceof SonWiki) {
				return 94;
			} else if (items.get(position) instanceof SonBought) {
				return 96;
			} else if (items.get(position) instanceof SonAccount) {
				return 21;
			} else if (items.get(position) instanceof SonFollow) {
				return 90;
			} else if (items.get(position) instanceof SonItem) {
				return 26;
			} else if (items.get(position) instanceof SonComplexRow) {
				return ((SonComplexRow) items.get(position)).getAdsRow().getItemViewType();
			} else if (items.get(position) instanceof SonAccountRow) {
				// The suggestion row layout follows this constant: 72 uses the grid holder and 73
				// the horizontal scroll holder, as the casts in removeAccountFromAdapters show.
				if (Constants.TWO.longValue() == 1L) {
					return 72;
				}
				return 73;
			}
			return 22;
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Each holder gets the fragment's host and the live followList, so in-progress follows
			// added later are visible to it.
			RowBindingContext<SonSuccess> bindingContext = new RowBindingContext<>();
			bindingContext.setHost(DiwalFragment.this.getHost());
			bindingContext.setFollowsInProgress(followList);
			return RowFactory.createViewHolder(DiwalFragment.this, getContext(), viewGroup, viewType, bindingContext);
		}

		@Override
		public void onBindViewHolder(BaseViewHolder ivh, int position) {
			// Each bind receives its position in the status field and the current account, so
			// account-dependent rows reflect the latest showAccount.
			ApiResponse<SonSuccess> apiResp = new ApiResponse<>();
			apiResp.setMessage("GLOBAL");
			apiResp.setStatus(position);
			apiResp.setAccount(account);
			RowFactory.bindViewHolder(ivh, (Object) items.get(position), apiResp);

			// Loads ahead before the end is reached: with a page size of 20 and a threshold of 4,
			// binding position itemCount minus 5 calls loadNextPage; integer division applies.
			if (position == getItemCount() - (getPageSize() / getLoadThreshold())) {
				loadNextPage();
			}
		}

		@Override
		public Integer getPageSize() {
			// The page size comes from a resource, so it is the same value the audit request and
			// the end-of-list check use.
			return JHubApp.me.getResources().getInteger(R.integer.comment_page_size);
		}

		public void removeAt(int position) {
			this.items.remove(position);
			notifyItemRemoved(position);
		}

		/**
		 * Linear scan returning the first row with that view type, or null when none exists.
		 */
		private Integer findPositionOfType(int type) {
			for (int i = 0; i < items.size(); i++) {
				if (getItemViewType(i) == type) {
					return i;
				}
			}
			return null;
		}

		/**
		 * Only notifies a change (the row is not removed) and only when that row's account list is
		 * empty.
		 */
		private void removeEmptyRow(int type) {
			Integer pos = findPositionOfType(type);
			if (pos != null && ((SonAccountRow) items.get(pos)).getAccounts().size() == 0) {
				notifyItemChanged(pos);
			}
		}

		@Override
		public void appendItems(List<SonSuccess> pageItems) {
			filterItems(pageItems);
			if (items.size() > 0 && items.get(items.size() - 1) instanceof SonComment
					&& ((SonComment) items.get(items.size() - 1)).getItemType() == 20) {
				items.remove(items.size() - 1);
				notifyItemRemoved(items.size());
			}
			int originalSize = items.size();
			items.addAll(pageItems);
			if (originalSize == 0) {
				notifyDataSetChanged();
			} else {
				notifyItemRangeInserted(originalSize, items.size() - originalSize);
			}
		}

	}

	/**
	 * Posts a reply to a comment's item, holding a progress dialog open until the server answers.
	 */
	private class AnswerTask extends ResultTask<Object, Void, SonSuccess> {

		String text;
		SonItem item;
		Long parentId;

		public AnswerTask(String text, Long parentId, SonItem item) {
			this.text = text;
			this.parentId = parentId;
			this.item = item;
		}

		@Override
		protected SonSuccess doInBackground(Object... params) {
			// The reply goes to the item's uuid, with the parent comment id so the server can
			// thread it.
			return JHubServiceClient.parsePublicKey().updateStatus(item.getUuid(), getSessionToken(), text, "0",
					parentId);
		}

		@Override
		protected void showWarnings(List<String> warnings) {

		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is started as non-cancelable, so the user waits for the result.
			DialogHelper.startProgress(getActivity(), getString(R.string.register),
					getString(R.string.adding_answer), false, false, null);
		}

		@Override
		protected void onFailure(SonSuccess response) {
			if (!isActive()) {
				return;
			}
			DialogHelper.dismissProgress();
			Toaster.makeText(getActivity(), ViewUtils.getErrorMessage(getActivity(), response), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		protected void onSuccess(SonSuccess response) {
			if (!isActive()) {
				return;
			}
			DialogHelper.dismissProgress();
			// The success toast shows the errorDetail text from the response.
			Toaster.makeText(getActivity(), response.getErrorDetail(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shares the loadTask slot like startReport, so a page load in progress is cancelled and its
	 * footer removed before the answer is sent.
	 */
	private void startAddAnswer(SonItem item, String text, SonComment parent) {
		if (loadTask != null) {
			loadTask.cancel(true);
			if (loading) {
				loading = false;
				setLoadingState(false);
			}
		}
		if (AccountUtil.getAccount() != null) {
			loadTask = new AnswerTask(text, parent != null ? parent.getId() : null, item);
			loadTask.execute();
		} else {
			resetAndReload();
		}

	}

	public void onRetryAccount() {
		retryAccountLoad();
	}

	@Override
	public void onProfileClick(SonAccount acc) {
		removeAccountFromAdapters(acc);

	}

	/**
	 * Clears the list and reloads the account when one is held, otherwise runs the full reload;
	 * either way the swipe spinner is stopped at once, as the list's own progress indicator takes
	 * over.
	 */
	public void refreshFeed() {
		if (account != null) {
			getCommentAdapter().clear();
			startAccountLoad();
		} else {
			reload();
		}
		((SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer)).setRefreshing(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diwal_fragment, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from an activity started with request code 1246 re-runs the contacts
		// permission check.
		if (requestCode == 1246) {
			requestContactsPermission();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1246) {
			// An empty grantResults array leaves everything unchanged.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				enableContactFriends();
			} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
					&& !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
				PermissionHelper.requestPermission(DiwalFragment.this,
						getString(R.string.contacts_permission), 1246);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Installs an empty adapter and the full-width span lookup before any loading, since every
		// load path goes through getCommentAdapter.
		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setAdapter(new CommentAdapter(new ArrayList<SonSuccess>()));

		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
		// The pull distance is given in pixels to SwipeRefreshLayout.
		swipeLayout.setDistanceToTriggerSync(400);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshFeed();
			}
		});
		swipeLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.global_second_color));
		// Only fragments created with the load-on-creation flag start loading here; others wait
		// for reload from outside.
		if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
			reload();
		}
	}

	/**
	 * Removes an account from whichever suggestion row is present by reaching into that row's
	 * nested adapter; a row that is off-screen has no view holder, and the resulting exception is
	 * caught and logged.
	 */
	private void removeAccountFromAdapters(SonAccount acc) {
		try {
			Integer pos1 = getCommentAdapter().findPositionOfType(72);
			if (pos1 != null) {
				AccountListAdapter adapter = ((AccountListAdapter) ((AccountGridHolder) getRecyclerView().findViewHolderForAdapterPosition(pos1)).horizontalRecycler.getAdapter());
				adapter.removeAccount(acc);
				getCommentAdapter().removeEmptyRow(72);
			}
			Integer pos2 = getCommentAdapter().findPositionOfType(73);
			if (pos2 != null) {
				AccountListAdapter adapter = ((AccountListAdapter) ((AccountScrollHolder) getRecyclerView().findViewHolderForAdapterPosition(pos2)).horizontalRecycler.getAdapter());
				adapter.removeAccount(acc);
				getCommentAdapter().removeEmptyRow(73);
			}
		} catch (Exception e) {
			logger.error("unable to remove accounts", e);
		}
	}

	/**
	 * Swaps the follow and close buttons of one account card for its progress bar while waiting,
	 * and back afterwards; an account not found in the row (indexOf gives -1) or a card off-screen
	 * has no holder, so the exception is caught and logged.
	 */
	private void setAccountCardVisibility(SonAccount acc, boolean waiting) {
		try {
			Integer pos1 = getCommentAdapter().findPositionOfType(72);
			if (pos1 != null) {
				AccountRowViewHolder holder = ((AccountGridHolder) getRecyclerView().findViewHolderForAdapterPosition(pos1));
				AccountListAdapter adapter = ((AccountListAdapter) holder.horizontalRecycler.getAdapter());
				List<SonAccount> accounts = adapter.getAccounts();
				int posInRow = accounts.indexOf(acc);
				AccountHolder accountHolder = (AccountHolder) holder.horizontalRecycler.findViewHolderForAdapterPosition(posInRow);
				accountHolder.followButton.setVisibility(waiting ? View.GONE : View.VISIBLE);
				accountHolder.closeButton.setVisibility(waiting ? View.GONE : View.VISIBLE);
				accountHolder.progressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
			}
			Integer pos2 = getCommentAdapter().findPositionOfType(73);
			if (pos2 != null) {
				AccountRowViewHolder holder = ((AccountScrollHolder) getRecyclerView().findViewHolderForAdapterPosition(pos2));
				AccountListAdapter adapter = ((AccountListAdapter) holder.horizontalRecycler.getAdapter());
				List<SonAccount> accounts = adapter.getAccounts();
				int posInRow = accounts.indexOf(acc);
				AccountHolder accountHolder = (AccountHolder) holder.horizontalRecycler.findViewHolderForAdapterPosition(posInRow);
				accountHolder.followButton.setVisibility(waiting ? View.GONE : View.VISIBLE);
				accountHolder.closeButton.setVisibility(waiting ? View.GONE : View.VISIBLE);
				accountHolder.progressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
			}
		} catch (Exception e) {
			logger.error("unable to remove accounts", e);
		}
	}

	/**
	 * Labels and values are parallel lists, so the value at the chosen position is sent as the
	 * complaint reason.
	 */
	@Override
	public void onReport(final SonComment comment) {
		if (!checkSignedIn()) {
			return;
		}

		List<String> itemLabels = new ArrayList<>();
		final List<String> itemValues = new ArrayList<>();
		itemLabels.add(getString(R.string.complain_content_insult));
		itemLabels.add(getString(R.string.complain_comment_porn));
		itemLabels.add(getString(R.string.complain_comment_violence));
		itemLabels.add(getString(R.string.complain_comment_theft));
		itemValues.add("INSULT");
		itemValues.add("PORN");
		itemValues.add("VIOLENCE");
		itemValues.add("SECURITY");
		OptionsDialog d = new OptionsDialog(getActivity(), getString(R.string.register_report), itemLabels,
				itemValues, new OptionsDialog.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int pos, String val) {
						startReport(val, comment);
					}
				});
		d.show();
	}

	@Override
	public void onVote(SonComment comment, int vote, int position) {

		// Signed-out users are sent to sign-in and the vote is dropped rather than queued.
		if (!checkSignedIn()) {
			return;
		}

		if (AccountUtil.getAccount() == null) {
			return;
		}
		new CommentVoteTask(comment, vote, position).execute();
	}

	@Override
	public void onAnswer(SonComment comment, int pos, EditText answerEditText) {
		if (!checkSignedIn()) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answerEditText.getWindowToken(), 0);
		if (answeredComment != null) {
			if (!answeredComment.equals(comment)) {
				answeredComment.setAnswerAble(false);
				getRecyclerView().getAdapter().notifyItemChanged(answerPosition);
			}
		}
		answeredComment = comment;
		answerPosition = pos;

		// A null flag counts as closed, so the first tap opens the box.
		comment.setAnswerAble(comment.getAnswerAble() != null ? !comment.getAnswerAble() : true);
		getRecyclerView().getAdapter().notifyItemChanged(pos);
		getRecyclerView().smoothScrollToPosition(pos);
	}

	@Override
	public void onFollowBack(SonFollow follow) {
		// Action 1000 routes to ProfileFollowTask, which follows the requester back instead of
		// changing the request's level.
		new FollowTask(1000, follow).start();
	}

	@Override
	public void onFollowClick(SonAccount account) {
		new AccountFollowTask(account).start();
	}

	@Override
	public void onSubmit(SonComment comment, int pos, EditText answerEditText) {
		if (answerEditText.getText() == null || answerEditText.getText().toString().trim().length() == 0) {
			Toaster.makeText(getActivity(), getString(R.string.answer_is_mandaory), Toast.LENGTH_SHORT).show();
			return;
		}

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answerEditText.getWindowToken(), 0);

		comment.setAnswerAble(false);
		getRecyclerView().getAdapter().notifyItemChanged(pos);
		startAddAnswer(comment.getItem(), answerEditText.getText().toString(), comment);
	}

	@Override
	public void onAccept(SonFollow follow) {
		new FollowTask(1, follow).start();
	}

	@Override
	public void onBlock(SonFollow follow) {
		new FollowTask(-1, follow).start();
	}

	@Override
	public void onReject(SonFollow follow) {
		new FollowTask(0, follow).start();
	}

	/**
	 * Follows a suggested account and keeps its card in a waiting state until the server answers.
	 */
	private class AccountFollowTask {

		private SonAccount account;

		private AccountFollowRequestTask task;

		public AccountFollowTask(SonAccount account) {
			this.account = account;
		}

		public void start() {
			if (AccountUtil.getAccount() != null) {
				if (task != null) {
					task.cancel(true);
				}
				task = new AccountFollowRequestTask();
				task.execute();
			} else {
				onSignedOutFollow();
			}
		}

		private class AccountFollowRequestTask extends ResultTask<Void, Void, SonSuccess> {

			@Override
			protected SonSuccess doInBackground(Void... params) {
				// Sends the suggested account's profile id.
				return JHubServiceClient.parsePublicKey().unlinkItem(getSessionToken(), account.getProfileId());
			}

			@Override
			protected void showWarnings(List<String> warnings) {

			}

			@Override
			protected void onPreExecute() {
				setAccountCardVisibility(account, true);
			}

			@Override
			protected void onFailure(SonSuccess response) {

				if (!isActive()) {
					return;
				}

				// For error 184 the card stays and its buttons come back after an alert; any other
				// failure removes the card just as success does.
				if (response.getErrorCode() == 184) {
					DialogHelper.showSuccessAlert(getActivity(), getString(R.string.follow), response);
					setAccountCardVisibility(account, false);
				} else {
					removeAccountFromAdapters(account);
				}
			}

			@Override
			protected void onSuccess(SonSuccess response) {

				if (!isActive()) {
					return;
				}
				removeAccountFromAdapters(account);
				EventTracker.trackEvent(getActivity(), "social_FR");
			}
		}

	}

	/**
	 * Whichever way the dialog is dismissed, the contacts permission check follows.
	 */
	@Override
	public void onRefresh() {
		Boolean checkBox = true;
		DialogHelper.showAskDialog(getActivity(), getString(R.string.more_suggestions),
				getString(R.string.more_suggestions_contact), getString(R.string.ok), getString(R.string.cancel),
				checkBox, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						requestContactsPermission();
					}
				}, null);
	}

	/**
	 * Runs one action on a follow request: -1, 0 and 1 go to setLevel with that value, and 1000
	 * follows the requester's profile; other values start nothing. Signed-out users get no action.
	 */
	private class FollowTask {

		private int action;
		private SonFollow follow;

		private FollowRequestTask task;

		public FollowTask(int action, SonFollow follow) {
			this.action = action;
			this.follow = follow;
		}

		public void start() {
			if (AccountUtil.getAccount() != null) {
				if (task != null) {
					task.cancel(true);
				}
				switch (action) {
				case -1:
				case 0:
				case 1:
					task = new FollowRequestTask();
					task.execute();
					break;
				case 1000:

					task = new ProfileFollowTask();
					task.execute();
					break;
				}
			}
		}

		/**
		 * Reuses the parent's pre-execute, failure and success handling and only changes the call
		 * and adds tracking.
		 */
		private class ProfileFollowTask extends FollowRequestTask {

			@Override
			protected SonSuccess doInBackground(Void... params) {
				return JHubServiceClient.parsePublicKey().unlinkItem(getSessionToken(), follow.getFlwrProfileId());
			}

			@Override
			protected void onSuccess(SonSuccess response) {
				super.onSuccess(response);
				EventTracker.trackEvent(getActivity(), "social_FR");
			}
		}

		/**
		 * Marks the follow as in progress before the call and unmarks it on every outcome while
		 * the fragment is active.
		 */
		private class FollowRequestTask extends ResultTask<Void, Void, SonSuccess> {

			@Override
			protected SonSuccess doInBackground(Void... params) {
				return JHubServiceClient.parsePublicKey().setLevel(getSessionToken(), follow.getId(), action);
			}

			@Override
			protected void showWarnings(List<String> warnings) {

			}

			@Override
			protected void onPreExecute() {
				updateFollowList(true);
			}

			@Override
			protected void onFailure(SonSuccess response) {

				if (!isActive()) {
					return;
				}
				updateFollowList(false);

				int err = response.getErrorCode();
				// For errors 98, 500 and 503 the row is only refreshed and kept; every other
				// failure goes to handleError, which removes it.
				if (err == 98 || err == 500 || err == 503) {
					refreshItem();
					return;
				}
				logger.info("failed with err code " + (response != null ? response.getErrorCode() : "null"));
				handleError(response);

			}

			@Override
			protected void onSuccess(SonSuccess response) {

				if (!isActive()) {
					return;
				}

				updateFollowList(false);
				handleResult();
			}
		}

		/**
		 * Refreshes the follow's row so its holder, which shares followList, redraws with the new
		 * in-progress state.
		 */
		private void updateFollowList(boolean add) {
			if (add) {
				followList.add(follow);
			} else {
				followList.remove(follow);
			}
			int pos = findFollowIndex(follow);
			if (pos >= 0) {
				getCommentAdapter().notifyItemChanged(pos);
			}
		}

		/**
		 * Matches by id rather than identity, so a reloaded copy of the same request is still
		 * found; returns -1 when absent.
		 */
		private int findFollowIndex(SonFollow follow) {
			int pos = 0;
			for (Object item : getCommentAdapter().getItems()) {
				if (item instanceof SonFollow && ((SonFollow) item).getId().equals(follow.getId())) {
					return pos;
				}
				pos++;
			}
			return -1;
		}

		private void refreshItem() {
			if (!isActive()) {
				return;
			}
			int pos = findFollowIndex(follow);
			if (pos != -1) {
				getCommentAdapter().notifyItemChanged(pos);
			}
		}

		/**
		 * Action 1 keeps the row and marks it ACCEPTED; -1, 0 and 1000 remove it.
		 */
		private void handleResult() {

			if (!isActive()) {
				return;
			}

			switch (action) {
			case -1:
			case 0:
			case 1000:
				removeItem();
				break;

			case 1:
				follow.setState("ACCEPTED");
				int pos = findFollowIndex(follow);
				if (pos != -1) {
					getCommentAdapter().notifyItemChanged(pos);
				}
				break;

			default:
				break;
			}
		}

		private void removeItem() {
			int pos = findFollowIndex(follow);
			if (pos != -1) {
				getCommentAdapter().removeAt(pos);
			}
		}

		/**
		 * Error 184 also shows the server's detail text; the row is removed for any error reaching
		 * here.
		 */
		private void handleError(SonSuccess response) {

			if (!isActive()) {
				return;
			}

			if (response.getErrorCode() == 184) {
				Toaster.makeText(getActivity(), response.getErrorDetail(), Toast.LENGTH_SHORT).show();
			}

			removeItem();
		}

	}

	/**
	 * Every row spans the full grid width, so the grid lays rows out as a single column.
	 */
	private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

		@Override
		public int getSpanSize(int position) {
			return getRecyclerView().getManager().getSpanCount();
		}
	};

}
