/*
 * Fetches an auth token for the app's account on a worker thread and hands it to the owning
 * activity, which must implement TextCallback. fetchToken hides the view with id
 * textTitleUpdatesAvailableCount when it exists, then starts run on a new thread. run either
 * requests the token and posts the result back on the UI thread, or, when there is no account,
 * opens SignInUpActivity with request code 9800. The activity forwards that result to
 * onSignInResult, and a cancelled sign-in makes the next fetchToken finish the activity instead of
 * fetching.
 */
package net.melsafen.jhub.jstore.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.concurrent.TimeUnit;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.AccountUtil;
import app.download.logging.LoggerFactory;

/*
 * Decorator for all activity which check user has a good Ticket
 */
public class AuthTokenFetcher implements Runnable {
    
    private Activity activity;
    private String authToken;
    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger(
            "TicketAwareActivityDecorator");
    private Thread thread;
    /**
     * Set by onSignInResult; once true, fetchToken finishes the activity instead of starting a
     * fetch, until a later RESULT_OK clears it.
     */
    private volatile boolean cancelled = false;

    public AuthTokenFetcher(Activity activity) {
        this.activity = activity;
    }

    public void fetchToken() {
        if (!cancelled) {
            cancelled = false;
            View updatesCount = activity.findViewById(R.id.textTitleUpdatesAvailableCount);
            if (updatesCount != null)
                updatesCount.setVisibility(View.GONE);

            thread = new Thread(this);
            thread.start();
        } else {
            activity.finish();
        }
    }

    /**
     * Only request code 9800, the one run uses to start the sign-in screen, is handled; result
     * codes other than canceled or OK leave the flag unchanged.
     */
    public void onSignInResult(int requestCode, int resultCode) {
        if (requestCode == 9800) {
            if (resultCode == Activity.RESULT_CANCELED) {
                cancelled = true;
            } else if (resultCode == Activity.RESULT_OK) {
                cancelled = false;
            }
        }
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void run() {

        AccountManager am = AccountManager.get(activity);
        Account acc = AccountUtil.getAccount();
        
        if (acc != null) {
            try {
                // Requests the token with no options and no callback, then blocks this worker
                // thread for at most 5 seconds.
                AccountManagerFuture<Bundle> future = am.getAuthToken(acc, "net.melsafen.account.token", null, null, null, null);
                Bundle bundle = future.getResult(5, TimeUnit.SECONDS);
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextCallback) activity).onTextReceived(authToken);
                    }
                });
                
            } catch (OperationCanceledException e) {
                // Timeout reached, force the user out
                logger.error("Timeout while getting AuthToken, forcing user out!",
                        e);
                // The account is removed with whatever token the field held before this call,
                // which is null unless setAuthToken or an earlier run set it.
                AccountUtil.removeAccountAndLogout(JHubApp.me, null, authToken);
                
            } catch (Throwable e) {
                // Other failures are logged, and the activity receives a null token.
                logger.error("Unable to get AuthToken", e);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextCallback) activity).onTextReceived(null);
                    }
                });
            }
        } else {
            Intent intent = new Intent(activity, SignInUpActivity.class);
            activity.startActivityForResult(intent, 9800);
        }
    }
}
