/*
 * Fetches an auth token for the signed-in account on a worker thread and reports it through an
 * AuthTokenCallback. start() runs run() on a new thread. run() waits up to five seconds for
 * AccountManager's result, stores the token for getToken() and calls the callback on that worker
 * thread. With no account, it opens the sign-in screen instead.
 */
package net.melsafen.jhub.p.presenters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.p.common.AuthTokenCallback;
import net.melsafen.jhub.util.AccountUtil;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;

public class AuthTokenTask implements Runnable {
    private Logger logger = LoggerFactory.getInstance().getLogger("TicketAwareHelper");

    private Activity activity;
    private AuthTokenCallback tokenCallback;
    private String token;

    private volatile boolean cancelled = false;

    public AuthTokenTask(Activity activity, AuthTokenCallback callback) {
        this.activity = activity;
        this.tokenCallback = callback;
    }

    /**
     * Starts a new worker thread only while cancelled is false; otherwise it finishes the activity
     * instead.
     */
    public void start() {
        if (!cancelled) {
            cancelled = false;
            new Thread(this).start();
        } else {
            activity.finish();
        }
    }

    public String getToken() {
        return token;
    }

    @Override
    public void run() {
        AccountManager am = AccountManager.get(activity);
        Account account = AccountUtil.getAccount();
        if (account != null) {
            try {
                AccountManagerFuture<Bundle> future = am.getAuthToken(
                        account, "net.melsafen.account.token", null, null, null, null);


                // Blocks this worker thread for at most five seconds. With no activity passed, a
                // bundle that needs user input carries no token, so the callback gets null.
                Bundle result = future.getResult(5, TimeUnit.SECONDS);
                token = result.getString(AccountManager.KEY_AUTHTOKEN);

                tokenCallback.onTokenReceived(token);
            } catch (OperationCanceledException ex) {
                logger.error("Timeout while getting AuthToken, forcing user out!", ex);

                // The callback is not called here; token holds any value an earlier run stored, or
                // null.
                AccountUtil.removeAccountAndLogout(JHubApp.me, null, token);
            } catch (Throwable ex) {
                // Other failures are logged, and the callback receives null.
                logger.error("Unable to get AuthToken", ex);
                tokenCallback.onTokenReceived(null);
            }
        } else {
            // no signed-in account: ask the user to sign in first
            Intent signInIntent = new Intent(activity, SignInUpActivity.class);
            // The sign-in result comes back to the activity's onActivityResult under this request
            // code.
            activity.startActivityForResult(signInIntent, 9800);
        }
    }
}
