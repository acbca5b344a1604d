/*
 * Resolves an incoming link or shared text into store content, forwards the user to the matching
 * screen, then closes itself. parseIntent turns the intent's URI into the fields host,
 * packageName, itemId, secondaryId, profileId and pathKind, and loadContent later reads those
 * fields to pick one background lookup. Every lookup runs through the single currentTask slot,
 * whose start methods cancel the previous task first. Each task's callbacks toggle the progress
 * view and then open a destination, show a dialog or show the retry strip. onCreate parses,
 * onResume calls reload, and reload goes through loginHelper first when an account is signed in.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.service.StoreService;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class QrActivity extends Activity implements View.OnClickListener, TextCallback {

	/**
	 * Values taken from the link; null means the link did not supply them. For a search link the
	 * two flags become false rather than null when their query parameters are absent, since
	 * Boolean.valueOf(null) is false.
	 */
	private String packageName = null;
	private Boolean downloadImmediately = null;
	private Boolean playImmediately = null;

	/**
	 * Only one lookup is in flight at a time: each start or load method cancels this task before
	 * replacing it, and onBackPressed cancels it when leaving.
	 */
	private net.melsafen.jhub.util.ResultTask<Void, Void, ? extends SonSuccess> currentTask;
	/**
	 * Supplies auth tokens to the tasks' background work. It is asked to fetch one by reload when
	 * signed in, and by the search dialog when not.
	 */
	private AuthTokenFetcher loginHelper;

	public QrActivity() {
		LoggerFactory.getInstance().getLogger("QrActivity");
	}

	@Override
	public void onBackPressed() {
		if (currentTask != null)
			currentTask.cancel(true);
		super.onBackPressed();
	}

	/**
	 * Looks up a profile by the key from a profile link, sending a token only when an account is
	 * signed in; success opens the profile and failure shows the retry strip.
	 */
	private class AccountTask extends net.melsafen.jhub.util.ResultTask<Void, Void, SonAccount> {
		private String profileKey;

		public AccountTask(String profileKey) {
			this.profileKey = profileKey;
		}

		@Override
		protected SonAccount doInBackground(Void... params) {
			String token = AccountUtil.getAccount() != null ? loginHelper.getAuthToken() : null;
			SonAccount sonAccount = JHubServiceClient.parsePublicKey().getAccountByEmail(token, profileKey);
			return sonAccount;
		}

		@Override
		protected void onFailure(SonAccount result) {
			// Callbacks return early once the activity is finishing, so no view or dialog is
			// touched after finish().
			if (isFinishing())
				return;
			setProgressVisible(false);
			showRetryButton(result);
		}

		@Override
		protected void onSuccess(SonAccount result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			openProfile(result);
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
	 * Registers the package name taken from the link with the service; on success a message dialog
	 * closes the activity when dismissed.
	 */
	private class RegisterTask extends net.melsafen.jhub.util.ResultTask<Void, Void, SonSuccess> {
		@Override
		protected SonSuccess doInBackground(Void... params) {
			String token = AccountUtil.getAccount() != null ? loginHelper.getAuthToken() : null;
			SonSuccess sonSuccess = JHubServiceClient.parsePublicKey().confirmEmail(token,
					packageName);
			return sonSuccess;
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			// A failure carrying an error detail is shown in the success-style alert and closes
			// the activity on dismissal; without a detail, showError offers a retry that re-runs
			// registration.
			if (result.getErrorDetail() != null)
				DialogHelper.showSuccessAlertWithDismiss(QrActivity.this, getString(R.string.success),
						result, new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			else
				showError(result);
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			DialogHelper.showMessageWithDismiss(QrActivity.this, getString(R.string.success),
					getString(R.string.req_registered), new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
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
	 * Looks up a single item by the package name from the link; no token is sent.
	 */
	private class SearchTask extends net.melsafen.jhub.util.ResultTask<Void, Void, SonItem> {

		private String query;

		public SearchTask(String query) {
			this.query = query;
		}

		@Override
		protected SonItem doInBackground(Void... params) {
			return JHubServiceClient.parsePublicKey().findItemByName(query);
		}

		@Override
		protected void onFailure(SonItem result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			// Error code 120 gets a yes/no dialog asking to register the app. Its dismiss listener
			// registers directly when signed in or fetches a token otherwise, and its cancel
			// listener closes the activity. Any other error shows the retry strip.
			if (result.getErrorCode() == 120)
				DialogHelper.showMessageWithTexts(QrActivity.this, getString(R.string.serach_qr),
						getString(R.string.app_not_exists) + "\r\n"
								+ getString(R.string.ask_register_app_or_game),
						getString(R.string.yes), getString(R.string.no), new OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (AccountUtil.getAccount() != null)
									startRegistration();
								else
									loginHelper.fetchToken();
							}
						}, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
			else
				showRetryButton(result);
		}

		@Override
		protected void onSuccess(SonItem result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			openItemTarget(result);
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
	 * Checks that the signed-in account holds the named permission before opening a content-review
	 * item; the two ids are only carried through to loadItem.
	 */
	private class PermissionTask extends net.melsafen.jhub.util.ResultTask<Void, Void, SonPermissionList> {

		private Long itemId;
		private Long secondaryId;

		public PermissionTask(Long itemId, Long secondaryId) {
			this.itemId = itemId;
			this.secondaryId = secondaryId;
		}

		@Override
		protected SonPermissionList doInBackground(Void... params) {
			// Unlike the other tasks, this asks for a token without checking for an account;
			// loadContent only starts it when an account exists.
			String token = loginHelper.getAuthToken();
			SonPermissionList permissionList = JHubServiceClient.parsePublicKey().listPermissions(
					token);

			return permissionList;
		}

		@Override
		protected void onFailure(SonPermissionList result) {
			// Failure only hides the progress view and leaves the activity open with nothing else
			// shown.
			setProgressVisible(false);
		}

		@Override
		protected void onSuccess(SonPermissionList result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			if (result.hasPermission("net.melsafen.jhub.client.testapp"))
				loadItem(itemId, secondaryId);
			else {
				Toaster.makeText(QrActivity.this, getString(R.string.permission_not_accept),
						Toast.LENGTH_SHORT).show();
				finish();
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
	 * Fetches items for a one-element id list built from the link's item id and opens the first
	 * one through openItem.
	 */
	private class ItemListTask extends net.melsafen.jhub.util.ResultTask<Void, Void, SonList> {

		private String code;

		public ItemListTask(String code) {
			this.code = code;
		}

		@Override
		protected SonList doInBackground(Void... params) {
			return JHubServiceClient.parsePublicKey().listByIds(Collections.singletonList(code));
		}

		@Override
		protected void onFailure(SonList result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			showRetryButton(result);
		}

		@Override
		protected void onSuccess(SonList result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			// An empty or missing list only hides the progress view, so the activity stays open.
			if (result.getItems() != null && result.getItems().size() > 0)
				openItem(result.getItems().get(0));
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
	 * Loads one item by id, optionally with the secondary id from a content-review link.
	 */
	private class ItemTask extends net.melsafen.jhub.util.ResultTask<Void, Void, SonItem> {

		private Long itemId;
		private Long secondaryId;

		public ItemTask(Long itemId, Long secondaryId) {
			this.itemId = itemId;
			this.secondaryId = secondaryId;
		}

		@Override
		protected SonItem doInBackground(Void... params) {
			return JHubServiceClient.parsePublicKey().getItem(itemId, secondaryId);
		}

		@Override
		protected void onFailure(SonItem result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			showRetryButton(result);
		}

		@Override
		protected void onSuccess(SonItem result) {
			// Only the content type is taken from the result; the intent is built from the ids
			// this task was given, and the activity closes after starting it.
			Intent intent = ViewUtils.createContentIntent(QrActivity.this, result.getContentType(), itemId,
					secondaryId, null, null, null, null, null, null, null, null, null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}

		@Override
		protected void showWarnings(List<String> warnings) {
		}
	}

	/**
	 * Each start and load method follows the same pattern: cancel the current task, store the new
	 * one, execute it.
	 */
	private void startPermissionCheck(Long itemId, Long secondaryId) {
		if (currentTask != null)
			currentTask.cancel(true);
		currentTask = new PermissionTask(itemId, secondaryId);
		currentTask.execute();
	}

	private void startRegistration() {
		if (currentTask != null)
			currentTask.cancel(true);
		currentTask = new RegisterTask();
		currentTask.execute();
	}

	private void startSearch(String query) {
		showRetryStrip(false, null);
		if (currentTask != null)
			currentTask.cancel(true);
		currentTask = new SearchTask(query);
		currentTask.execute();
	}

	private void startAccountLookup(String profileId) {
		if (currentTask != null)
			currentTask.cancel(true);
		currentTask = new AccountTask(profileId);
		currentTask.execute();
	}

	private void loadItem(Long itemId, Long secondaryId) {
		if (currentTask != null)
			currentTask.cancel(true);
		currentTask = new ItemTask(itemId, secondaryId);
		currentTask.execute();
	}

	private void loadItemList(String code) {
		if (currentTask != null)
			currentTask.cancel(true);
		currentTask = new ItemListTask(code);
		currentTask.execute();
	}

	/**
	 * Link fields filled by parseIntent and read by loadContent, openItem and openItemTarget.
	 */
	private String host;
	private String pathKind = null;
	private String itemId = null;
	private String secondaryId = null;
	private String profileId = null;

	/**
	 * Picks one lookup from the parsed fields, checked in order so earlier branches win. Example:
	 * a hostName link /profile/abc sets profileId, so the first branch starts an account lookup. A
	 * jhub link with uuid=42 reaches the second branch and loads item 42. A play.google.com link
	 * matches no host branch and ends in startSearch with its package name.
	 */
	private void loadContent() {
		// Nothing was parsed (no URI or no host), so no lookup starts.
		if (host == null)
			return;
		setProgressVisible(true);
		showRetryStrip(false, null);
		if (host.equals(getString(R.string.hostName)) && profileId != null)
			startAccountLookup(profileId);
		else if (((host.equals("jhub") || host.equals(getString(R.string.hostName))
				|| ViewUtils.isValidContentType(host.toUpperCase())) && itemId != null)) {
			// The id is parsed as a long; this route passes no secondary id.
			loadItem(Long.parseLong(itemId), null);
		} else if ((host.equals("support") || host.equals("comment") || host.equals("review"))
				&& packageName == null) {
			// A support, comment or review link that named a package skips this branch and reaches
			// the final search; here the id is the link's second path segment.
			loadItemList(itemId);
		} else if (host.equals("contentreview")) {
			if (itemId != null) {
				// Content-review items need a signed-in account for the permission check; without
				// one the user is told to log in and the activity closes.
				if (AccountUtil.getAccount() != null)
					startPermissionCheck(
							Long.parseLong(itemId),
							secondaryId != null ? Long.parseLong(secondaryId) : null);
				else {
					Toaster.makeText(QrActivity.this, getString(R.string.login_first),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				startSearch(packageName);
			}
		} else
			startSearch(packageName);
	}

	/**
	 * Sets the layout and fills the link fields from the intent; any exception raised anywhere in
	 * parsing ends in the invalid-parameters toast and finish().
	 */
	protected void parseIntent() {
		setContentView(R.layout.qr_activity);
		Uri uri = null;
		try {
			// Shared plain text is reduced to its first http or https URL. A URL whose host this
			// activity parses becomes the intent data and continues to the link parsing below. Any
			// other URL is re-sent as ACTION_VIEW only if an activity of this package resolves it.
			// Below API 16, and with missing text, no URL or no resolving activity, the code
			// throws into the invalid-parameters path.
			if (getIntent().getType() != null
					&& getIntent().getType().equals("text/plain")
					&& getIntent().getAction().equals(Intent.ACTION_SEND)) {
				if (Build.VERSION.SDK_INT >= 16) {
					if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
						String shared = getIntent().getStringExtra(Intent.EXTRA_TEXT);
						Pattern urlPattern = Pattern
								.compile(
										"\\b((https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
						// Line breaks are removed before matching so a URL split across lines is
						// matched as one.
						shared = shared.replaceAll("\n", "").replaceAll("\r", "");
						Matcher m = urlPattern.matcher(shared.trim());
						if (m.find()) {
							uri = Uri.parse(m.group());
							if (!isHandledUri(uri)) {
								Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
								try {
									List<ResolveInfo> resInfo = getPackageManager()
											.queryIntentActivities(i2, 0);
									boolean exists = false;
									if (resInfo != null) {
										for (ResolveInfo info : resInfo) {
											String name = info.activityInfo.packageName;
											// Only activities of this app's own package count;
											// another app handling the URL does not.
											if (name.equals(getPackageName())) {
												exists = true;
												break;
											}
										}
									}
									if (exists) {
										i2.setPackage(getPackageName());
										i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i2);
										finish();
									} else
										throw new IllegalArgumentException();
								} catch (Exception e) {
									throw new IllegalArgumentException();
								}
								// Parsing stops here because the URL was handed to another
								// activity of this app.
								return;
							} else
								getIntent().setData(uri);
						} else
							throw new IllegalArgumentException();
					} else
						throw new IllegalArgumentException();
				} else
					throw new IllegalArgumentException();
			}

			// link
			uri = ViewUtils.normalizeUri(getIntent().getData());
			// The normalized intent data wins; the string extra named data is used only when there
			// is none.
			if (uri == null && getIntent().hasExtra("data"))
				uri = Uri.parse(getIntent().getStringExtra("data"));
			if (uri != null) {
				host = uri.getHost();
				// pathKind, itemId and the two flags are cleared first so values from an earlier
				// parse, such as one made on a configuration change, do not carry into this one.
				pathKind = null;
				itemId = null;
				downloadImmediately = null;
				playImmediately = null;
				boolean broken = false;
				if (host != null) {
					switch (host.toLowerCase()) {
					case "search":
						packageName = uri.getQueryParameter("q");
						downloadImmediately = Boolean.valueOf(uri.getQueryParameter("downloadImmediately"));
						playImmediately = Boolean.valueOf(uri.getQueryParameter("playImmediately"));
						if (packageName == null) {
							broken = true;
							break;
						}
						// With shortcut=true and a package that StoreService already indexes, the
						// home screen is brought forward instead and the activity finishes; the
						// package name is still kept.
						if (Boolean.valueOf(uri.getQueryParameter("shortcut"))
								&& StoreService.getInstance().indexOf(packageName) != -1) {
							Intent intent = ViewUtils.getHomeIntent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							finish();
						}
						break;
					case "play.google.com":
						List<String> pathSegments = uri.getPathSegments();
						// Example: /store/apps/details?id=com.example has segments store, apps and
						// details, so the second segment is apps and the id parameter becomes the
						// package name. A path with fewer than two segments throws into the
						// invalid-parameters path.
						String tmpId = pathSegments.get(1).toLowerCase();
						if (!"apps".equals(tmpId)) {
							broken = true;
							break;
						}
						packageName = uri.getQueryParameter("id");
						broken = packageName == null;
						break;
					case "market.android.com":
					case "details":
						packageName = uri.getQueryParameter("id");
						broken = packageName == null;
						break;
					case "cafebazaar.ir":
						// The id parameter is preferred; otherwise /app/com.example yields first
						// segment app and package name com.example.
						packageName = uri.getQueryParameter("id");
						if (packageName == null) {
							pathSegments = uri.getPathSegments();
							tmpId = pathSegments.get(0).toLowerCase();
							packageName = pathSegments.get(1);
							broken = packageName == null || !"app".equals(tmpId);
						}
						break;
					case "myket.ir":
					case "iranapps.ir":
						packageName = uri.getPathSegments().get(1);
						broken = packageName == null;
						break;
					case "support":
					case "review":
					case "comment":
						packageName = uri.getQueryParameter("q");
						pathSegments = uri.getPathSegments();
						// The first path segment is upper-cased into pathKind and the second
						// becomes itemId, and a single-segment path throws. The link is valid with
						// either a q package name or both path values, and any pathKind must be a
						// known content type.
						if (pathSegments.size() > 0) {
							pathKind = pathSegments.get(0).toUpperCase();
							itemId = pathSegments.get(1);
						}
						if (packageName == null && (pathKind == null || itemId == null)) {
							broken = true;
							break;
						}
						if (pathKind != null && !ViewUtils.isValidContentType(pathKind)) {
							broken = true;
							break;
						}
						break;
					case "jhub":
						itemId = uri.getQueryParameter("uuid");
						broken = itemId == null;
						break;
					case "contentreview":
						pathSegments = uri.getPathSegments();
						// The first path segment is required. The second is optional, so its
						// absence is swallowed and secondaryId keeps whatever value it held
						// before.
						itemId = pathSegments.get(0);
						try {
							secondaryId = pathSegments.get(1);
						} catch (Exception ignore) {
						}
						broken = false;
						break;
					default:
						// A content link the app builds, <scheme>://APP?uuidString=<id>
						// (OpenAppHolder, MovieDetailsFragment), names the content as jhub?uuid does.
						if (ViewUtils.isValidContentType(host.toUpperCase())) {
							itemId = uri.getQueryParameter("uuidString");
							broken = itemId == null;
						}
						else if (host.toLowerCase().equals(getString(R.string.hostName))) {
							pathSegments = uri.getPathSegments();
							String h0 = pathSegments.get(0);
							switch (h0) {
							case "profile":
								profileId = pathSegments.get(1);
								broken = profileId == null;
								break;
							case "content":
								itemId = pathSegments.get(1);
								broken = itemId == null;
								break;
							}
						}
						break;
					}
				}
				// A broken link ends the activity. Otherwise a pname: prefix is removed, so
				// pname:com.example becomes com.example.
				if (broken) {
					Toaster.makeText(QrActivity.this, getString(R.string.invalid_parameters),
							Toast.LENGTH_SHORT).show();
					finish();
				} else if (packageName != null)
					packageName = packageName.replaceAll("pname:", "");
			}
		} catch (Exception e) {
			Toaster.makeText(QrActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	/**
	 * Tells parseIntent whether a shared URL can be parsed in place. It lists the store and link
	 * hosts parseIntent handles, plus this app's host when the first path segment is content or
	 * profile. contentreview and content-type hosts are not listed, so shared URLs with those
	 * hosts take the ACTION_VIEW route.
	 */
	private boolean isHandledUri(Uri uri) {
		String host = uri.getHost();
		// A URL without a host throws here, which parseIntent turns into the invalid-parameters
		// path.
		switch (host.toLowerCase()) {
		case "play.google.com":
		case "cafebazaar.ir":
		case "myket.ir":
		case "iranapps.ir":
		case "market.android.com":
		case "search":
		case "details":
		case "support":
		case "review":
		case "comment":
		case "jhub":
			return true;
		default:
			if (host.toLowerCase().equals(getString(R.string.hostName))) {
				List<String> pathSegments = uri.getPathSegments();
				String h0 = pathSegments.get(0);
				switch (h0) {
				case "content":
					return true;
				case "profile":
					return true;
				default:
					return false;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * The received text is ignored; this only starts loading.
	 */
	@Override
	public void onTextReceived(String text) {
		loadContent();
	}

	/**
	 * Passes the download and play flags read from a search link through to the content screen.
	 */
	protected void openItemDetails(SonItem result) {
		Intent intent = ViewUtils.createContentIntent(QrActivity.this, result.getContentType(), result.getUuid(),
				null, result.getPackageName(), result.getBanned(), result.getTcCount(),
				result.getVideo(), result.getTitle(), result.getVersionCode(),
				downloadImmediately, playImmediately, null);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected void openItemInstall(SonItem result) {
		ViewUtils.openSupport(QrActivity.this, result.getUuid(), result.getTitle(), result.getContentType(),
				result.getVersionCode());
	}

	/**
	 * The signed-in user's own profile opens in the profile tabs screen, matched by a
	 * case-insensitive comparison against the trimmed account name. Any other profile opens
	 * through its profile id.
	 */
	public void openProfile(SonAccount account) {
		Intent intent = null;
		if (AccountUtil.getAccount() != null
				&& account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim()))
			intent = new Intent(this, ProfileSlidingTabsActivity.class);
		else
			intent = ViewUtils.createProfileIntent(this, account.getProfileId());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Uses the pathKind from the link rather than the item's content type; for hosts other than
	 * comment, review and support it opens nothing and only finishes.
	 */
	public void openItem(SonItem item) {
		if (host.equals("comment"))
			ViewUtils.openComments(QrActivity.this, item.getUuid(), item.getTitle(), item.getPackageName(),
					pathKind);
		else if (host.equals("review"))
			ViewUtils.openReviews(QrActivity.this, item.getUuid(), item.getTitle(), item.getPackageName(),
					pathKind);
		else if (host.equals("support"))
			openItemInstall(item);
		finish();
	}

	public void showError(SonSuccess result) {
		DialogHelper.showMessageWithTexts(QrActivity.this, getString(R.string.error),
				ViewUtils.getErrorMessage(QrActivity.this, result), getString(R.string.retry),
				getString(R.string.cancel), new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						startRegistration();
					}
				}, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
	}

	public void setProgressVisible(boolean visible) {
		findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Same routing as openItem but with the item's own content type, and any other host opens the
	 * item details screen.
	 */
	public void openItemTarget(SonItem result) {
		if (host.equals("comment"))
			ViewUtils.openComments(QrActivity.this, result.getUuid(), result.getTitle(), result.getPackageName(),
					result.getContentType());
		else if (host.equals("review"))
			ViewUtils.openReviews(QrActivity.this, result.getUuid(), result.getTitle(), result.getPackageName(),
					result.getContentType());
		else if (host.equals("support"))
			openItemInstall(result);
		else
			openItemDetails(result);
		finish();
	}

	private void showRetryStrip(boolean visible, SonSuccess result) {
		ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, result);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * With error code 120, tapping the strip closes the activity; any other error makes the strip
	 * a retry that hides itself and calls reload.
	 */
	public void showRetryButton(SonSuccess result) {
		showRetryStrip(true, result);
		if (result.getErrorCode() != 120)
			findViewById(R.id.linRetryStrip).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRetryStrip(false, null);
					reload();
				}
			});
		else
			findViewById(R.id.linRetryStrip).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}

	/**
	 * With a signed-in account a token is fetched before loading; otherwise loading starts at
	 * once.
	 */
	public void reload() {
		if (AccountUtil.getAccount() != null)
			loginHelper.fetchToken();
		else
			loadContent();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// parseIntent also calls setContentView, so the layout is inflated again before the fields
		// are re-read and the lookup restarts.
		parseIntent();
		reload();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// loginHelper exists before reload in onResume can use it, and the theme is set before
		// super.onCreate and before parseIntent inflates the layout.
		loginHelper = new AuthTokenFetcher(this);
		ActivityThemeHelper.applyTranslucentStatus(this);
		setTheme(R.style.global);
		super.onCreate(savedInstanceState);
		parseIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reload();
	}

}
