/*
 * Drives a movie's detail screen. It decides from price, paid state, streaming support,
 * subscription, premium flag and account which of the action and download buttons appear, and
 * routes their clicks. The download path is prepareDownload followed by ensureDownloadable, which
 * asks ContentSyncer to sync the movie only when it is absent or reported as recently installed.
 * The buy path goes through startPurchase, which may run StreamPurchaseTask or open sign-in. A
 * stored file is played in the internal or external player chosen by a saved preference.
 */
package net.melsafen.jhub.jstore.activity;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

public class MovieNContentActivity extends BaseContentActivity {
    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("MovieNContentActivity");

    /**
     * The download button prepares the download, then syncs the movie only if needed.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prepareDownload();
            ensureDownloadable();
        }
    };

    /**
     * The action button sends streamable content straight to startPurchase and all other content
     * to the purchase dialog.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (content.getStreamSupport() != null && content.getStreamSupport()) {
                startPurchase();
            } else {
                showPurchaseDialog();
            }
        }
    };

    private void downloadMovie() {
        new ContentSyncer().syncMovie(content);
    }

    private void ensureDownloadable() {
        // Syncs when the content is absent or when isRecentlyInstalled is true for this uuid and
        // type. A present movie for which that check is false is left untouched.
        boolean contentIsOld = AppService.getInstance().isRecentlyInstalled(content.getUuid(), contentType.getValue());
        boolean contentExists = AppService.getInstance().hasContent(content.getUuid(), contentType.getValue());

        if (!contentExists || contentIsOld) {
            downloadMovie();
        }
    }

    private void startPlayback() {
        // A purchase is asked for only when the cost is positive; a null or zero cost counts as
        // free.
        boolean purchaseAsked = content.getCost() != null && content.getCost() > 0;

        if (content.getStreamSupport() != null && content.getStreamSupport() && Build.VERSION.SDK_INT >= 16) {
            // Downloads when the movie is free, already paid or covered by a subscription to this
            // content type, or when there is no account and the movie is premium. For example, a
            // signed-in user with a cost of 5, unpaid and unsubscribed, goes to startPurchase.
            if (!purchaseAsked || content.getPaid() || ContentSyncTask.isSubscribedTo(contentType.getValue()) || (AccountUtil.getAccount()==null &&content.getPremium()!=null&&content.getPremium())) {
                prepareDownload();
                ensureDownloadable();
            } else {
                startPurchase();
            }
        } else if (purchaseAsked && !content.getPaid()) {
            showPurchaseDialog();
        }
    }

    /**
     * Any exception from building the uri or starting the activity, such as no app handling video,
     * is logged and shown as a short toast.
     */
    private void openWithExternalPlayer(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A content uri from the app's FileProvider, which the chosen player may read.
            intent.setDataAndType(FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file), "video/*");
            // This flag lets the receiving player read the provider uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            logger.error("failed opening intent to view movie", e);
            Toaster.makeText(this, getString(R.string.error_opening_movie_intent), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The internal player receives the file path and the uuid of the son passed in, which
     * playContent fills with the parent.
     */
    private void openWithInternalPlayer(File file, SonContent son) {
        Intent playerIntent = ViewUtils.createPlayerIntent(
                MovieNContentActivity.this, file.getPath(), son.getUuid());
        startActivity(playerIntent);
    }

    /**
     * Despite its name, this sets the download button. The button shows only when VISIBLE is
     * requested, the content streams and the SDK is 16 or higher; for example, VISIBLE on SDK 15
     * still gives GONE.
     */
    private void setPlayButtonVisibility(ContentViewHolder holder, int installPlayButtonVisibility) {
        if (installPlayButtonVisibility == View.VISIBLE &&
                content.getStreamSupport() != null && content.getStreamSupport() &&
                Build.VERSION.SDK_INT >= 16) {
            holder.downloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void startPurchase() {
        setRetryStripVisible(false, null);
        Account account = AccountUtil.getAccount();

        // Premium content skips the account check and downloads directly; non-premium content
        // needs an account to be bought.
        if ((content.getPremium()!=null && content.getPremium()) || account != null) {
            if(content.getPremium()!=null && content.getPremium()){
                prepareDownload();
                ensureDownloadable();
                return;
            }
            // A running purchase is cancelled first so that only one is in flight.
            if (purchaseTask != null) {
                purchaseTask.cancel(true);
            }

            purchaseTask = new StreamPurchaseTask();
            purchaseTask.execute();
        } else {
            // With no account and no premium flag, the user is sent to sign in, using 9800 as the
            // request code.
            startActivityForResult(new Intent(this, SignInUpActivity.class),
                    9800);
        }
    }

    @Override
    protected void playContent(SonContent son, SonContent parentSon) {
        final SonContent finalParentSon = parentSon;
        // The file location is derived from both the item and its parent; the parent's uuid is
        // what the internal player receives.
        final File file = ObbFileHelper.FileStorage.getContentFile(son, finalParentSon);
        String playerPref = PreferenceStore.getStringPref(MovieNContentActivity.this, "PREFS_MOVIE_PLAYER");

        // "2": ask the user, "0": internal player, "1": external player
        if (playerPref.equals("2")) {
            DialogHelper.showPlayerChoice(MovieNContentActivity.this, new DialogHelper.PlayerChoiceListener() {
                @Override
                public void onPlayerChosen(int chosenPlayer) {
                    // Chosen values other than 0 and 1 open nothing.
                    switch (chosenPlayer) {
                        case 0:
                            openWithInternalPlayer(file, finalParentSon);
                            break;
                        case 1:
                            openWithExternalPlayer(file);
                            break;
                    }
                }
            });
        } else if (playerPref.equals("0")) {
            openWithInternalPlayer(file, finalParentSon);
        } else if (playerPref.equals("1")) {
            openWithExternalPlayer(file);
        }
    }

    @Override
    protected void bindCompatibilityNotice(ContentViewHolder holder) {
        if (content == null) {
            return;
        }
        // Levels outside 0 to 2 leave the notice as an earlier bind set it.
        switch (content.getCompatibilityLevel()) {
            case 0:
                holder.compatibilityNotice.setText(getString(R.string.notify_incompatible_movie).concat(" ").concat(getString(R.string.notify_update_parshub)));
                holder.compatibilityNotice.setVisibility(View.VISIBLE);
                holder.compatibilityNotice.setTextColor(Color.WHITE);
                holder.compatibilityNotice.setBackgroundResource(R.drawable.bg_notify_red);
                // Level 0 also hides the action button. bindActionButtons makes it visible again,
                // so the result depends on which of the two the base class calls last.
                holder.actionButton.setVisibility(View.GONE);
                break;
            case 1:
                holder.compatibilityNotice.setText(getString(R.string.notify_probable_incompatible_movie).concat(" ").concat(getString(R.string.notify_update_parshub)));
                holder.compatibilityNotice.setVisibility(View.VISIBLE);
                // Level 1 warns in orange but keeps the action button.
                holder.compatibilityNotice.setTextColor(Color.parseColor("#19598f"));
                holder.compatibilityNotice.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
            case 2:
                holder.compatibilityNotice.setText("");
                holder.compatibilityNotice.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void bindActionButtons(ContentViewHolder holder) {
        // Each bind starts from the action button shown and the extra and download views hidden,
        // so nothing carries over from an earlier bind.
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.extraView.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.GONE);
        holder.downloadButton.setOnClickListener(downloadClickListener);

        // For a priced movie with an account and a plus subscription, the download button gets the
        // plus icon as its disabled icon.
        boolean plusEnabled = content.getCost() != null && content.getCost() > 0
                && AccountUtil.getAccount() != null
                && ContentSyncTask.isPlusSubscribed();
        if (plusEnabled) {
            setDisabledIcon(holder.downloadButton, R.drawable.ic_dashboard_plus_black_dis_18dp);
        }

        // The buy or show button appears when the item is purchasable, unpaid and not premium, and
        // either cannot stream or the user lacks a subscription to this type. For example, a
        // streamable, unpaid movie with a subscription falls to the else branch and shows the
        // download button instead.
        if (holder.purchasable && !content.getPaid()
                && (content.getStreamSupport() == null
                || !content.getStreamSupport()
                || !ContentSyncTask.isSubscribedTo(contentType.getValue()))
                && (content.getPremium()==null||!content.getPremium())) {
            // The label reads "show" for streamable content and "buy" otherwise.
            holder.actionButton.setText(getString(content.getStreamSupport() != null && content.getStreamSupport() ? R.string.do_show : R.string.do_buy));
            holder.actionButton.setOnClickListener(playClickListener);
            setPlayButtonVisibility(holder, View.GONE);
        } else {
            holder.actionButton.setVisibility(View.GONE);
            setPlayButtonVisibility(holder, View.VISIBLE);
        }
    }

    @Override
    protected void onLoadingChanged(boolean loading) {
    }

    @Override
    protected void reloadContent() {
        loadContent();
    }

    @Override
    protected String getPurchaseLabel() {
        return getString(R.string.buy_this_movie);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request and result code pair leads to reading a next item from the "nextItem"
        // extra.
        if (requestCode == 152
                && resultCode == 50) {
            openNextItem((SonItem) data.getExtras().getSerializable("nextItem"));
        }
    }

    @Override
    protected void resumePendingPlayback() {
        // Runs at most once per request, because the flag is cleared after startPlayback.
        if (pendingPlayback != null && pendingPlayback) {
            startPlayback();
            pendingPlayback = null;
        }
    }

    @Override
    protected void retryDownload() {
        // A retry skips prepareDownload and only repeats the sync check.
        ensureDownloadable();
    }
}
