/*
 * Runs the detail page for a single book-type item. Its buttons are bound from local presence, DRM
 * validity, purchase state and plus subscription. A click first passes a storage-permission gate,
 * then either opens the local copy, enqueues a download (now or inside a chosen time window) or
 * goes through verifyAndProceed. pendingPermissionClick remembers the blocked listener so
 * retryPendingAction can replay it. The compatibility notice can hide the action and schedule
 * buttons when content is marked incompatible.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class BookNContentActivity extends BaseContentActivity {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("BookNContentActivity");
    private ActionClickListener pendingPermissionClick;

    private String getIncompatibleMessage() {
        // BOOK and MAGAZINE get their own prefix and any other type gets an empty one; the update
        // hint is appended after a space in every case.
        String contentType = this.contentType.getValue();
        String message = "";
        if (contentType.equals("BOOK")) {
            message = getString(R.string.notify_incompatible_book);
        } else if (contentType.equals("MAGAZINE")) {
            message = getString(R.string.notify_incompatible_mag);
        }

        return message + " " + getString(R.string.notify_update_parshub);
    }

    private String getProbableIncompatibleMessage() {
        // Same shape as getIncompatibleMessage, using the "probable" texts.
        String contentType = this.contentType.getValue();
        String message = "";

        if (contentType.equals("BOOK")) {
            message = getString(R.string.notify_probable_incompatible_book);
        } else if (contentType.equals("MAGAZINE")) {
            message = getString(R.string.notify_probable_incompatible_mag);
        }

        return message + " " + getString(R.string.notify_update_parshub);
    }


    private void openContentInfo() {
        // Opens the record fetched from ContentService by uuid, not the content object shown on
        // the page.
        ViewUtils.openContent(
                BookNContentActivity.this,
                ContentService.getInstance().getContent(content.getUuid()));
    }

    private void startDownload(boolean doSchedule, boolean forceWithoutSample) {
        // Proceeds when signed in, when forced (the sample listener) or when requestSignIn returns
        // true; sign-in is only requested if both earlier checks fail.
        if (isSignedIn() || forceWithoutSample || requestSignIn()) {
            final Dwn download = new Dwn();
            download.setTitle(content.getTitle());
            download.setType(contentType.getValue());
            download.setUuid(content.getUuid());
            download.setStatus(Dwn.DownloadStatus.QUEUED);

            // Unscheduled downloads are enqueued at once. Scheduled ones are enqueued only after
            // the dialog reports a window through onScheduled.
            if (!doSchedule) {
                DownloadManager.getInstance().enqueue(BookNContentActivity.this, download);

                onDownloadStarted();
            } else {
                DialogHelper.showScheduleDownload(BookNContentActivity.this, null, true,
                        new DialogHelper.ScheduleDownloadListener() {
                            @Override
                            public void onScheduled(long min, long max, boolean showAdvertismentNotifiaction) {
                                // Both window ends are converted with toMinuteOfDay before being
                                // stored on the download.
                                download.setStartTimeMin(AppService.getInstance().toMinuteOfDay(min));
                                download.setEndTimeMin(AppService.getInstance().toMinuteOfDay(max));
                                DownloadManager.getInstance().enqueue(BookNContentActivity.this, download);
                                onDownloadStarted();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.makeText(BookNContentActivity.this,
                                                getString(R.string.download_scheduled), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onDownloadNow(boolean showAdvertismentNotifiaction) {

                            }
                        });
            }
        }
    }

    /**
     * Action 0 opens the content, 1 calls startDownload(scheduled, forced) and 2 calls
     * verifyAndProceed(scheduled). The sample listener sets forced so it skips the sign-in
     * requirement. The image* variants are the scheduled ones.
     */
    private ActionClickListener showClickListener = new ActionClickListener(0);
    private ActionClickListener downloadListener = new ActionClickListener(1, false, false);
    private ActionClickListener sampleClickListener = new ActionClickListener(1, false, true);
    private ActionClickListener imageDownloadListener = new ActionClickListener(1, true, false);
    private ActionClickListener downloadWithPlusListener = new ActionClickListener(2, false, false);
    private ActionClickListener imageDownloadWithPlusListener = new ActionClickListener(2, true, false);

    @Override
    protected void bindCompatibilityNotice(ContentViewHolder holder) {
        // Nothing is bound before content is loaded.
        if (content == null)
            return;

        // Level 2 hides the notice. Level 0 shows a red notice and hides the action and schedule
        // buttons. Level 1 shows an orange warning and leaves the buttons as they are. Any other
        // value leaves the notice untouched.
        switch (content.getCompatibilityLevel()) {
            case 2:
                holder.noticeText.setText("");
                holder.noticeText.setVisibility(View.GONE);
                break;
            case 0:
                holder.noticeText.setText(getIncompatibleMessage());
                holder.noticeText.setVisibility(View.VISIBLE);
                holder.noticeText.setTextColor(Color.WHITE);
                holder.noticeText.setBackgroundResource(R.drawable.bg_notify_red);
                holder.actionButton.setVisibility(View.GONE);
                holder.scheduleButton.setVisibility(View.GONE);
                break;
            case 1:
                holder.noticeText.setText(getProbableIncompatibleMessage());
                holder.noticeText.setVisibility(View.VISIBLE);
                holder.noticeText.setTextColor(Color.parseColor("#19598f"));
                holder.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
        }
    }

    @Override
    protected void bindActionButtons(ContentViewHolder holder) {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.scheduleButton.setVisibility(View.GONE);
        holder.secondaryButton.setVisibility(View.GONE);
        holder.secondaryButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.jb_more_btn_color));
        holder.secondaryButton.setBackgroundResource(R.drawable.global_bg_stroke_btn);
        // isValid can only be true for a local copy whose DRM is still valid.
        boolean isLocal = AppService.getInstance().hasContent(content.getUuid(), contentType.getValue());
        boolean isValid = isLocal && ContentService.getInstance().isDrmValid(content.getUuid());

        // True for plus-flagged, priced content when an account exists and has a plus
        // subscription. It only swaps the icon and labels the buy button Download instead of Buy.
        boolean plusRequired = content.getPlus() != null && content.getPlus() && content.getCost() != null && content.getCost() > 0
                && AccountUtil.getAccount() != null && ContentSyncTask.isPlusSubscribed();

        if (plusRequired) {
            setButtonIcon(holder.actionButton, R.drawable.ic_dashboard_plus_black_dis_18dp);
        }

        // Three branches. A valid local copy shows "show". With no local copy, the page offers
        // download, plus-verified download or buy. A local copy with invalid DRM offers buy or
        // re-download, plus a show-sample button.
        if (isLocal && isValid) {
            holder.actionButton.setText(getString(R.string.do_show));
            holder.actionButton.setOnClickListener(showClickListener);
        } else if (!isLocal) {
            if (!holder.purchasable || content.getPaid()) {
                // Unpaid content that needs a sign check uses the action-2 listeners. For example,
                // a free item with needsSignCheck set and getPaid false goes through
                // verifyAndProceed instead of startDownload.
                if (!(holder.needsSignCheck && !content.getPaid())) {
                    holder.actionButton.setText(R.string.do_download);
                    holder.actionButton.setOnClickListener(downloadListener);
                    holder.scheduleButton.setVisibility(View.VISIBLE);
                    holder.scheduleButton.setOnClickListener(imageDownloadListener);
                } else {
                    holder.actionButton.setText(getString(R.string.do_download));
                    holder.actionButton.setOnClickListener(downloadWithPlusListener);
                    holder.scheduleButton.setVisibility(View.VISIBLE);
                    holder.scheduleButton.setOnClickListener(imageDownloadWithPlusListener);
                }
            } else {
                holder.actionButton.setText(getString(plusRequired ?
                        R.string.do_download : R.string.do_buy));
                holder.actionButton.setOnClickListener(buyClickListener);

                // The sample button appears only when getSample is true; a null counts as no
                // sample.
                if (content.getSample() != null && content.getSample()) {
                    holder.secondaryButton.setText(getString(R.string.do_download_sample));
                    holder.secondaryButton.setVisibility(View.VISIBLE);
                    holder.secondaryButton.setOnClickListener(sampleClickListener);
                }
            }
        } else {
            if (holder.purchasable && !content.getPaid()) {
                holder.actionButton.setText(getString(plusRequired ?
                        R.string.do_download : R.string.do_buy));
                holder.actionButton.setOnClickListener(buyClickListener);
            } else {
                holder.actionButton.setText(R.string.do_download);
                holder.actionButton.setOnClickListener(downloadListener);
                holder.scheduleButton.setVisibility(View.VISIBLE);
                holder.scheduleButton.setOnClickListener(imageDownloadListener);
            }
            // The secondary button opens the local copy as a sample through showClickListener.
            holder.secondaryButton.setText(getString(R.string.do_show_sample));
            holder.secondaryButton.setVisibility(View.VISIBLE);
            holder.secondaryButton.setOnClickListener(showClickListener);
        }
    }

    @Override
    protected void loadRelated(boolean startSchedule) {
        // startSchedule becomes doSchedule directly; this path never forces past sign-in.
        startDownload(startSchedule, false);
    }

    @Override
    protected void retryPendingAction() {
        if (pendingPermissionClick != null) {
            pendingPermissionClick.performAction();
        }
    }

    @Override
    protected String getPurchaseLabel() {
        return getString(R.string.buy_this_book);
    }

    @Override
    public void onDownloadRequested(boolean isScheduled) {
        // Ignores isScheduled and always uses the unscheduled download listener.
        downloadListener.checkStoragePermission();
    }

    @Override
    protected void handleImmediateDownload() {
        try {
            // Downloads only when the content is free or already paid and there is no valid local
            // copy. Example: cost 0 and not local downloads; cost 5 and unpaid does nothing; a
            // local copy with valid DRM is left alone. Exceptions are logged and swallowed.
            boolean paidContent = content.getCost() != null && content.getCost() > 0;
            boolean isLocal = AppService.getInstance().hasContent(content.getUuid(), contentType.getValue());
            boolean isValid = isLocal && ContentService.getInstance().isDrmValid(content.getUuid());

            if ((isLocal && !isValid && (!paidContent || content.getPaid())) ||
                (!isLocal && (!paidContent || content.getPaid()))) {
                downloadListener.checkStoragePermission();
            }
        } catch (Exception e) {
            logger.error("handle Immediately Download Requested ", e);
        }
    }

    private class ActionClickListener implements View.OnClickListener {

        private boolean scheduled;
        private boolean forced;
        // 0: open the content, 1: download it, 2: verify before proceeding
        private int action;

        ActionClickListener(int action) {
            this.action = action;
            this.scheduled = false;
            this.forced = false;
        }

        ActionClickListener(int action, boolean scheduled, boolean forced) {
            this.action = action;
            this.scheduled = scheduled;
            this.forced = forced;
        }

        /**
         * Same gate as the basket page, sharing request code 1246; storing itself as pending lets
         * retryPendingAction replay this exact listener.
         */
        private void checkStoragePermission() {
            if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                pendingPermissionClick = this;
                PermissionHelper.requestPermissionOrExplain(
                        BookNContentActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.storage_permission),
                        1246
                );
            } else {
                performAction();
            }
        }

        private void performAction() {
            // Unknown action values do nothing.
            switch (action) {
                case 0:
                    BookNContentActivity.this.openContentInfo();
                    break;
                case 1:
                    BookNContentActivity.this.startDownload(scheduled, forced);
                    break;
                case 2:
                    BookNContentActivity.this.verifyAndProceed(scheduled);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            checkStoragePermission();
        }
    }

}
