/*
 * Shows a music or audiobook item, sets its action button from purchase and subscription state,
 * and plays a downloaded preview of one track. startPreview writes the preview into a shared
 * preview file through a ResourceLoader whose listener is this activity. onEvent follows that
 * request and, on COMPLETE, hands the file to playPreviewFile. playPreviewFile prepares a
 * MediaPlayer asynchronously, and onPrepared starts it. The fields request, contentUuid,
 * previewFile, downloader, downloading and player hold this state; stopDownload and releasePlayer
 * reset it, and back, pause and completion call them.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.resource.ResourceLoader;
import net.melsafen.jhub.service.ContentSyncTask;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.ContentSyncer;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.Toaster;

/**
 * One instance receives download events, MediaPlayer callbacks and player-decorator callbacks, so
 * all of them read and change the same preview fields.
 */
public class MusicNContentActivity extends BaseContentActivity implements DownloadListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        PlayerDecorator.PlayerCallback {

    LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("MusicNContentActivity");

    /**
     * Only events for this request are acted on, so events from a request that startPreview has
     * since replaced are ignored.
     */
    private Request request;
    /**
     * Uuid of the child track being previewed; every setTrackState call in this class passes it.
     */
    private Long contentUuid;
    private File previewFile;

    private MediaPlayer player;

    private ResourceLoader downloader;
    /**
     * Set true when a download starts and on START or PROGRESS events, and set false on COMPLETE,
     * CANCEL or FAIL.
     */
    private boolean downloading;

    /**
     * Starts an album sync when the item is missing or recently installed, then opens the player
     * activity in either case without waiting for the sync.
     */
    private void checkAndPlay() {
        boolean recentlyInstalled = AppService.getInstance().isRecentlyInstalled(content.getUuid(), contentType.getValue());
        if (!AppService.getInstance().hasContent(content.getUuid(), contentType.getValue()) || recentlyInstalled) {
            requestAlbumDownload();
        }
        openPlayerActivity();
    }

