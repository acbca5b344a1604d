/*
 * Binds an ad row that shows the ad's first item as a card with a thumbnail, an optional plus
 * badge, a title, the ad's subtitle, a price and an action button, and runs the network work
 * behind that button. The button label comes from onAttach, which checks for an active download,
 * then for an installed package on app types or a stored file on other types. A click either
 * cancels the active download or starts a background task held in currentTask. App types first
 * fetch content to check compatibility and then chain into the download task, while other types go
 * straight to it. The download task hands its result to ContentActionHelper.
 */
package net.melsafen.jhub.viewholder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;

public class AdsViewHolder extends AdsHolder2 {
    private StoreThumbView thumb;
    protected ImageView badge;
    private TextView itemTitleView;
    private TextView descView;
    private TextView priceView;
    private Button downloadButton;
    private CardView cardView;

    private Object owner;
    private LinearLayout contentLayout;
    /**
     * The single background request of this holder; startFetch and startDownload both cancel it
     * before replacing it, so each new request first cancels the previous one.
     */
    private ResultTask<Object, Void, ? extends SonSuccess> currentTask;

    /**
     * Loads the item's content on a worker thread and, unless the server marks it incompatible,
     * chains into ContentDownloadTask through startDownload.
     */
    private class ContentFetchTask extends ResultTask<Object, Void, SonContent> {

        protected SonItem item;

        public ContentFetchTask(SonItem item) {
            this.item = item;
        }

        @Override
        protected void onFailure(SonContent result) {
            // ContentDownloadTask does not override this, so failures of both tasks end in a short
            // toast built from the result's error.
            Toaster.makeText(context, ViewUtils.getErrorMessage(context, result), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonContent result) {
            // Only a compatibility level of exactly 0 blocks the download; null or any other value
            // counts as compatible, so level 2 goes on to startDownload.
            if (result.getCompatibilityLevel() != null
                    && result.getCompatibilityLevel().intValue() == 0) {
                Toaster.makeText(context, result.getTitle()
                        + " " + context.getString(R.string._is_incompatible_with_your_devive), Toast.LENGTH_SHORT).show();
            } else {
                // startDownload cancels and replaces currentTask, which at this point is this
                // task, already past its background work.
                startDownload(result, item);
            }
        }

        @Override
        protected SonContent doInBackground(Object... params) {
            return JHubServiceClient.parsePublicKey().getContentOf(AccountUtil.getTicket(),
                    item.getUuid());
        }

        /**
         * Left empty, so warnings carried in a result are not shown by either task.
         */
        @Override
        protected void showWarnings(List<String> warnings) {
        }
    }

    private class ContentDownloadTask extends ContentFetchTask {

        private SonContent content;

        public ContentDownloadTask(SonContent content, SonItem item) {
            super(item);
            this.content = content;
        }

        @Override
        protected void onSuccess(SonContent result) {
            // When content came from a prior fetch, only its paid flag is taken from the new
            // response; otherwise the new response is used whole.
            if (content != null)
                content.setPaid(result.getPaid());
            else content = result;
            ContentActionHelper.create(context, content, item, owner).processRequest();
        }

        @Override
        protected SonContent doInBackground(Object... params) {
            // Movie and app types refresh subscriptions first, then ask for the detailed record
            // with type and version code; any other type uses the plain content call.
            if (ContentCatalog.isMovieType(item.getContentType()) || ContentCatalog
                    .isAppType(item.getContentType())) {
                ContentSyncTask.refreshSubscriptions();
                return JHubServiceClient.parsePublicKey()
                        .getContentDetail(AccountUtil.getTicket(), item.getUuid(),
                                item.getContentType(), item.getVersionCode(), null, null);

            } else {
                return JHubServiceClient.parsePublicKey()
                        .getContent(AccountUtil.getTicket(), item.getUuid(), null);
            }
        }
    }

    public AdsViewHolder(View itemView, Object owner) {
        super(itemView);
        this.owner = owner;

        cardView = (CardView) itemView.findViewById(R.id.cardView);
        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        badge = (ImageView) itemView.findViewById(R.id.thumbBadge);
        itemTitleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        descView = (TextView) itemView.findViewById(R.id.thumbDesc);
        priceView = (TextView) itemView.findViewById(R.id.thumbPrice);
        downloadButton = (Button) itemView.findViewById(R.id.btnDownload);
        contentLayout = (LinearLayout) itemView.findViewById(R.id.linear_content);
    }

    /**
     * Phones use the full screen width minus dpToPx(24); tablets use 75% of that in integer math.
     * If widthPixels is 1200 and dpToPx(24) returns 48, a tablet gets 1152 * 75 / 100 = 864 px.
     */
    private int getCardWidth() {
        if (ViewUtils.isTablet(context))
            return
                    (context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(24))
                            * 75
                            / 100;
        else return context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(24);
    }

    /**
     * Only tablets get an explicit width and height here; phones keep the params from the
     * superclass's createLayoutParams.
     */
    private LinearLayout.LayoutParams buildCardLayoutParams() {
        if (ViewUtils.isTablet(context)) {
            return new LinearLayout.LayoutParams(getCardWidth(), getRowHeightPx());

        } else {
            return super.createLayoutParams();
        }
    }

    private void startDownload(SonContent content, SonItem item) {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new ContentDownloadTask(content, item);
        currentTask.execute();
    }

