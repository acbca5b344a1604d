/*
 * Routes an incoming link to the matching screen and then finishes. When the link carries a hostId
 * query parameter, the user must be signed in. In that case onResume opens sign-in if needed or
 * requests a token, and onTextReceived looks up that account before routing. Without a hostId the
 * link is routed straight away. handleUri sends sms links to the SMS helper, and sends links on
 * the app's host either to the home screen or to a DISPATCH_VIEW intent. App-scheme links go to
 * DISPATCH_VIEW after their scheme is rewritten to jhub.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class DispatcherActivity extends Activity implements TextCallback {

    /**
     * Read from the link's hostId parameter. It is cleared when sign-in is cancelled, which turns
     * the flow into plain routing.
     */
    private String hostId;
    private ResultTask<Void, Void, ? extends SonSuccess> lookupTask;
    private AuthTokenFetcher sessionHelper;
    private Uri dataUri;

    /**
     * Looks up the account for hostId, parsed as a long, using the current token. Success and
     * failure both end in handleUri; on failure, the returned user name is toasted first when one
     * is present.
     */
    private class AccountLookupTask extends ResultTask<Void, Void, SonAccount> {

        @Override
        protected SonAccount doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().getAccountByKey(sessionHelper.getAuthToken(), Long.parseLong(hostId));
        }

        @Override
        protected void showWarnings(List<String> objects) {
        }

        @Override
        protected void onSuccess(SonAccount account) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            handleUri();
        }

        @Override
        protected void onFailure(SonAccount account) {
            if (isFinishing())
                return;

            setProgressVisible(false);

            if (account.getUserName() != null) {
                Toaster.makeText(DispatcherActivity.this, String.format(Locale.US, getString(R.string.duplicate_referred), account.getUserName()), Toast.LENGTH_LONG)
                        .show();
            }

            handleUri();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * The task reads the hostId field rather than this argument; any earlier lookup is cancelled
     * first.
     */
    private void lookupAccount(String hostId) {
        if (lookupTask != null) {
            lookupTask.cancel(true);
        }
        lookupTask = new AccountLookupTask();
        lookupTask.execute();
    }

    private void dispatch() {
        if (hostId != null) {
            lookupAccount(hostId);
        } else {
            handleUri();
        }
    }

    private void showInvalidParameters() {
        Toaster.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
    }

    /**
     * Every path, including an exception, reaches the finally block and closes the activity. Any
     * exception, such as one from missing path segments, ends in the invalid-parameters toast.
     */
    protected void handleUri() {
        try {

            if (dataUri != null) {
                // The encoded authority is lowercased before the comparison, so SMS and sms both
                // match.
                String authority = dataUri.getEncodedAuthority().toLowerCase();

                if (authority.equals("sms")) {
                    // Needs at least two path segments: a link with authority sms and path /a/b
                    // passes a and b. With fewer segments, get(1) throws and the catch shows
                    // invalid parameters.
                    ViewUtils.handleSms(this, dataUri.getPathSegments().get(0), dataUri.getPathSegments().get(1));
                    return;
                }

                if (dataUri.getHost() != null && dataUri.getHost().equals(getString(R.string.hostName))) {
                    List<String> path = dataUri.getPathSegments();

                    // A /get link without a uuid parameter goes to the home screen, using
                    // CLEAR_TOP and SINGLE_TOP so an existing instance is reused rather than a new
                    // one stacked on top.
                    if (path.size() > 0 && path.get(0).equals("get") && dataUri.getQueryParameter("uuid") == null) {
                        Intent intent = ViewUtils.getHomeIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        return;
                    }

                    // internet dispatch: the link keeps its host, which QrActivity reads (/content/<id>, /profile/<id>)
                    Intent intent = new Intent("net.melsafen.jhub.DISPATCH_VIEW", dataUri);
                    // The original extras are copied and the full link is added as url; setPackage
                    // limits the intent to that package.
                    if ((getIntent().getExtras() != null))
                        intent.putExtras(getIntent());

                    intent.putExtra("url", dataUri.toString());

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setPackage("net.melsafen.jhub.charkhune");

                    startActivity(intent);
                    return;
                }

                if (dataUri.getScheme() != null && (dataUri.getScheme().equals(getString(R.string.schemeName)) || dataUri.getScheme().equals("melsafen"))) {
                    String newSchemedUriStr = null;
                    if (dataUri.getScheme().equals("parshub")) {
                        newSchemedUriStr = dataUri.toString().replaceFirst("parshub", "jhub");
                    } else if (dataUri.getScheme().equals("charkhoneh")) {
                        newSchemedUriStr = dataUri.toString().replaceFirst("charkhoneh", "jhub");
                    } else if (dataUri.getScheme().equals("melsafen")) {
                        newSchemedUriStr = dataUri.toString().replaceFirst("melsafen", "jhub");
                    }
                    if (newSchemedUriStr == null)
                        showInvalidParameters();

                    // local dispatch
                    Intent localIntent = new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse(newSchemedUriStr));
                    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    localIntent.setPackage("net.melsafen.jhub.charkhune");
                    if ((getIntent().getExtras() != null))
                        localIntent.putExtras(getIntent());
                    startActivity(localIntent);
                    return;
                }
            }

            // Reached when no branch matched, including when there is no data URI.
            showInvalidParameters();
        } catch (Exception e) {
            showInvalidParameters();
        } finally {
            finish();
        }
    }

    public void setProgressVisible(boolean show) {
        findViewById(R.id.progressOnscreen).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void checkSignIn() {
        // Sign-in is required only when there is a hostId. With no hostId the link is routed at
        // once. A hostId without an account opens sign-in as request 9800, and a hostId with an
        // account requests a token.
        if (AccountUtil.getAccount() == null || hostId == null) {
            if (hostId != null)
                startActivityForResult(new Intent(this, SignInUpActivity.class), 9800);
            else
                this.handleUri();
        } else
            sessionHelper.fetchToken();
    }

    @Override
    public void onTextReceived(String text) {
        dispatch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sign-in (RESULT_CANCELED is 0) drops hostId, so the onResume that follows
        // routes the link without the lookup.
        if (requestCode == 9800
                && resultCode == 0) {
            hostId = null;
        }
        sessionHelper.onSignInResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        // Stops the lookup before the activity closes.
        if (lookupTask != null)
            lookupTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sessionHelper = new AuthTokenFetcher(this);

        // The translucent status and the global theme are set before super.onCreate, so they are
        // in place before the layout inflates.
        ActivityThemeHelper.applyTranslucentStatus(this);
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);

        dataUri = ViewUtils.normalizeUri(getIntent().getData());
        if (dataUri != null) {
            // hostId stays null when there is no data URI or the link has no such parameter.
            hostId = dataUri.getQueryParameter("hostId");
        }

        setContentView(R.layout.qr_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from sign-in.
        checkSignIn();
    }

}
