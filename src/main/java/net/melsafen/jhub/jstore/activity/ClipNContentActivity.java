/*
 * Plays a clip as a DASH stream inside a collapsing header, or shows a locked purchase banner when
 * the clip costs money, is unpaid and its type has no subscription. When playback is allowed,
 * onPlaybackStart runs StreamDownloadTask for a download ticket, builds the stream URL and hands
 * it to preparePlayer, which builds the ExoPlayer once and then seeks and prepares. The playback
 * position is shared through AppService: it is saved on back press and before the stream intent,
 * then read back on prepare and when that intent returns. onPause cancels the task and pauses,
 * onRestart resumes and onDestroy releases.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.List;
import java.util.Random;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.player.PlayerWatchTracker;
import net.melsafen.jhub.jstore.player.PlaybackErrorMessageProvider;
import net.melsafen.jhub.jstore.player.DashQualityManager;
import net.melsafen.jhub.jstore.player.ui.PlayerControlView;
import net.melsafen.jhub.jstore.player.ui.PlayerNextItemView;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.Toaster;

public class ClipNContentActivity extends BaseContentActivity
        implements PlayerControlView.ControllerPlayerListener, PlayerControlView.ControllerVisibilityListener,
        PlayerNextItemView.NextItemListener {

    private app.download.logging.LoggerFactory.Logger logger =
            app.download.logging.LoggerFactory.getInstance().getLogger("ClipNContentActivity");

    /**
     * Set by a successful stream request; onDownloadRequested reads its ticket, so it stays null
     * until the first stream task succeeds.
     */
    private SonDownload downloadInfo;
    /**
     * The latest stream request, cancelled before a new one starts and in onPause.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> streamTask;

    private PlayerView playerView;

    /**
     * Built by the first preparePlayer call and set back to null by releasePlayer; every player
     * helper checks it for null first.
     */
    private ExoPlayer player;
    private MediaSource mediaSource;
    /**
     * Shared with DashQualityManager, which reloads its track list from it whenever the tracks
     * change.
     */
    protected DefaultTrackSelector trackSelector;

    // The header of the clip layout: banner (with its lock), app bar and its state.
    private net.melsafen.jhub.views.BannerThumbView bannerImage;
    private View headerView;
    private AppBarLayout appBarLayout;
    /**
     * Whether the app bar is fully expanded; the offset listener updates it and refreshContentUi
     * restores it.
     */
    private boolean expandedState = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_clip_n_content;
    }

    private void setLocked(boolean locked) {
        findViewById(R.id.imageLock).setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    /**
     * Tapping the purchase banner starts the purchase flow; the same listener is handed to the
     * base class through getBannerClickListener.
     */
    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startPurchase();
        }
    };

    private class StreamDownloadTask extends ResultTask<Void, Void, SonDownload> {
        @Override
        protected SonDownload doInBackground(Void... params) {
            // Asks for a stream-type download ticket for this content using the user's ticket; the
            // remaining optional arguments are left null.
            return JHubServiceClient.parsePublicKey().requestDownload(AccountUtil.getTicket(),
                "movie", "stream", contentId, null, null, null, null, null, null);
        }

        @Override
        protected void showWarnings(List<String> errors) {
        }

        @Override
        protected void onFailure(SonDownload result) {
            if (isFinishing())
                return;
            Toaster
                    .makeText(ClipNContentActivity.this,
                            ViewUtils.getErrorMessage(ClipNContentActivity.this, result),
                            Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected void onSuccess(SonDownload result) {
            if (isFinishing())
                return;
            // The result is stored before the URL is built, so the download action can use its
            // ticket even if player setup fails.
            downloadInfo = result;
            try {
                String url = ServerUrls.contentUrl(contentId, result.getDownloadTicket());
                preparePlayer(Uri.parse(url));
            } catch (Exception e1) {
                logger.error("unable to create stream uri", e1);
            }
        }
    }

    private void startStreamTask() {
        // An earlier request is cancelled before the new one starts, so only the latest one is
        // tracked.
        if (streamTask != null) {
            streamTask.cancel(true);
        }
        streamTask = new StreamDownloadTask();
        streamTask.execute();
    }

    /**
     * Draws a uniformly random item from the first related row. The caller must make sure that row
     * exists and holds at least one item, because nextInt(0) throws.
     */
    private SonItem pickRandomNextItem() {
        Random r = new Random();
        return ((SonAds) content.getRelatedRows().get(0)).getItems()
                .get(r.nextInt(((SonAds) content.getRelatedRows().get(0)).getItems().size()));
    }

    /**
     * Adds UI updates on top of PlayerWatchTracker, calling super first in each override so that
     * the tracker still sees every event.
     */
    private class PlayerEventListener extends PlayerWatchTracker {

        public PlayerEventListener(Long contentId, MappingTrackSelector trackSelector) {
            super(contentId, trackSelector);
        }

        @Override
        public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
            super.onDownstreamFormatChanged(eventTime, mediaLoadData);
            // Track type 1 updates the audio format shown by the player view and type 2 updates
            // the video format; other types are ignored.
            switch (mediaLoadData.trackType) {
                case 1:
                    playerView.updateAudioFormat(mediaLoadData.trackFormat);
                    break;
                case 2:
                    playerView.updateVideoFormat(mediaLoadData.trackFormat);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
            super.onTracksChanged(eventTime, tracks);
            DashQualityManager.getInstance().loadTracks(ClipNContentActivity.this.trackSelector);
        }

        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
            super.onPlaybackStateChanged(eventTime, state);
            // State 3 switches the view to its ready look and state 4 to its ended look; other
            // states leave it unchanged.
            if (state == 3) {
                playerView.showReady();
            } else if (state == 4) {
                playerView.showEnded();
            }
        }

    }

    private int computeVideoHeight() {
        // Height of a 16:9 frame at full screen width: 1080 px wide gives 9720 / 16 = 607.5, which
        // rounds to 608.
        return (int) Math.round((getResources().getDisplayMetrics().widthPixels * 9) / 16f);
    }

    /**
     * Pausing keeps the player and its position, so resumePlayer can continue from the same place.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            playerView.showReady();
        }
    }

    private void releasePlayer() {
        // Nulled after release so that the helpers and a later preparePlayer see no player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    /**
     * Only the first call builds the player and its media source; later calls reuse them and go
     * straight to the seek and prepare steps.
     */
    private void preparePlayer(Uri uri) {
        if (player == null) {
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
            trackSelector = new DefaultTrackSelector(this);
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // The minimum and maximum buffer are both 50000 ms; playback starts once 1000 ms are
            // buffered and resumes at 2000 ms after a rebuffer.
            loadControlBuilder.setBufferDurationsMs(50000, 50000, 1000, 2000);

            ExoPlayer.Builder builder =
                    new ExoPlayer.Builder(
                            this);
            builder.setTrackSelector(trackSelector);
            builder.setBandwidthMeter(bandwidthMeter);
            builder.setLoadControl(loadControlBuilder.build());
            player = builder.build();

            // HTTP requests carry a user agent built from the app name.
            DefaultDataSource.Factory dataSourceFactory =
                    new DefaultDataSource.Factory(
                            this,
                            new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name))));

            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            // Passing false keeps the player's current position instead of resetting it, so the
            // seek below decides where playback starts.
            player.setMediaSource(mediaSource, false);

            AudioAttributes.Builder parametersBuilder = new AudioAttributes.Builder();
            parametersBuilder.setUsage(1);
            parametersBuilder.setContentType(3);
            AudioAttributes params = parametersBuilder.build();

            // Passing true lets the player handle audio focus itself.
            player.setAudioAttributes(params, true);

            // Playback begins by itself as soon as prepare has buffered enough.
            player.setPlayWhenReady(true);
            player.addAnalyticsListener(new PlayerEventListener(contentId, trackSelector));
            playerView.setPlayer(player);
            playerView.setAds(content.getVideoAds());
            try {
                // The next-item suggestion needs a non-empty first related row; any exception in
                // this block is swallowed, so a bad related list never stops player setup.
                if (content != null && !content.getRelatedRows().isEmpty()
                        && !((SonAds) content.getRelatedRows().get(0)).getItems().isEmpty()) {
                    SonItem nextItem = pickRandomNextItem();

                    // draw once more if the current content was picked
                    if (nextItem.getUuid().equals(content.getUuid()))
                        nextItem = pickRandomNextItem();

                    // After two draws the item may still be the current content; in that case no
                    // next item is set.
                    if (!nextItem.getUuid().equals(content.getUuid()))
                        playerView.setNextItem(nextItem);
                }
                playerView.setNextItemListener(this);
            } catch (Exception e) {
            }
        }

        // Seeks only when the saved position lies before the duration scaled by 1000. For example,
        // a duration of 120 gives 120000, so a saved 30000 is restored while 130000 is left alone.
        if (content.getDuration() * 1000 > AppService.getInstance()
                .getPlayerPosition(contentId)) {
            player.seekTo(AppService.getInstance().getPlayerPosition(contentId));
        }

        // prepare runs on every call after the seek, so loading starts from the restored position.
        player.prepare();
    }

    @Override
    protected boolean isPaywalled() {
        // Phones never report a paywall here; on phones refreshContentUi draws the locked state
        // itself.
        if (!ViewUtils.isTablet(this)) {
            return false;
        }

        // On tablets the content is paywalled when it has a positive cost, is unpaid and its type
        // has no subscription.
        return content != null && content.getCost() != null && content.getCost() > 0
                && !content.getPaid()
                && !ContentSyncTask.isSubscribedTo(contentType.getValue());
    }

    @Override
    protected void onLoadingChanged(boolean loading) {

    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void refreshContentUi() {
        // On phones each content case returns early; only a null content reaches the unlock and
        // banner reset at the end.
        if (!ViewUtils.isTablet(this)) {
            bannerImage.setContentType(contentType.getValue());

            if (content != null) {
                if (content.getCost() != null && content.getCost() > 0 && !content.getPaid()
                        && !ContentSyncTask.isSubscribedTo(contentType.getValue())) {
                    playerView.setVisibility(View.GONE);
                    if (!isSignedIn()) {
                        setLocked(true);
                    }

                    LazyPictureDrawable lazyPicture = bannerImage.getLazyPicture();
                    // The banner's existing picture is reused when present, and a new one is
                    // created only if none is set.
                    if (lazyPicture == null) {
                        lazyPicture = new LazyPictureDrawable();
                    }
                    lazyPicture.enqueueCached(content.getUuid(), contentType.getValue(),
                            content.getVersionCode(), 5);
                    bannerImage.setImageAndBackground(lazyPicture, R.drawable.placeholder);
                    findViewById(R.id.bannerSelector).setOnClickListener(bannerClickListener);
                    bannerImage.setImageDrawable(lazyPicture);

                    // The title is filled only when it is empty, so a title set elsewhere is kept.
                    if (content != null && (titleView.getText() == null || titleView.getText()
                            .toString().isEmpty())) {
                        titleView.setText(content.getTitle());
                    }
                    return;
                } else {
                    CollapsingToolbarLayout collapsingToolbarLayout =
                            findViewById(R.id.collapsing);
                    AppBarLayout.LayoutParams params =
                            (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();

                    // Zero scroll flags stop the header from collapsing on scroll while the player
                    // is shown.
                    params.setScrollFlags(0);
                    collapsingToolbarLayout.setLayoutParams(params);

                    // Restores the last expanded state so that a refresh does not snap the header
                    // open or closed.
                    appBarLayout.setExpanded(expandedState);

                    headerView.setBackgroundColor(
                            ContextCompat.getColor(this, R.color.transparent));
                    findViewById(R.id.bannerSelector).setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);

                    titleView.setText("");
                    return;
                }
            }
        } else {
            // Tablets only toggle the player's visibility by the same rule, then fall through to
            // clear the lock and the banner.
            if (content != null) {
                if (content.getCost() != null && content.getCost() > 0 && !content.getPaid()
                        && !ContentSyncTask.isSubscribedTo(contentType.getValue())) {
                    playerView.setVisibility(View.GONE);
                } else {
                    playerView.setVisibility(View.VISIBLE);
                }
            }
        }

        setLocked(false);
        bannerImage.setImageDrawable(null);
    }

    @Override
    public void onPlaybackStart() {
        // Starts streaming only when the clip is free (cost null or 0), already paid, or covered
        // by a subscription; otherwise nothing happens here.
        if ((content.getCost() == null
                || (content.getCost() != null && content.getCost() == 0)
                || (content.getCost() != null && content.getCost() > 0
                && content.getPaid()))
                || ContentSyncTask.isSubscribedTo(contentType.getValue())) {
            startStreamTask();
        }
    }

    @Override
    protected void setupViews() {
        playerView = (PlayerView) findViewById(R.id.player_view);
        bannerImage = findViewById(R.id.bannerImage);
        headerView = findViewById(R.id.layoutHeader);
        appBarLayout = findViewById(R.id.appBar);
        // An offset of 0 means fully expanded; the result is stored in expandedState and passed on
        // as the dark flag for the toolbar tint.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (bar, offset) ->
                applyToolbarTint(expandedState = offset == 0));

        // On tablets the player takes 70% of the screen width at 16:9: 2000 px gives a width of
        // 1400 and a height of 787.5, rounded to 788. On phones it fills the width, with its
        // height from computeVideoHeight.
        if (ViewUtils.isTablet(this)) {
            ViewGroup.LayoutParams params = playerView.getLayoutParams();
            params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.7);

            params.height = Math.round(params.width * 9f / 16f);
            playerView.setLayoutParams(params);
        } else {
            playerView.setLayoutParams(
                    new CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                            computeVideoHeight()));
        }
        super.setupViews();

        int height = playerView.getResources().getConfiguration().screenHeightDp;
        int width = playerView.getResources().getConfiguration().screenWidthDp;

        logger.debug("height : " + height + " width: " + width);

        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
        playerView.setControllerPlayerListener(this);
        playerView.setControllerVisibilityListener(this);
    }

    @Override
    public void onPlayRequested() {
        playerView.setControllerEnabled(true);
    }

    @Override
    public void onDownloadRequested() {
        if (player != null) {
            // The position is saved before leaving so that request 125 can seek back to it. The
            // value saved is 0 when the position is past the duration.
            AppService.getInstance().savePlayerPosition(contentId,
                    player.getContentPosition() > player.getDuration() ? 0 : player.getCurrentPosition());
        }
        // downloadInfo must already be set by a successful stream task, because its ticket goes
        // into the intent.
        Intent intent = ViewUtils.createStreamIntent(ClipNContentActivity.this, contentId,
                downloadInfo.getDownloadTicket());
        // Request code 125 is matched in onActivityResult to reposition the player when the stream
        // screen returns.
        startActivityForResult(intent, 125);
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        if (!ViewUtils.isTablet(this)) {
            findViewById(R.id.toolbar).setVisibility(visibility);
        }
    }

    @Override
    public void onPlayItem(SonItem item) {
        openNextItem(item);
    }

    @Override
    public void onDismissed() {
    }

    @Override
    protected View.OnClickListener getBannerClickListener() {
        return bannerClickListener;
    }

    @Override
    protected String getPurchaseLabel() {
        return getString(R.string.buy_this_clip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK seeks to the saved position, any other result with a live player seeks to the
        // end, and with no player nothing happens.
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK && player != null) {
                player.seekTo(
                        AppService.getInstance().getPlayerPosition(contentId));
            } else if (player == null) {
                return;
            } else {
                player.seekTo(player.getDuration());
            }
        }
    }

    @Override
    protected void applyToolbarTint(boolean dark) {
        super.applyToolbarTint(dark);
        // Tablets keep the base tint and never hide the toolbar.
        if (ViewUtils.isTablet(this)) {
            return;
        }

        int visibility = View.VISIBLE;
        // The expanded header shows white icons and hides the toolbar; the collapsed header uses
        // the title bar colour and shows the toolbar.
        if (dark) {
            visibility = View.GONE;
            ((AppCompatImageButton) findViewById(R.id.btnSetting)).setColorFilter(Color.WHITE);
            ((AppCompatImageButton) findViewById(R.id.btnHome)).setColorFilter(Color.WHITE);
            ((AppCompatImageButton) findViewById(R.id.btnBack)).setColorFilter(Color.WHITE);
        } else {
            ((AppCompatImageButton) findViewById(R.id.btnSetting)).setColorFilter(
                    ContextCompat.getColor(this, R.color.title_bar_icon_color));
            ((AppCompatImageButton) findViewById(R.id.btnHome)).setColorFilter(
                    ContextCompat.getColor(this, R.color.title_bar_icon_color));
            ((AppCompatImageButton) findViewById(R.id.btnBack)).setColorFilter(
                    ContextCompat.getColor(this, R.color.title_bar_icon_color));
        }

        onVisibilityChanged(visibility);
    }

    @Override
    public void onBackPressed() {
        if (player != null) {
            // The position is saved before leaving so that the next preparePlayer for this content
            // can seek back to it.
            AppService.getInstance().savePlayerPosition(contentId, player.getCurrentPosition());
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release, pausePlayer and resumePlayer do nothing because the player is null.
        releasePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending request is cancelled so it does not continue while the activity is paused.
        if (streamTask != null)
            streamTask.cancel(true);
        pausePlayer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resuming in onRestart rather than onResume means playback restarts only after the
        // activity was stopped, not after a pause alone.
        resumePlayer();
    }

    @Override
    protected void resetDescription(ContentViewHolder holder) {
        holder.infoText.setText("");
        holder.infoText.setVisibility(View.GONE);
    }

    /**
     * Toggles the window flag that keeps the display awake while this activity is shown.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void hideButtons(ContentViewHolder holder) {
        // The price label stays INVISIBLE to keep its space in the layout, while the buy button
        // and the status text are GONE.
        holder.priceLabel.setVisibility(View.INVISIBLE);
        holder.buyButton.setVisibility(View.GONE);

        holder.statusText.setVisibility(View.GONE);
    }
}
