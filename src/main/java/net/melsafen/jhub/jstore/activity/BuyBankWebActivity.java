/*
 * Runs a bank or IPS purchase inside a WebView. Each onResume calls retryPayment, which asks
 * authFetcher for a token. When onTextReceived is called, it picks the next step from the state:
 * with no factorId it runs FactorTask to create a factor. Once factorId is set, it runs IpgTask,
 * which POSTs a form to the gateway, or IpsTask, which loads the gateway URL, chosen by the
 * payment extra. All three tasks share currentTask, so only the latest one runs. WebClient ends
 * the activity when a page ends in empty.html (result OK) or when the return URL is reached.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonIPG;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

public class BuyBankWebActivity extends TaskRootActivity implements TextCallback, ReconnectListener {

	/**
	 * Created in onCreate. retryPayment asks it for a token, and onActivityResult forwards sign-in
	 * results to it.
	 */
	protected AuthTokenFetcher authFetcher;
	/**
	 * Registered in onResume and unregistered in onPause, so it is active only while the activity
	 * is in the foreground.
	 */
	ConnectivityWatcher registrar;

	private WebView webView;

	/**
	 * Stays null until FactorTask succeeds. onTextReceived and refresh use it to tell whether the
	 * factor stage is done, and postToGateway sends it as ResNum.
	 */
	private Long factorId;
	private Long itemId;
	private String type;
	private String payment;
	private String cellNumber;
	private String developerPayload;
	private Integer delayPayment;

	private String sellerAppPackageName;

	/**
	 * Holds the one running request. Each start method cancels the previous task before replacing
	 * it, so stale callbacks from an older task are avoided.
	 */
	private ResultTask<Void, Void, ? extends SonSuccess> currentTask;

	public BuyBankWebActivity() {
		LoggerFactory.getInstance().getLogger("BuyBankWebActivity");
	}

	/**
	 * Builds the form body by hand. With merchant T1, amount 5000 and factor 77 the body starts
	 * with language=fa&TerminalId=T1&Amount=5000&ResNum=77. Only the return URL is URL-encoded. %d
	 * needs an integral amount. If the encoding call throws, nothing is posted.
	 */
	private void postToGateway(SonIPG ipg) {
		try {
			String params = String.format(Locale.US, "language=fa&TerminalId=%s&Amount=%d&ResNum=%s&RedirectURL=%s&CellNumber=%s",
					ipg.getMerchantId(), ipg.getAmount(), factorId, URLEncoder.encode(ipg.getReturnUrl(), "UTF-8"),
					cellNumber);

			webView.postUrl(ipg.getGatewayUrl(), params.getBytes());
		} catch (UnsupportedEncodingException e) {
		}
	}

	private void showRetryStrip(boolean visible, SonSuccess res) {
		ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, res);
	}

	/**
	 * The IPS path opens the gateway with a plain GET and no form parameters.
	 */
	private void loadGateway(SonIPG ipg) {
		webView.loadUrl(ipg.getGatewayUrl());
	}

	/**
	 * Asks the server to create a factor for the item, type, seller package, payment method,
	 * payload and delay taken from the intent.
	 */
	private class FactorTask extends ResultTask<Void, Void, SonFactor> {

		@Override
		protected SonFactor doInBackground(Void... params) {
			JHubApi jhubSvc = JHubServiceClient.parsePublicKey();
			SonFactor factor = jhubSvc.getFactor(authFetcher.getAuthToken(), itemId, type, sellerAppPackageName, payment,
					developerPayload, delayPayment);
			return factor;
		}

		@Override
		protected void showWarnings(List<String> responseWarnings) {
		}

		@Override
		protected void onFailure(SonFactor result) {
			// A result can arrive after finish(); returning early keeps dialogs off a closing
			// activity.
			if (isFinishing()) {
				return;
			}
			setProgressVisible(false);
			// A server error message ends the purchase once its dialog is dismissed. Any other
			// failure shows the retry strip, which has a click handler that retries.
			if (result.getErrorDetail() != null) {
				DialogHelper.showSuccessAlertWithDismiss(BuyBankWebActivity.this, getString(R.string.error), result,
						new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			} else {
				showRetry(result);
			}
		}

		@Override
		protected void onSuccess(SonFactor result) {
			if (isFinishing()) {
				return;
			}
			setProgressVisible(false);
			// factorId is stored before branching so later onTextReceived calls skip the factor
			// stage. A payment value other than BANK or IPS starts nothing more.
			factorId = result.getFactorId();
			if ("BANK".equals(payment))
				startBankPayment();
			else if ("IPS".equals(payment))
				startIpsPayment();
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

	}

	/**
	 * Hides any retry strip and replaces the running task with an IpgTask.
	 */
	private void startBankPayment() {
		showRetryStrip(false, null);
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new IpgTask();
		currentTask.execute();
	}

	private void startIpsPayment() {
		showRetryStrip(false, null);
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new IpsTask();
		currentTask.execute();
	}

	private class IpgTask extends ResultTask<Void, Void, SonIPG> {

		@Override
		protected SonIPG doInBackground(Void... params) {
			JHubApi jhubSvc = JHubServiceClient.parsePublicKey();
			SonIPG ipg = jhubSvc.getIpg(factorId, authFetcher.getAuthToken());
			return ipg;
		}

		@Override
		protected void showWarnings(List<String> responseWarnings) {
		}

		@Override
		protected void onFailure(SonIPG ipg) {
			if (isFinishing()) {
				return;
			}
			// Both null and empty error text fall through to the retry strip. That strip is shown
			// directly, without the click handler that showRetry adds.
			if (ipg.getErrorDetail() != null && !ipg.getErrorDetail().isEmpty()) {
				DialogHelper.showSuccessAlertWithDismiss(BuyBankWebActivity.this, getString(R.string.error), ipg,
						new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			} else {
				showRetryStrip(true, ipg);
			}
			setProgressVisible(false);

		}

		@Override
		protected void onSuccess(SonIPG ipg) {
			if (isFinishing()) {
				return;
			}
			setProgressVisible(false);
			// A successful IPG response is sent as a POST to the gateway.
			postToGateway(ipg);
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

	}

	private class IpsTask extends ResultTask<Void, Void, SonIPG> {

		@Override
		protected SonIPG doInBackground(Void... params) {
			JHubApi jhubSvc = JHubServiceClient.parsePublicKey();
			// Fetches gateway data through getIpgByName. Unlike IpgTask, its success opens the URL
			// instead of posting a form.
			SonIPG ipg = jhubSvc.getIpgByName(factorId, authFetcher.getAuthToken());
			return ipg;
		}

		@Override
		protected void showWarnings(List<String> responseWarnings) {
		}

		@Override
		protected void onFailure(SonIPG ipg) {
			if (isFinishing()) {
				return;
			}
			if (ipg.getErrorDetail() != null && !ipg.getErrorDetail().isEmpty()) {
				DialogHelper.showSuccessAlertWithDismiss(BuyBankWebActivity.this, getString(R.string.error), ipg,
						new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			} else {
				showRetryStrip(true, ipg);
			}
			setProgressVisible(false);

		}

		@Override
		protected void onSuccess(SonIPG ipg) {
			if (isFinishing()) {
				return;
			}
			setProgressVisible(false);
			loadGateway(ipg);
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

	}

	/**
	 * JavaScript and DOM storage are enabled for the gateway pages. Caching is turned off and the
	 * cache is cleared so each page is fetched fresh.
	 */
	private void setupWebView() {
		((TextView) findViewById(R.id.textTitle)).setText(R.string.buy);

		// The URL bar stays hidden until onPageStarted sees an https page.
		findViewById(R.id.linUrl).setVisibility(View.INVISIBLE);

		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSupportZoom(false);
		webView.clearCache(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);

		webView.setWebViewClient(new WebClient());
		// The suffix is appended with no separator, giving "<default
		// agent>JHub/<Constants.TWO>/43401".
		webView.getSettings()
				.setUserAgentString(
						webView.getSettings().getUserAgentString() + "JHub/" + Constants.TWO + "/43401");

	}

	/**
	 * Entry point for the factor stage; it cancels whatever task is running.
	 */
	private void startFactorRequest() {
		showRetryStrip(false, null);
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new FactorTask();
		currentTask.execute();
	}

	/**
	 * Clicking the strip hides it and calls retryPayment, which restarts the flow by fetching a
	 * token again.
	 */
	public void showRetry(SonSuccess result) {
		showRetryStrip(true, result);
		findViewById(R.id.linRetryStrip).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				retryPayment();
			}
		});
	}

	public void setProgressVisible(boolean b) {
		findViewById(R.id.progressOnscreen).setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * There are three cases. With no factor, it creates one. With a factor but nothing loaded in
	 * the WebView, it starts the gateway task. Once a page is loaded, it does nothing, so a later
	 * resume does not reload the gateway.
	 */
	@Override
	public void onTextReceived(String text) {
		if (factorId == null)
			startFactorRequest();
		else if (webView.getUrl() == null) {
			if ("BANK".equals(payment))
				startBankPayment();
			else if ("IPS".equals(payment))
				startIpsPayment();
		}
	}

	@Override
	public void refresh() {
		// Only the factor stage is restarted here; later stages wait for onTextReceived.
		if (factorId == null)
			startFactorRequest();
	}

	public void retryPayment() {
		authFetcher.fetchToken();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Sign-in results are forwarded so the token fetch started by retryPayment can finish.
		authFetcher.onSignInResult(requestCode, responseCode);
	}

	@Override
	public void onBackPressed() {
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		finish();
	}

	private class WebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressVisible(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// Reaching empty.html ends the purchase successfully
			if (url.contains("/empty.html")) {
				// RESULT_OK is set before finish so the caller sees the success.
				setResult(RESULT_OK);
				finish();
			} else {
				try {
					// For https pages the bar shows the scheme in green, the host in black and the
					// path in grey. Tapping it shows the page certificate with the host as title.
					// Any other scheme hides the bar and removes the handler.
					URI uri = new URI(url);
					StringBuilder sb = new StringBuilder();
					final String scheme = uri.getScheme();
					final String host = uri.getHost();
					if (scheme.equals("https")) {
						sb.append("<font color=\"#0b8043\">" + scheme + "://</font>");
						sb.append("<font color=\"#000000\">" + uri.getHost() + "</font>");
						sb.append("<font color=\"#9f9f9f\">" + uri.getPath() + "</font>");
						((TextView) findViewById(R.id.textUrl)).setText(Html.fromHtml(sb.toString()));
						findViewById(R.id.linUrl).setVisibility(View.VISIBLE);
						findViewById(R.id.linUrlClick).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (webView.getCertificate() != null)
									DialogHelper.showMessageWithDismiss(BuyBankWebActivity.this, host, webView.getCertificate()
											.toString(), null);
							}
						});
					} else {
						findViewById(R.id.linUrl).setVisibility(View.INVISIBLE);
						findViewById(R.id.linUrlClick).setOnClickListener(null);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// Every page start except the final one shows the progress view, and
				// onPageFinished hides it.
				setProgressVisible(true);
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			// Returning true stops the WebView from loading the return URL. Both overloads apply
			// the same check, so the match holds whichever one the platform calls.
			if (request.getUrl().toString().contains("parshub://return")) {
				finish();
				return true;
			}

			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("parshub://return")) {
				finish();
				return true;
			}
			return false;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		authFetcher = new AuthTokenFetcher(this);
		registrar = new ConnectivityWatcher(this);
		super.onCreate(savedInstanceState);
		setTheme(R.style.global);
		if (getIntent().hasExtra("developerPayload"))
			developerPayload = getIntent().getStringExtra("developerPayload");
		if (getIntent().hasExtra("delayPayment"))
			delayPayment = getIntent().getIntExtra("delayPayment", 0);
		if (getIntent().hasExtra("sellerAppPackageName"))
			sellerAppPackageName = getIntent().getStringExtra("sellerAppPackageName");

		ActivityThemeHelper.applyTranslucentStatus(this);
		setContentView(R.layout.buy_credit_web);

		// itemId is -1 when the extra is missing.
		itemId = getIntent().getLongExtra("PARAM_ITEM_ID", -1L);
		type = getIntent().getStringExtra("PARAM_TYPE");
		payment = getIntent().getStringExtra("PARAM_PAYMENT");
		cellNumber = getIntent().getStringExtra("PARAM_CELL_NUMBER");

		setupWebView();
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		registrar.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registrar.register(this);
		// The flow restarts on every resume, and onTextReceived decides how far it must go again.
		retryPayment();
	}

}