    private void startFetch(SonItem item) {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new ContentFetchTask(item);
        currentTask.execute();
    }

    /**
     * Reads only the first item of the ad. It relies on bind having returned early for an empty
     * list, and it rereads DownloadManager, the package manager and AppService each time, so
     * calling it again refreshes the label.
     */
    @Override
    public void onAttach() {
        final SonItem item = (SonItem) ads.getItems().get(0);

        // An active download for the item's uuid wins over every other state and shows the stop
        // label.
        if (DownloadManager.getInstance().findDownload(item.getUuid().longValue()) == null) {
            if (ContentCatalog.isAppType(item.getContentType())) {
                PackageInfo packageInfo = null;

                if (ContentCatalog.isAppType(item.getContentType())) {
                    try {
                        // A missing package throws NameNotFoundException, which leaves packageInfo
                        // null and the label on download.
                        packageInfo = JHubApp.me.getPackageManager()
                                .getPackageInfo(item.getPackageName(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }

                downloadButton.setText(packageInfo != null ?
                        R.string.lunch :
                        R.string.download);

            } else {

                // For non-app types, a stored file for this uuid and type switches the label to
                // do_show.
                boolean fileExists = AppService.getInstance()
                        .hasContent(item.getUuid().longValue(), item.getContentType());

                downloadButton.setText(fileExists ?
                        R.string.do_show :
                        R.string.download);

            }
        } else {
            downloadButton.setText(R.string.stop);
        }
    }

    @Override
    public int getRowHeightPx() {
        // Height is the card width times 1.1818181, rounded; an 864 px card becomes 1021 px tall.
        return Math.round(getCardWidth() * 1.1818181f);
    }

    @Override
    public void bind(SonAds ads) {
        super.bind(ads);

        // Card size is set again on every bind because it depends on whether the device is a
        // tablet.
        cardView.setLayoutParams(buildCardLayoutParams());

        // A spacing multiplier of 0.7 draws the superclass's title lines closer together than
        // normal.
        titleView.setLineSpacing(0, 0.7f);

        // semi-transparent version of the ad's background color
        if (ads.getBackColor() != null)
            contentLayout.setBackgroundColor(0xAA000000
                    | ads.getBackColor().intValue());

        // An ad without items hides the whole content area and skips everything below, including
        // onAttach and the click listener.
        if (ads.getItems() == null || ads.getItems().size() == 0) {
            contentLayout.setVisibility(View.GONE);
            return;
        } else {
            contentLayout.setVisibility(View.VISIBLE);
        }

        final SonItem item = (SonItem) ads.getItems().get(0);

        // A null first item also stops here, so the views keep whatever an earlier bind left in
        // them.
        if (item == null) return;

        ViewUtils.setThumbType(thumb, item.getContentType());

        // The thumb's existing lazy picture is reused when present; a new RoundedPicture is made
        // only when the thumb has none.
        LazyPictureDrawable lazyPictureDrawable = thumb.getLazyPicture();

        if (lazyPictureDrawable == null)
            lazyPictureDrawable = new RoundedPicture();

        // APP and GAME items load through the cached variant; every other type uses a plain load
        // with the same uuid, type and version code.
        if ("APP".equals(item.getContentType()) || "GAME".equals(item.getContentType())) {
            lazyPictureDrawable.loadWithNameCached(item.getUuid(), item.getContentType(), item.getVersionCode());

        } else {
            lazyPictureDrawable.loadWithName(item.getUuid(), item.getContentType(), item.getVersionCode());

        }

        thumb.setImageAndBackground(lazyPictureDrawable, R.drawable.bg_content);

        // The plus badge needs plus to be true and a cost above zero; a null plus, a null cost or
        // a cost of 0 hides it.
        if (item.getPlus() != null && item.getPlus() && item.getCost() != null && item.getCost() > 0L) {
            badge.setVisibility(View.VISIBLE);
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_corner_y_plus);
            badge.setImageDrawable(drawable);

        } else {
            badge.setVisibility(View.GONE);
        }

        itemTitleView.setText(item.getTitle());
        descView.setText(ads.getSubTitle());

        // Author and post items hide the price with INVISIBLE, which keeps its space in the
        // layout; other types show it only when shouldShowPrice allows it for the type and plus
        // flag.
        if (ContentCatalog.isAuthorType(item.getContentType()) || ContentCatalog
                .isPostType(item.getContentType())) {
            priceView.setVisibility(View.INVISIBLE);

        } else {
            priceView.setText(ViewUtils.formatPrice(context, item));
            priceView.setVisibility(ViewUtils.shouldShowPrice(item.getContentType(), item.getPlus()) ?
                    View.VISIBLE :
                    View.INVISIBLE);
        }

        // Sets the button label only after all views are filled, using the same first item.
        onAttach();

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download state is read again at click time rather than taken from the label that
                // onAttach set.
                if (DownloadManager.getInstance().findDownload(item.getUuid().longValue()) == null) {
                    if (ContentCatalog.isAppType(
                            item.getContentType())) {
                        // App types go through a fetch first for the compatibility check; other
                        // types download at once with no prefetched content.
                        startFetch(item);

                    } else {
                        startDownload(null, item);

                    }

                } else {
                    // With a download active, the click cancels it instead of starting anything.
                    DownloadManager.getInstance().cancelDownload(item.getUuid());
                }
            }
        });
    }
}
