/*
 * Web view screen for a post. Before loading, it shows the title from the intent extras and
 * reveals an external-open button. It installs a client that keeps same-host navigation in the
 * view and sends links to other hosts to an external ACTION_VIEW intent. The external button opens
 * the inherited url in the same way.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatImageButton;

import net.melsafen.jhub.charkhune.R;

public class PostWebViewActivity extends WebViewActivity implements View.OnClickListener {

    @Override
    protected void onBeforeLoad() {
        // Without extras, the title view keeps whatever text it already had.
        if (getIntent().getExtras() != null) {
            titleView.setText(getIntent().getExtras().getString("title"));
        }

        AppCompatImageButton publishButton = ((AppCompatImageButton) findViewById(R.id.btnExternal));
        publishButton.setOnClickListener(this);

        publishButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initWebViewClient() {
        webView.setWebViewClient(new ExternalLinkClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnExternal) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        }
    }

    // Links on the same host stay in the web view, others open externally
    private class ExternalLinkClient extends PageClient {
        /**
         * Used on API 21 and later; the String overload below applies the same rule on older
         * versions.
         */
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                // Hosts are compared exactly: a link on the same host as the current page is
                // loaded through webView.loadUrl, and a link on any other host opens externally.
                // If getUrl or either host is null, the exception is swallowed and nothing is
                // loaded or opened.
                if (Uri.parse(view.getUrl()).getHost().equals(request.getUrl().getHost())) {
                    webView.loadUrl(request.getUrl().toString());
                } else {
                    Intent queryIntent = new Intent(Intent.ACTION_VIEW);
                    queryIntent.setData(request.getUrl());
                    startActivity(queryIntent);
                }
            } catch (Exception e) {
            }
            // Returning true tells the WebView not to load the link itself, so same-host pages
            // load only through the explicit loadUrl.
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (Uri.parse(view.getUrl()).getHost().equals(Uri.parse(url).getHost())) {
                    webView.loadUrl(url);
                } else {
                    Intent queryIntent = new Intent(Intent.ACTION_VIEW);
                    queryIntent.setData(Uri.parse(url));
                    startActivity(queryIntent);
                }
            } catch (Exception e) {
            }
            return true;
        }
    }

}
