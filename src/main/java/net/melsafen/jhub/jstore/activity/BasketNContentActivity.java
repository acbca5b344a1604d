/*
 * Runs a basket content page: its one action button either starts a purchase or walks the basket's
 * related items on a background thread. Each item's details are fetched in turn and routed by type
 * into the download queue, a direct APK install or a music, audio-book or movie sync, and the
 * download list opens at the end. downloadThread is the single walk in progress, and starting a
 * new one cancels the old one. pendingPermissionClick holds the click that was waiting on storage
 * permission so retryPendingAction can replay it. checkPointsAndLoad gates on the user's points
 * before loadRelated, which chooses between purchase and the thread by its flag.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.exception.SimpleMessageException;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class BasketNContentActivity extends BaseContentActivity {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("BasketNContentActivity");
    /**
     * Replaced by startDownloadThread, which cancels the previous walk first, so an earlier walk
     * stops at its next cancelled check.
     */
    private BasketDownloadThread downloadThread;
    /**
     * Action 1 leads to verifyAndProceed(false) and action 0 to verifyAndProceed(true); see
     * performAction.
     */
    private DownloadClickListener buyClickListener = new DownloadClickListener(1);
    private DownloadClickListener downloadClickListener = new DownloadClickListener(0);
    /**
     * Set when a click finds the storage permission missing, so the same listener can be replayed
     * once permission is settled.
     */
    private DownloadClickListener pendingPermissionClick;

    /**
     * A null or empty list returns before touching downloadThread, so any walk already running
     * keeps going.
     */
    private void startDownloadThread(List<SonItem> related) {
        if (related == null || related.size() == 0)
            return;

        if (downloadThread != null)
            downloadThread.cancel();

        downloadThread = new BasketDownloadThread(related);
        downloadThread.start();
    }

    private void dispatchMusic(SonContent sonContent) {
        // Short-circuit order: requestSignIn is only called when not signed in, and the sync runs
        // only if one of the two is true.
        if (isSignedIn() || requestSignIn())
            new ContentSyncer().syncMusic(sonContent);
    }

    private void dispatchAudioBook(SonContent sonContent) {
        if (isSignedIn() || requestSignIn())
            new ContentSyncer().syncAbook(sonContent);
    }

    private void dispatchMovie(SonContent sonContent) {
        if (isSignedIn() || requestSignIn())
            new ContentSyncer().syncMovie(sonContent);
    }

    private void handleMusic(SonContent sonContent) {
        // Looks up by the item's uuid together with this activity's contentType value; dispatches
        // when no local copy exists or when it was recently installed.
        boolean isUpdate = AppService.getInstance().isRecentlyInstalled(sonContent.getUuid(), contentType.getValue());
        if (!AppService.getInstance().hasContent(sonContent.getUuid(), contentType.getValue()) || isUpdate) {
            dispatchMusic(sonContent);
        }
    }

    private void handleAudioBook(SonContent sonContent) {
        // Same rule as handleMusic, ending in an audio-book sync.
        boolean isUpdate = AppService.getInstance().isRecentlyInstalled(sonContent.getUuid(), contentType.getValue());
        if (!AppService.getInstance().hasContent(sonContent.getUuid(), contentType.getValue()) || isUpdate) {
            dispatchAudioBook(sonContent);
        }
    }

    private void handleMovie(SonContent sonContent) {
        // Same rule as handleMusic, ending in a movie sync.
        boolean isUpdate = AppService.getInstance().isRecentlyInstalled(sonContent.getUuid(), contentType.getValue());
        if (!AppService.getInstance().hasContent(sonContent.getUuid(), contentType.getValue()) || isUpdate) {
            dispatchMovie(sonContent);
        }
    }

    @Override
    protected void checkPointsAndLoad(SonSign sonSign, final boolean startSchedule) {
        // A null min grade skips the check entirely. Otherwise the user's points are compared with
        // the points that grade requires, and falling short shows a message instead of calling
        // loadRelated.
        if (content.getMinGrade() != null
                && sonSign.getUserPoints() < ViewUtils.requiredPoints((long) content.getMinGrade())) {
            // The message shows both the required points and the current points, each passed
            // through TextFormatter.formatNumber.
            DialogHelper.showMessageWithTexts(this, getString(R.string.download) + " " + content.getTitle(),
                    getString(R.string.basket_for_spesial_uers) + " " +
                            TextFormatter.formatNumber(
                                    String.valueOf(ViewUtils.requiredPoints((long) content.getMinGrade())))
                            + " " + getString(R.string.has_record) + "\r\n"
                            + getString(R.string.current_point) + " "
                            + TextFormatter.formatNumber(sonSign.getUserPoints().toString()) + " "
                            + getString(R.string.is),
                    getString(R.string.get_xp), getString(R.string.ok), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Given as the dialog's dismiss listener; opens HelpActivity with a
                            // title and the bundled html/about_darik.html asset.
                            Intent intent = new Intent(BasketNContentActivity.this, HelpActivity.class);
                            intent.putExtra("PARAM_TITLE", getString(R.string.darik));
                            intent.putExtra("PARAM_ASSET_RES", "html/about_darik.html");

                            startActivity(intent);
                        }
                    }, null
            );
        } else
            loadRelated(startSchedule);
    }

    @Override
    protected void bindCompatibilityNotice(ContentViewHolder holder) {
        // Basket pages carry no compatibility notice, so the text is cleared as well as hidden.
        holder.noticeText.setText("");
        holder.noticeText.setVisibility(View.GONE);
    }

    @Override
    protected void bindActionButtons(ContentViewHolder holder) {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.scheduleButton.setVisibility(View.GONE);
        holder.secondaryButton.setVisibility(View.GONE);

        // Puts the grade icon at the end of the button at 70% of its intrinsic size. For example,
        // a 48x48 drawable gets bounds of 33x33, since (int) 33.6 is 33. Bounds must be set
        // because setCompoundDrawables uses them as given.
        if (content.getMinGrade() != null && content.getMinGrade() > 0) {
            Drawable img = ContextCompat.getDrawable(this, ViewUtils.gradeIconRes((long) content.getMinGrade()));
            int w = (int) (img.getIntrinsicWidth() * 0.7);
            int h = (int) (0.7 * img.getIntrinsicHeight());
            img.setBounds(0, 0, w, h);
            holder.actionButton.setCompoundDrawables(null, null, img, null);
        } else {
            // Cleared explicitly so an icon set by an earlier bind does not remain.
            holder.actionButton.setCompoundDrawables(null, null, null, null);
        }

        // The buy path applies only to purchasable content that is not yet paid; every other case
        // downloads.
        if (holder.purchasable && !content.getPaid()) {
            holder.actionButton.setText(getString(R.string.do_buy));
            holder.actionButton.setOnClickListener(buyClickListener);
        } else {
            holder.actionButton.setText(getString(R.string.do_download));
            holder.actionButton.setOnClickListener(downloadClickListener);
        }
    }

    @Override
    protected void loadRelated(boolean startSchedule) {
        // false starts the purchase flow; true starts the basket walk when related items exist.
        if (!startSchedule)
            startPurchase();
        else {
            if (content.getRelated() != null && content.getRelated().size() > 0)
                startDownloadThread(content.getRelated());
        }
    }

    @Override
    protected void retryPendingAction() {
        // Re-runs the waiting listener's action directly, without checking the permission again.
        if (pendingPermissionClick != null)
            pendingPermissionClick.performAction();
    }

    @Override
    protected void handleImmediateDownload() {
        try {
            // Only free content (null or zero cost) or content already paid downloads here;
            // priced, unpaid content does nothing. Any exception is logged and swallowed.
            boolean isPaidContent = content.getCost() != null && content.getCost() > 0;
            if (!isPaidContent || content.getPaid()) {
                downloadClickListener.checkStoragePermission();
            }
        } catch (Exception e) {
            logger.error("handle Immediately Download Requested ", e);
        }
    }

    /**
     * Background walk over the basket items. cancelled is checked before and after each blocking
     * fetch and again before anything is enqueued.
     */
    private class BasketDownloadThread extends Thread {
        boolean cancelled = false;

        private List<SonItem> items;

        public BasketDownloadThread(List<SonItem> items) {
            this.items = items;
        }

        /**
         * Unless the activity is finishing or the walk was cancelled, hands the list to
         * DownloadManager on the UI thread.
         */
        private void onDownloadsReady(List<Dwn> downloads) {
            logger.debug("downloaded " + downloads.size());

            if (isFinishing() || cancelled)
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logger.debug("adding downloads");

                    DownloadManager.getInstance().enqueueAll(BasketNContentActivity.this, downloads);

                    logger.debug("done");
                }
            });
        }

        private void queueDownload(SonContent details, String type) {
            // Wraps one item as a single QUEUED Dwn built from its title, type and uuid. It goes
            // through onDownloadsReady so the same finishing and cancel checks apply.
            Dwn d = new Dwn();
            d.setTitle(details.getTitle());
            d.setType(type);
            d.setUuid(details.getUuid());
            d.setStatus(Dwn.DownloadStatus.QUEUED);
            List<Dwn> l = new ArrayList<>();
            l.add(d);
            onDownloadsReady(l);
        }

        public void cancel() {
            // Only sets the flag the run loop polls. A fetch already in progress is not
            // interrupted, so the loop stops at its next check.
            cancelled = true;

            if (!isFinishing())
                showProgress(false);
        }

        @Override
        public void run() {
            showProgress(true);
            // One ticket is read up front and reused for every item's detail request.
            String token = AccountUtil.getTicket();
            for (final SonItem item : items) {

                if (cancelled || isFinishing())
                    return;

                // Blocking network fetch of the item's details by uuid, type and version code.
                final SonContent details = JHubServiceClient.parsePublicKey().getContentDetail(
                        token, item.getUuid(), item.getContentType(), item.getVersionCode(), null, null);

                logger.debug("got content details for " + (details != null ? details.getTitle() : null));

                // Re-checked after the fetch, because cancel may have been called while it was
                // running.
                if (isFinishing() || cancelled)
                    return;

                if (details != null) {
                    // A non-zero error code toasts the server's message and skips the item. Codes
                    // 98 and 503 also set cancelled. When items remain, the loop then returns at
                    // its next check, skipping the final showProgress(false) and the download
                    // list.
                    if (details.getErrorCode() != null && details.getErrorCode() != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toaster.makeText(BasketNContentActivity.this,
                                        ViewUtils.getErrorMessage(BasketNContentActivity.this, details),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        // these errors stop processing the rest of the basket
                        if (details.getErrorCode() == 98 || details.getErrorCode() == 503) {
                            // Hides progress here because the loop's early return bypasses the
                            // final showProgress(false).
                            if (!cancelled)
                                showProgress(false);

                            cancelled = true;
                        }
                    } else if (details.getCompatibilityLevel() != null && details.getCompatibilityLevel() == 0) {
                        // Compatibility level 0 skips the item with an incompatibility toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toaster.makeText(BasketNContentActivity.this, details.getTitle() + " " + getString(R.string._is_incompatible_with_your_devive),
                                        Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        // Routes by the item's own declared type; any type not listed gets no
                        // action.
                        switch (item.getContentType()) {
                            case "APP":
                            case "GAME":

                                List<Dwn> result = null;
                                try {
                                    result = ViewUtils.createDownloads(details, item.getContentType());
                                } catch (SimpleMessageException e) {
                                    // When createDownloads throws SimpleMessageException, its
                                    // message is toasted and the break leaves the switch, skipping
                                    // this item.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toaster.makeText(BasketNContentActivity.this,
                                                    e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                }
                                // When an APK file is already present for these details, it is
                                // installed directly instead of queueing downloads.
                                if (ViewUtils.hasApkFile(details))
                                    ApkInstallUtil.installContent(BasketNContentActivity.this, details, ViewUtils.getApkFile(details));
                                else
                                    onDownloadsReady(result);

                                break;

                            case "BOOK":
                            case "PBOOK":
                            case "EBOOK":
                            case "MAGAZINE":
                                // Queues only when there is no local copy, or the local copy's DRM
                                // is no longer valid; a valid local copy is skipped.
                                boolean alreadyDownloadedContent = AppService.getInstance().hasContent(details.getUuid(), item.getContentType());
                                boolean hasValidToken = alreadyDownloadedContent && ContentService.getInstance().isDrmValid(details.getUuid());

                                if (!alreadyDownloadedContent || !hasValidToken) {
                                    queueDownload(details, item.getContentType());
                                }
                                break;

                            case "MUSIC":
                                handleMusic(details);
                                break;

                            case "ABOOK":
                                handleAudioBook(details);
                                break;

                            case "MOVIE":
                                handleMovie(details);
                                break;
                        }
                    }

                }

            }

            // Reached only when the loop finishes without an early return: hides progress and
            // opens the download list on tab 0.
            showProgress(false);

            Intent intent = new Intent(BasketNContentActivity.this, DownloadListActivity.class);
            intent.putExtra("default_tab_index", 0);
            BasketNContentActivity.this.startActivity(intent);
        }
    }

    /**
     * One click handler serves both the buy and the download buttons; action selects the argument
     * passed to verifyAndProceed.
     */
    private class DownloadClickListener implements View.OnClickListener {

        private int action;

        DownloadClickListener(int action) {
            this.action = action;
        }

        private void checkStoragePermission() {
            // Without WRITE_EXTERNAL_STORAGE, records itself as pending and requests the
            // permission with request code 1246; otherwise it acts at once.
            // handleImmediateDownload also calls this directly.
            if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                pendingPermissionClick = this;
                PermissionHelper.requestPermissionOrExplain(
                        BasketNContentActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.storage_permission),
                        1246
                );
            } else {
                performAction();
            }
        }

        private void performAction() {
            // Action 0 passes true and action 1 passes false; any other value does nothing.
            switch (action) {
                case 0:
                    verifyAndProceed(true);
                    break;
                case 1:
                    verifyAndProceed(false);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            checkStoragePermission();
        }
    }

}
