/*
 * Provides the common setup for the player screens, and subclasses supply the layout and build the
 * player. onCreate resets the shared DashQualityManager, applies the theme, goes fullscreen,
 * inflates the layout and reads the URI, id, ads and next item from the intent. It then loads a
 * resume position, wires the PlayerView and calls initializePlayer. Subclasses may also replace
 * readIntentExtras, loadResumePosition and clearResumePosition. Pausing stops playback without
 * releasing, and destroy releases both the player and the ads loader. A back press stores the
 * current position under contentId through AppService.
 */
package net.melsafen.jhub.jstore.player;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import app.download.logging.LoggerFactory;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAdsRow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.activity.ActivityThemeHelper;
import net.melsafen.jhub.jstore.activity.TaskRootActivity;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.jstore.service.AppService;

public abstract class BasePlayerActivity extends TaskRootActivity {

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ExoPlayerActivity");

    protected ActivityThemeHelper lifecycleHelper;

    protected ExoPlayer player;
    protected AdsLoader adsLoader;
    protected DefaultTrackSelector trackSelector;
    protected PlayerView playerView;
    protected MediaSource mediaSource;

    protected Uri contentUri;
    /**
     * Stays null when the intent has no PARAM_UUID, and is then passed to AppService as null.
     */
    protected Long contentId;
    /**
     * Null means no seek; subclasses check it before calling seekTo.
     */
    protected Long resumePosition;
    protected SonAdsRow ads;
    protected SonItem nextItem;

    private void readAdsFromIntent() {
        if (getIntent().hasExtra("PARAM_PLAYER_ADS")) {
            ads = (SonAdsRow) getIntent().getSerializableExtra("PARAM_PLAYER_ADS");
        }
    }

    private void readNextItemFromIntent() {
        if (getIntent().hasExtra("PARAM_PLAYER_NEXT_ITEM")) {
            nextItem = (SonItem) getIntent().getSerializableExtra("PARAM_PLAYER_NEXT_ITEM");
        }
    }

    private void setupPlayerView() {
        playerView = (PlayerView) findViewById(R.id.player_view);
        // These sizes are only logged.
        int height = playerView.getResources().getConfiguration().screenHeightDp;
        int width = playerView.getResources().getConfiguration().screenWidthDp;
        logger.debug("height : "  + height + " width: " + width);

        playerView.setUseController(true);
        playerView.requestFocus();

        // Set the ExoPlayer error message provider.
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
    }

    /**
     * Only clears playWhenReady, so the prepared player keeps its position and resumePlayback can
     * continue from the same spot.
     */
    private void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            playerView.hideNextItem();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field lets a later initializePlayer build a fresh player, since
            // subclasses create one only when the field is null.
            player = null;
        }
    }

    protected void readIntentExtras() {
        contentUri = getIntent().getData();
        if (getIntent().hasExtra("PARAM_UUID")) {
            // Because hasExtra was checked first, the -1 default appears only when the stored
            // extra is not a long.
            contentId = getIntent().getLongExtra("PARAM_UUID", -1);
        }
    }

    protected abstract int getLayoutResId();

    protected void loadResumePosition() {
        resumePosition = AppService.getInstance().getPlayerPosition(contentId);
    }

    protected abstract void initializePlayer();

    protected boolean isPremiumDate() {
        if (getIntent().hasExtra("PARAM_PREMIUM_DATE")) {
            return getIntent().getBooleanExtra("PARAM_PREMIUM_DATE", false);
        }
        return false;
    }

    protected void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
        }
    }

    protected void clearResumePosition() {
        AppService.getInstance().removePlayerMetaById(contentId);
    }

    protected void resumePlayback() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    protected void preparePlayer() {
        if (player != null) {
            player.prepare();
        }
    }

    @Override
    public void onBackPressed() {
        // The position is saved and RESULT_OK is set only while a player exists.
        if (player != null) {
            AppService.getInstance().savePlayerPosition(contentId, player.getCurrentPosition());
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Done before anything else because the manager is a process-wide singleton, so track
        // lists and selections from an earlier screen would otherwise carry over.
        DashQualityManager.getInstance().reset();

        super.onCreate(savedInstanceState);

        lifecycleHelper = new ActivityThemeHelper(this);
        attachLifecycleHelper();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be inflated before setupPlayerView looks up the view, and the extras and
        // resume position must be read before initializePlayer uses contentUri and resumePosition.
        setContentView(getLayoutResId());
        readIntentExtras();
        readAdsFromIntent();
        readNextItemFromIntent();
        loadResumePosition();
        setupPlayerView();
        initializePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        releaseAdsLoader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player stays alive here and is released only in onDestroy.
        pausePlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the activity comes back from the stopped state, so a pause that
        // never reached onStop is not resumed here.
        resumePlayback();
    }

    public void attachLifecycleHelper() {
        lifecycleHelper.applyTheme();
    }

}
