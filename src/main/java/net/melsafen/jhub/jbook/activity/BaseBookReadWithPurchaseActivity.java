/*
 * Gates reading a book behind sign-in, a paid check and a DRM key download. loadContent runs a
 * ContentLoadTask that fetches the content record; if the record is marked paid the flow moves on
 * to loadDrmKey, otherwise the purchase screen is opened, and any return from that screen requests
 * the key again. DrmKeyTask fetches the key, imports it with BookImporter and then calls the
 * subclass's onBookReady. Both tasks share the single currentTask field, so starting one cancels
 * whichever task was running, and neither starts unless an account is signed in.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import app.download.http.DownloadException;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.jstore.activity.TaskRootActivity;
import net.melsafen.jhub.jstore.service.BaseDownloadService;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BookImporter;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

/**
 * Subclasses supply setLoading, which both tasks call to show or hide progress, and onBookReady,
 * called once the key has been imported.
 */
public abstract class BaseBookReadWithPurchaseActivity extends TaskRootActivity {

    /**
     * Request codes that onActivityResult uses to tell the purchase screen's result from the
     * SignInUpActivity result.
     */
    private static final int REQUEST_DETAILS = 9561;
    private static final int REQUEST_SIGNIN = 9800;

    static Logger log = LoggerFactory.getInstance().getLogger("BaseBookReadWithPurchaseActivity");
    /**
     * Holds whichever task was started last; loadContent, loadDrmKey and onBackPressed cancel it
     * before replacing it or leaving.
     */
    protected ResultTask<Void, Void, ? extends SonSuccess> currentTask;

    /**
     * Not assigned in this class, so it has to be set before loadContent or loadDrmKey runs,
     * because both tasks read its uuid.
     */
    protected Content content;

