/*
 * Loads the intent's data URI in a WebView with JavaScript and DOM storage on and caching off.
 * PageClient shows progress while a page loads. When the main frame fails, it hides progress and
 * shows a retry strip; tapping the strip, or calling refresh, reloads the same url. Subclasses can
 * use onBeforeLoad, which runs after url is read and before the first load, and initWebViewClient
 * to install their own clients.
 */
package net.melsafen.jhub.jstore.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.util.ViewUtils;

public class WebViewActivity extends TaskRootActivity implements ReconnectListener {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("WebViewActivity");
    protected WebView webView;
    protected String url;
    protected TextView titleView;

    /**
     * ViewUtils takes a SonSuccess, so the code is wrapped in a new one.
     */
    private void showRetryStrip(boolean show, Integer errorCode) {
        SonSuccess ss = new SonSuccess();
        ss.setErrorCode(errorCode);
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, ss);
    }

    private void initWebSettings() {
        webView = (WebView) findViewById(R.id.web);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The no-cache mode together with the cache clear below means each load goes to the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(false);

        webView.clearCache(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        initWebViewClient();
    }

    /**
     * Shows the strip for the given code; tapping it hides the strip, makes the WebView visible
     * and reloads url.
     */
    public void showRetryError(int code) {
        showRetryStrip(true, code);

        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetryStrip(false, null);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        });

    }

    public void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refresh() {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Empty hook for subclasses, called after url is read and before the first load.
     */
    protected void onBeforeLoad() {
    }

    protected void initWebViewClient() {
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);

        setContentView(R.layout.activity_web_view);
        initWebSettings();

        titleView = findViewById(R.id.textTitle);
        titleView.setText("");

        // url stays null when the intent has no data.
        if (getIntent().getData() != null) {
            url = getIntent().getDataString();
            logger.debug("url: " + url);
        }

        onBeforeLoad();

        webView.loadUrl(url);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Progress is visible from the start of each page load until it finishes.
     */
    protected class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressVisible(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressVisible(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed image or script leaves the page as it is; only the page itself failing
            // shows the retry strip.
            if (!request.isForMainFrame()) {
                super.onReceivedError(view, request, error);
                return;
            }
            setProgressVisible(false);

            // Code 98 is handed to the retry strip together with the error display.
            showRetryError(98);

            super.onReceivedError(view, request, error);
        }
    }
}