    /**
     * Builds a new player each time and points its completion, prepared and error callbacks back
     * at this activity.
     */
    private void setupMediaPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(false);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Works only for audiobook types. Without storage permission it asks for it with request code
     * 1246 and returns, so the preview starts only on a later tap. It previews the second track
     * when there are several and the first otherwise.
     */
    private void requestTrackDownload() {
        if (ContentCatalog.isAudioBookType(contentType.getValue())) {
            if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionHelper.requestPermissionOrExplain(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.storage_permission),
                        1246);
                return;
            }
            SonContent track = (content.getTracks().size() > 1? content.getTracks().get(1) : content.getTracks().get(0));
            startPreview(track);
        }
    }

    /**
     * Does nothing when no download is active; otherwise it cancels it, marks the track idle and
     * clears the preview file.
     */
    private void stopDownload() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
            setTrackState(contentUuid, 0);
            ObbFileHelper.FileStorage.clearPreviewFile();
        }
    }

    private void stopPlayback() {
        releasePlayer(true);
    }

    /**
     * Posted to the main looper because it is reached from onEvent, which may run off the UI
     * thread. prepareAsync returns at once, and playback begins in onPrepared.
     */
    private void playPreviewFile(final File file) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastHelper.getInstance().notifyPlaybackStart();
                setupMediaPlayer();
                try {
                    player.setDataSource(file.getPath());
                    player.prepareAsync();
                } catch (Exception e) {
                    log.error("playPreview", e);
                    Toaster.makeText(MusicNContentActivity.this, getString(R.string.failed_preview_download), Toast.LENGTH_SHORT).show();
                    // Releases the player that was set up but could not take the file, and resets
                    // the track state.
                    stopPlayback();
                }
            }
        });
    }

    /**
     * Detaches listeners, stops the player only if it is playing, releases it, and clears the
     * shared preview file. Passing false skips the playback-stop broadcast.
     */
    private void releasePlayer(boolean releaseSession) {
        if (player != null) {
            player.setOnBufferingUpdateListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
        }
        if (player != null && player.isPlaying()) player.stop();
        if (player != null) player.release();
        player = null;
        setTrackState(contentUuid, 0);
        ObbFileHelper.FileStorage.clearPreviewFile();
        if (releaseSession) BroadcastHelper.getInstance().notifyPlaybackStop();
    }

    /**
     * Syncs the album only when download or sync is allowed; otherwise nothing happens.
     */
    protected void requestAlbumDownload() {
        if (isDownloadAllowed() || isSyncAllowed())
            new ContentSyncer().syncMusic(content);
    }

    protected String getAlbumButtonText() {
        return getString(R.string.do_show_album);
    }

    protected void openPlayerActivity() {
        startActivity(ViewUtils.createMusicIntent(this, 1, content.getUuid(), "net.melsafen.jhub.jmediahub.PLAY"));
    }

    @Override
    public void onEvent(Request request, DownloadEvent event) {
        // Once the activity is finishing, events no longer change track state or start playback.
        if(isFinishing())
            return;

        // track states: 0 idle, 1 downloading, 2 playing
        if (request.equals(this.request)) {
            if (event.equals(DownloadEvent.START) || event.equals(DownloadEvent.PROGRESS)) {
                downloading = true;
                setTrackState(contentUuid, 1);
            } else if (event.equals(DownloadEvent.COMPLETE)) {
                downloading = false;
                setTrackState(contentUuid, 0);
                // previewFile was set by startPreview before the download started, so it is the
                // file this request wrote.
                playPreviewFile(previewFile);
            } else if (event.equals(DownloadEvent.CANCEL)) {
                downloading = false;
                setTrackState(contentUuid, 0);
            } else if (event.equals(DownloadEvent.FAIL)) {
                downloading = false;
                setTrackState(contentUuid, 0);

                // The failure toast is posted to the UI thread because this callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.makeText(
                                MusicNContentActivity.this,
                                getString(R.string.failed_download) + " "
                                        + getString(R.string.preview_section), Toast.LENGTH_SHORT)
                                .show();
                    }
                });

            }
        }
    }

    /**
     * Acts as a toggle per track. Tapping the track that is downloading cancels it. Tapping the
     * track that is playing stops it. Example: while A plays, tapping B stops A, cancels any
     * download and starts B's preview.
     */
    @Override
    protected void startPreview(SonContent child) {
        if (downloading && child.getUuid().equals(contentUuid)) {
            stopDownload();
            return;
        }
        if (player != null && player.isPlaying()) {
            stopPlayback();
            if (child.getUuid().equals(contentUuid)) return;
        }

        // Cancels any earlier download even when it belongs to a different track.
        stopDownload();

        contentUuid = child.getUuid();

        String url = ServerUrls.musicPreviewUrl(content.getUuid(), contentUuid);
        request = new Request(url, Request.HttpMethod.GET);

        // There is one preview file, and stopDownload and releasePlayer both clear it, so only one
        // preview exists at a time.
        previewFile = ObbFileHelper.FileStorage.createPreviewFile();

        FileOutputStream output;
        try {
            output = new FileOutputStream(previewFile);
            // The request writes the response body into previewFile through this stream.
            request.setOutput(output);
        } catch (Exception e) {
            log.error("downloadPreview", e);
            Toaster.makeText(MusicNContentActivity.this,
                    getString(R.string.failed_download) + " " + getString(R.string.preview_section), Toast.LENGTH_SHORT).show();
            downloading = false;
        }

        // The listener is this activity, so progress and completion reach onEvent.
        downloader = new ResourceLoader(request, this);
        downloader.start();
        downloading = true;
    }

    /**
     * Picks the button text and handler. For a purchasable item that is paid, or is plus with a
     * subscription to this type, the button plays; other plus items buy through plus, and the rest
     * use the sign-in action. For an item that is not purchasable, a viewable unpaid one shows the
     * album and the rest play.
     */
    @Override
    protected void bindActionButtons(ContentViewHolder vh) {
        vh.actionButton.setVisibility(View.VISIBLE);
        vh.secondaryButton.setVisibility(View.GONE);
        vh.extraView.setVisibility(View.GONE);

        // True only for a plus item with positive cost, a signed-in account and a main
        // subscription; it changes just the icon, and the text and handler are still set below.
        boolean subscribedButShouldBuy = content.getPlus() != null && content.getPlus() &&
            content.getCost() != null && content.getCost() > 0 && AccountUtil.getAccount() != null &&
                ContentSyncTask.isMainSubscribed();

        if (subscribedButShouldBuy) {
            setButtonIcon(vh.actionButton, R.drawable.ic_dashboard_plus_black_dis_18dp);
        }

        if (vh.purchasable) {
            if (content.getPaid() || (content.getPlus() != null && content.getPlus() && ContentSyncTask.isSubscribedTo(contentType.getValue()))) {
                vh.actionButton.setText(getAlbumButtonText());
                vh.actionButton.setOnClickListener(playClickListener);
            } else {
                if (content.getPlus() != null && content.getPlus()) {
                    vh.actionButton.setText(getString(R.string.do_buy));
                    vh.actionButton.setOnClickListener(plusBuyClickListener);
                } else {
                    vh.actionButton.setText(getString(R.string.do_buy));
                    vh.actionButton.setOnClickListener(buyClickListener);
                }
            }
        } else {
            if (vh.viewable && !content.getPaid()) {
                vh.actionButton.setText(getAlbumButtonText());
                vh.actionButton.setOnClickListener(albumClickListener);
            } else {
                vh.actionButton.setText(getAlbumButtonText());
                vh.actionButton.setOnClickListener(playClickListener);
            }
        }
    }

    @Override
    protected void bindCompatibilityNotice(ContentViewHolder vh) {
        if (content == null)
            return;

        int compatibility = content.getCompatibilityLevel();
        // Level 0 shows a red notice and hides the action button, level 1 shows an orange warning
        // and keeps the button, and level 2 hides the notice; any other value leaves the notice as
        // it was.
        switch (compatibility) {
            case 0:
                vh.noticeText.setText(getString(R.string.notify_incompatible_album) +
                                " " + getString(R.string.notify_update_parshub)
                );
                vh.noticeText.setVisibility(View.VISIBLE);
                vh.noticeText.setTextColor(Color.WHITE);
                vh.noticeText.setBackgroundResource(R.drawable.bg_notify_red);
                vh.actionButton.setVisibility(View.GONE);
                break;
            case 1:
                vh.noticeText.setText(getString(R.string.notify_probable_incompatible_album) +
                                " " + getString(R.string.notify_update_parshub)
                );
                vh.noticeText.setVisibility(View.VISIBLE);
                vh.noticeText.setTextColor(Color.parseColor("#19598f"));
                vh.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
            case 2:
                vh.noticeText.setText("");
                vh.noticeText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onSignInChanged(boolean isSignedIn) {
        // A sign-in change re-runs checkAndPlay, which may sync and then opens the player.
        checkAndPlay();
    }

    @Override
    public void onControlsChanged() {
        // Releases without the playback-stop broadcast, because releasePlayer gets false.
        if (player != null && player.isPlaying()) {
            releasePlayer(false);
        }
    }

    /**
     * Maps an action code to a method: 0 shows content, 1 syncs and plays, 2 opens sign-in, 3
     * starts a plus purchase, 4 previews a track. The fields below create one listener per code.
     */
    protected class ActionClickListener implements View.OnClickListener {
        private int action;
        ActionClickListener(int action) {
            this.action = action;
        }

        private void runAction() {
            switch (action) {
                case 0:
                    showContent(false);
                    break;
                case 1:
                    checkAndPlay();
                    break;
                case 2:
                    openSignIn();
                    break;
                case 3:
                    startPlusPurchase();
                    break;
                case 4:
                    requestTrackDownload();
                    break;
            }
        }
        @Override
        public void onClick(View v) {
            runAction();
        }
    }

    protected ActionClickListener albumClickListener = new ActionClickListener(0);
    protected ActionClickListener playClickListener = new ActionClickListener(1);
    protected ActionClickListener buyClickListener = new ActionClickListener(2);
    protected ActionClickListener plusBuyClickListener = new ActionClickListener(3);
    protected ActionClickListener previewClickListener = new ActionClickListener(4);

    @Override
    protected String getPurchaseLabel() {
        return getString(R.string.buy_this_music);
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one thing: first a running download is cancelled, then playback is
        // stopped, and only then does the activity go back.
        if (downloading) {
            stopDownload();
        } else if (player != null && player.isPlaying()) {
            stopPlayback();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Looping is off, so the end of the preview releases the player and marks the track idle.
        stopPlayback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityThemeHelper.applyTranslucentStatus(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion, which releases the player.
        return false;
    }

    @Override
    protected void onPause() {
        // Stops the download and playback before the activity leaves the foreground, so neither
        // goes on in the background.
        if (downloading) {
            stopDownload();
        }
        if (player != null && player.isPlaying()) {
            stopPlayback();
        }
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The track is marked playing (state 2) only once preparation has finished.
        setTrackState(contentUuid, 2);
        player.start();
    }

    @Override
    protected void handleCompatibility() {
        int compatibility = content.getCompatibilityLevel();
        switch (compatibility) {
            // Levels 1 and 2 go on to the download check; level 0 and unknown levels do nothing.
            case 1: case 2:
                handleImmediateDownload();
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleImmediateDownload() {
        try {
            // Example: a cost of null or 0 makes isPaidType false, so an item that is not
            // installed is never synced here.
            boolean isPaidType = (content.getCost() != null) && (content.getCost() > 0);
            boolean hasContent = AppService.getInstance().hasContent(content.getUuid(), contentType.getValue());
            boolean recentlyInstalled = AppService.getInstance().isRecentlyInstalled(content.getUuid(), contentType.getValue());
            if (!hasContent) {
                if (isPaidType && content.getPaid())
                    requestAlbumDownload();
            } else {
                // An item that is already installed is synced again only when it was recently
                // installed.
                if (recentlyInstalled) {
                    requestAlbumDownload();
                }
            }
        } catch (Exception error) {
            // Failures are logged and swallowed, so a lookup error leaves the screen without a
            // sync.
            log.error("handle Immediately Download Requested ", error);
        }
    }
}