    /**
     * Builds a custom-scheme URI from the schemeName resource; an id of 42 gives
     * "<scheme>://menu/buycontent/BOOK/42". With no account, ensureSignedIn opens the sign-in
     * screen instead and no purchase screen appears.
     */
    private void startPurchase(Long id) {
        if (ensureSignedIn()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    getString(R.string.schemeName) + "://menu/buycontent/BOOK/" + id));
            startActivityForResult(intent, REQUEST_DETAILS);
        }
    }

    abstract protected void setLoading(boolean loading);

    abstract public void onBookReady();

    /**
     * Returns false after launching SignInUpActivity for a result, so callers must stop and let
     * onActivityResult continue the flow.
     */
    protected boolean ensureSignedIn() {
        if (AccountUtil.getAccount() == null) {
            Intent intent = new Intent(this, SignInUpActivity.class);
            startActivityForResult(intent, REQUEST_SIGNIN);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs whatever result code the purchase screen returned; if the book is still unpaid, the
        // key request fails and the retry dialog appears.
        if (requestCode == REQUEST_DETAILS) {
            loadDrmKey(true);
        } else if (requestCode == REQUEST_SIGNIN) {
            // Only a successful sign-in restarts loading, with purchaseCheck false; a cancelled
            // sign-in leaves the screen idle.
            if (resultCode == RESULT_OK)
                loadContent(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected class ContentLoadTask extends ResultTask<Void, Void, SonContent> {

        /**
         * Forwarded to loadDrmKey when the content is paid, and reused when the load is retried
         * after an error.
         */
        private boolean purchaseCheck;

        public ContentLoadTask(boolean purchaseCheck) {
            this.purchaseCheck = purchaseCheck;
        }

        @Override
        protected SonContent doInBackground(Void... voids) {
            String ticket = AccountUtil.getTicket();
            // The ticket is passed only while an account is signed in; otherwise null goes to
            // getContent.
            SonContent content = JHubServiceClient.parsePublicKey().getContent(
                    AccountUtil.getAccount() == null ? null : ticket,
                    BaseBookReadWithPurchaseActivity.this.content.getUuid(), null);
            return content;
        }

        @Override
        protected void showWarnings(List<String> w) {
        }

        @Override
        protected void onFailure(final SonContent result) {
            // Results that arrive after the activity started finishing are dropped, so no dialog
            // opens on a closing window.
            if (isFinishing())
                return;
            setLoading(false);
            showLoadError(result);
        }

        @Override
        protected void onSuccess(SonContent content) {
            if (isFinishing())
                return;

            setLoading(false);

            // A null paid flag counts as unpaid and leads to the purchase screen.
            if (content.getPaid() != null && content.getPaid())
                loadDrmKey(purchaseCheck);
            else
                startPurchase(BaseBookReadWithPurchaseActivity.this.content.getUuid());
        }

        /**
         * The dismiss listener handed to DialogHelper reruns loadContent with the same
         * purchaseCheck.
         */
        public void showLoadError(SonSuccess errorType) {
            DialogHelper.showMessageWithTexts(BaseBookReadWithPurchaseActivity.this,
                    getString(R.string.error),
                    ViewUtils.getErrorMessage(BaseBookReadWithPurchaseActivity.this, errorType),
                    getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadContent(purchaseCheck);
                        }
                    }, null);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

    }

    protected class DrmKeyTask extends ResultTask<Void, Void, SonKey> {

        /**
         * Kept so a retry from showDrmError asks for the key with the same flag.
         */
        private boolean reloadOnRetry;

        public DrmKeyTask(boolean reloadOnRetry) {
            this.reloadOnRetry = reloadOnRetry;
        }

        @Override
        protected SonKey doInBackground(Void... voids) {
            String ticket = AccountUtil.getTicket();
            try {
                // A DownloadException is turned into a SonKey that carries only the error code, so
                // the failure comes back as a result instead of being thrown.
                return BaseDownloadService.requestDrmKey("book", ticket, content.getUuid());
            } catch (DownloadException de) {
                SonKey key = new SonKey();
                key.setErrorCode(de.code);
                return key;
            }
        }

        @Override
        protected void showWarnings(List<String> w) {
        }

        @Override
        protected void onFailure(final SonKey result) {
            if (isFinishing())
                return;

            setLoading(false);
            showDrmError(result);
        }

        @Override
        protected void onSuccess(SonKey key) {
            if (isFinishing())
                return;

            setLoading(false);

            // The key arrives as Base64 text and is decoded with default flags. Any exception from
            // decoding or import is logged and shown as an install error, and onBookReady is then
            // not called.
            try {
                BookImporter imp = new BookImporter(getAssets());
                imp.importDrm(content.getUuid(), Base64.decode(key.getKeyBase64(), Base64.DEFAULT));

                onBookReady();
            } catch (Exception e) {
                log.error("importDrmBook", e);
                DialogHelper.showMessage(BaseBookReadWithPurchaseActivity.this,
                        getString(R.string.error), getString(R.string.error_installing_book_drm));
            }

        }

        public void showDrmError(SonSuccess errorType) {
            DialogHelper.showMessageWithTexts(BaseBookReadWithPurchaseActivity.this,
                    getString(R.string.error),
                    ViewUtils.getErrorMessage(BaseBookReadWithPurchaseActivity.this, errorType),
                    getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadDrmKey(reloadOnRetry);
                        }
                    }, null);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Does nothing with no account; otherwise it cancels the running task before starting a new
     * ContentLoadTask.
     */
    protected void loadContent(boolean purchaseCheck) {
        if (AccountUtil.getAccount() != null) {
            if (currentTask != null)
                currentTask.cancel(true);
            currentTask = new ContentLoadTask(purchaseCheck);
            currentTask.execute();
        }
    }

    /**
     * Same account guard and cancellation as loadContent, but it starts a DrmKeyTask.
     */
    protected void loadDrmKey(boolean reloadOnRetry) {
        if (AccountUtil.getAccount() != null) {
            if (currentTask != null)
                currentTask.cancel(true);
            currentTask = new DrmKeyTask(reloadOnRetry);
            currentTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending request before leaving, so its callbacks don't reach a closed
        // screen.
        if (currentTask != null)
            currentTask.cancel(true);
        super.onBackPressed();
    }

}
