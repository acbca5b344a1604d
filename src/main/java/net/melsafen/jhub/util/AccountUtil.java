/*
 * Manages the app's device account through Android's AccountManager. signIn adds the account and
 * stores its ticket as the auth token, the remove methods delete it, and getAccount and getTicket
 * read it back. A SIGNIN broadcast follows every sign-in, and a SIGNOUT broadcast is sent once a
 * removal completes. Only the first account of the app's type is used. A server-side logout can
 * run in a task whose outcome is ignored.
 */
package net.melsafen.jhub.util;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.JHubServiceClient;
import app.download.logging.LoggerFactory;

public class AccountUtil {
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("AccountUtil");

    /**
     * Broadcasts the sign-out once the account has been removed.
     */
    static void onAccountRemoved() {
        notifySignOut();
    }

    /**
     * After removal, the home screen is opened with CLEAR_TOP and SINGLE_TOP so that activities
     * above it close. This runs before the SIGNOUT broadcast.
     */
    public static void signOut(final Context context) {
        removeAccount2(context, new Runnable() {
            @Override
            public void run() {
                Intent intent = ViewUtils.getHomeIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });
    }

    /**
     * With no account, this returns at once: no callback, no broadcast. Otherwise the trimmed name
     * is saved as the latest username before removal starts.
     */
    public static void removeAccount2(Context context, final Runnable callback) {

        Account account = getAccount();
        if (account == null) {
            return;
        }

        String name = account.name;
        if (name != null) {
            PreferenceStore.putStringPref(context, "PREFS_LATEST_USERNAME", name.trim());
        }

        // With a null handler, AccountManager calls back on the main thread. The future's boolean
        // is never read, so the callback and SIGNOUT run whenever removal finishes.
        AccountManager.get(JHubApp.me).removeAccount(account, new AccountManagerCallback<Boolean>() {

            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                if (callback != null) {
                    callback.run();
                }
                onAccountRemoved();
            }

        }, null);

    }

    /**
     * Local removal and the server logout start side by side and are not ordered. The server call
     * is skipped for a null or empty token.
     */
    public static void removeAccountAndLogout(Context context, Runnable callback, String token) {
        removeAccount2(context, callback);

        if (token != null && !token.isEmpty()) {
            new LogoutTask(token).execute();
        }

    }

    /**
     * All result and warning hooks are empty, so the logout's outcome is discarded.
     */
    private static class LogoutTask extends ResultTask<Void, Void, SonSuccess> {
        String token;

        LogoutTask(String token) {
            this.token = token;
        }

        @Override
        protected SonSuccess doInBackground(Void... voids) {
            return JHubServiceClient.parsePublicKey().logout(token);
        }

        @Override
        protected void onFailure(SonSuccess result) {

        }

        @Override
        protected void onSuccess(SonSuccess result) {

        }

        @Override
        protected void showWarnings(List<String> result) {
        }
    }

    public static void signIn(SonSign sign, Bundle callerBundle) {
        Account account = new Account(sign.getUserName(), JHubApp.me.getString(R.string.account));
        AccountManager accountManager = AccountManager.get(JHubApp.me);
        // addAccountExplicitly returns false when an account with that name and type already
        // exists.
        boolean accountCreated = accountManager.addAccountExplicitly(account, null, null);

        // In the authenticator flow (caller bundle present), the token is stored and the requester
        // answered only for a newly created account. Without a bundle, the token is always set.
        // SIGNIN is sent in every case.
        if (callerBundle != null) {
            if (accountCreated) {

                // Pass the new account back to the account manager
                accountManager.setAuthToken(account, "net.melsafen.account.token", sign.getTicket());
                // The response object comes from the bundle the authenticator was started with;
                // onResult hands the name, type and token back to the requester.
                AccountAuthenticatorResponse resp =
                        callerBundle.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

                if (resp != null) {
                    final Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, sign.getUserName());
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, JHubApp.me.getString(R.string.account));
                    result.putString(AccountManager.KEY_AUTHTOKEN, sign.getTicket());
                    resp.onResult(result);
                }
            }
        } else {
            accountManager.setAuthToken(account, "net.melsafen.account.token", sign.getTicket());
        }

        notifySignIn();
    }

    /** The account's data changed on the server: screens that follow the sign-in reload it. */
    public static void refreshAccount() {
        notifySignIn();
    }

    private static void notifySignIn() {
        BroadcastHelper.sendBroadcast("net.melsafen.jhub.SIGNIN");
    }

    private static void notifySignOut() {
        BroadcastHelper.sendBroadcast("net.melsafen.jhub.SIGNOUT");
    }

    /**
     * Returns the first account of the app's type, or null when there is none.
     */
    public static Account getAccount() {
        Account[] accounts =
                AccountManager.get(JHubApp.me).getAccountsByType(JHubApp.me.getString(R.string.account));

        if (accounts.length > 0) {
            return accounts[0];
        }

        return null;
    }

    /**
     * getResult blocks until the token is available, so this must not run on the main thread. Any
     * failure is logged and yields null, as does having no account.
     */
    public static String getTicket() {
        AccountManager am = AccountManager.get(JHubApp.me);
        Account account = getAccount();

        if (account != null) {
            try {
                AccountManagerFuture<Bundle> accManagerFuture =
                        am.getAuthToken(account, "net.melsafen.account.token", null, null, null, null);
                Bundle authTokenBundle = accManagerFuture.getResult();
                return authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                logger.error("failed getting ticket", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Cookies are cleared only when the process-wide handler is a java.net.CookieManager; any
     * other handler is left untouched.
     */
    public static void clearCookies() {
        try {
            CookieHandler defaultHandler = CookieHandler.getDefault();

            if (defaultHandler != null && (defaultHandler instanceof CookieManager)) {
                CookieManager manager = (CookieManager) defaultHandler;
                manager.getCookieStore().removeAll();
            }
        } catch (Exception e) {
            logger.error("unable to clear session", e);
        }
    }

}
