/*
 * Runs background media playback as an Android service: intents sent to onStartCommand,
 * media-session callbacks and phone-call changes are turned into calls on the inner
 * PlayerController, which drives an ExoPlayer over the current item of PlaylistService. A track
 * that is already downloaded plays as a progressive source; otherwise a background TicketFetcher
 * requests a download ticket and posts HLS playback back to the main thread. Player events update
 * a MediaSessionCompat state, a foreground notification and saved positions in AppService.
 * StateBroadcaster reports start, pause, stop and progress to the app and its home-screen widget
 * through broadcasts. The controller and broadcaster are built in onCreate and the controller is
 * released in onDestroy, so every entry point relies on onCreate having run first.
 */
package net.melsafen.jhub.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import net.melsafen.jhub.ApplicationLifecycleObserver;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jstore.player.WatchTimeListener;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.NotificationHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.widgets.JMediaHubWidgetProvider;
import app.download.logging.LoggerFactory;

public class PlaybackService extends Service {

    /**
     * Owns the player and all playback state; created in onCreate and released in onDestroy.
     */
    private PlayerController controller;

    private TelephonyManager telephonyManager;

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("PlaybackService");

    /**
     * Set to the running service in onCreate so other components can query or stop playback
     * through getInstance; it is null until the service has been created.
     */
    private static PlaybackService instance;

    /**
     * Start id of the most recent onStartCommand, used by CLEAR_PLAYER so that stopSelfResult only
     * stops the service if no newer start request has arrived since.
     */
    private int lastStartId;

    /**
     * Sends playback state to the app and the widget; the controller and the player listener call
     * into it on every transition.
     */
    private StateBroadcaster stateReporter;

    /**
     * True only while a call has interrupted playback that was actually running, so the return to
     * idle resumes only what the call paused.
     */
    private boolean pausedByCall = false;

    /**
     * Maps each known action string to a controller call; unknown actions fall through the switch
     * and do nothing. The player listener and the session callback also re-enter it with synthetic
     * intents for next and previous, so those paths share one implementation.
     */
    private void handleIntent(Intent intent) {
        // START_STICKY restarts can deliver a null intent, and such intents are ignored here.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        logger.debug("handle intent Action: " + intent.getAction());
        switch (action) {
            // Both actions toggle: pause when audio is playing, restart the prepared source when a
            // session exists but is paused, and otherwise load the playlist's current item from
            // scratch.
            case "net.melsafen.jhub.jmediahub.PLAY_ENTRY":
            case "net.melsafen.jhub.jmediahub.PLAY_SINGLE":
                if (controller.isPlayingNow()) {
                    controller.pause();
                } else if (controller.isActive()) {
                    controller.resumeAfterBroadcast();
                } else {
                    controller.refreshPlayback();
                }

                break;
            case "net.melsafen.jhub.jmediahub.PLAY":
                controller.playCurrent();
                break;
            case "net.melsafen.jhub.jmediahub.REWIND_10":
                controller.seekBy(-10 * 1000);
                break;
            case "net.melsafen.jhub.jmediahub.FORWARD_10":
                controller.seekBy(10 * 1000);
                break;
            case "net.melsafen.jhub.jmediahub.SPEED":
                // The extra is a speed step with default 1. Step 0 gives 0.75; any other step n
                // gives 1 + (n - 1) * 0.25, so step 1 is 1.0, step 2 is 1.25 and step 3 is 1.5.
                // setSpeed ignores the value when nothing is loaded.
                int value = intent.getIntExtra("net.melsafen.jhub.jmediahub.SPEED", 1);
                if (value == 0)
                    controller.setSpeed(0.75f);
                else
                    controller.setSpeed((float) (1 + (value - 1) * 0.25));
                break;
            case "net.melsafen.jhub.jmediahub.SEEK_TO":
                // The position is read as an int extra in milliseconds, defaulting to 0, and
                // seekTo ignores it when no source is active.
                long position = intent.getIntExtra("net.melsafen.jhub.jmediahub.SEEK_TO", 0);

                controller.seekTo((int) position);
                break;
            case "net.melsafen.jhub.jmediahub.PLAYNEXT":
                controller.playNext();
                break;
            case "net.melsafen.jhub.jmediahub.PLAYPREVIOUS":
                controller.playPrevious();
                break;
            case "net.melsafen.jhub.jmediahub.STOP_CURRENT":
                controller.stop(true);
                break;
            // Dismissing the notification first cancels it and deactivates the media session, then
            // stops with purge so the service also leaves the foreground.
            case "net.melsafen.jhub.jmediahub.DISMISS_NOTIFICATION_BY_USER":
                controller.hideNotification();
                controller.stop(true);
                break;
            case "net.melsafen.jhub.jmediahub.PAUSE_CURRENT":
                if (controller.isPlayingNow()) {
                    controller.pause();
                }
                break;
            case "net.melsafen.jhub.jmediahub.PLAY_ALBUM":
            case "net.melsafen.jhub.jmediahub.PLAYCURRENT":
                controller.refreshPlayback();
                break;
            // Sends one progress update; while audio is playing, updateProgress keeps rescheduling
            // itself every 900 ms.
            case "net.melsafen.jhub.jmediahub.STATUS":
                stateReporter.updateProgress();
            break;
            case "net.melsafen.jhub.jmediahub.RESUME_CURRENT":
                if (controller.isActive()) {
                    controller.resumeAfterBroadcast();
                }
                break;
            // Stops the service only when nothing is playing and this intent's start id is still
            // the latest one.
            case "net.melsafen.jhub.jmediahub.CLEAR_PLAYER":
                if (!controller.isPlayingNow()) stopSelfResult(lastStartId);
        }
    }

    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * Entry point for other components through getInstance; with purge the notification and
     * foreground state are removed as well, provided a source is active.
     */
    public void stopPlayback(boolean purge) {
        if (controller != null) {
            controller.stop(purge);
        }
    }

    public boolean isPlaying() {
        return controller != null && controller.isPlayingNow();
    }

    public boolean isSessionActive() {
        return controller != null && controller.player != null && controller.isActive();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * First time create
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        stateReporter = new StateBroadcaster();
        controller = new PlayerController(this);

        // Call-state listening lets playback pause during calls; it is undone in onDestroy with
        // LISTEN_NONE.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * On destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("Service Destroyed");

        // Releasing first stops with purge, which saves the position and sends a stop broadcast,
        // before the close broadcast tells listeners the service is gone.
        controller.release();
        stateReporter.broadcastClose();

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Start or send subsequent instructions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        lastStartId = startId;
        handleIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which handleIntent ignores.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // hideNotification returns true unless cancelling threw, so the service leaves the
        // foreground only after the notification is gone; it stops itself in either case when the
        // app's task is removed.
        if (controller.hideNotification())
            stopForeground(true);
        stopSelf();
    }

    /**
     * Wraps the player, the media session and the notification for one service. The active flag
     * marks that a source has been handed to the player: most controls are ignored while it is
     * false, and stop clears it.
     */
    public class PlayerController {
        private Context context;

        private NotificationManager notificationManager;

        private PlaylistService playlist;

        private ExoPlayer player;

        /**
         * Set by playUri and playHls before preparing and cleared by stop; it gates seeking,
         * speed, pause, resume and the listener's reactions.
         */
        private boolean active = false;

        /**
         * Playlist item last loaded by loadCurrentTrack; compared with the playlist's current item
         * to choose between toggling and reloading.
         */
        private PlaybackState currentTrack;

        private MediaSessionCompat mediaSession;

        /**
         * Kept across calls so the listener changes only the state value and republishes it to the
         * session and the notification.
         */
        private PlaybackStateCompat.Builder stateBuilder;

        /**
         * Analytics listener for the current tracks; replaced on every track change so at most one
         * is attached.
         */
        private WatchTimeListener currentMediaSource;

        /**
         * Last buffered percentage seen while buffering, used by updateProgress to derive the
         * downloaded length.
         */
        private int bufferPercent = 0;

        private Notification notification;

        /**
         * Cleared when a new source starts and set by updateProgress once playback passes a tenth
         * of the duration.
         */
        private boolean paused;

        /**
         * True between posting the notification and cancelling it; media-session commands are
         * honored while it is true.
         */
        private boolean notificationVisible = false;

        PlayerController(Context context) {
            this.context = context;

            notificationManager =
                    NotificationHelper.getNotificationManager("Media Players");

            playlist = PlaylistService.getInstance();
            // The player comes from PlayerProvider, so this controller only attaches and detaches
            // its own listeners rather than creating the player.
            player = PlayerProvider.getPlayer(context);
            player.addListener(playerListener);

            AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
            audioAttributes.setUsage(1);
            audioAttributes.setContentType(2);
            // Passing true lets ExoPlayer handle audio focus for these attributes.
            player.setAudioAttributes(audioAttributes.build(), true);

            mediaSession = new MediaSessionCompat(JHubApp.me, PlayerController.class.getSimpleName());
            mediaSession.setMediaButtonReceiver(null);

            // Advertises pause, play/pause, play and skip actions to session controllers; the
            // state itself is filled in later by the player listener.
            long defaultAction =
                    PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY;

            stateBuilder = new PlaybackStateCompat.Builder().setActions(defaultAction);
            mediaSession.setPlaybackState(stateBuilder.build());

            SessionCallback mySessionCallback = new SessionCallback();
            mediaSession.setCallback(mySessionCallback);
            // The session is active from creation; hideNotification deactivates it.
            mediaSession.setActive(true);
        }

        private void setSpeed(float value) {
            if (active)
                player.setPlaybackParameters(new PlaybackParameters(value));
        }

        /**
         * Offsets are in milliseconds relative to the current position; REWIND_10 passes -10000,
         * so a position of 30000 becomes 20000.
         */
        private void seekBy(int position) {
            if (active) {
                player.seekTo(player.getCurrentPosition() + position);
            }
        }


        /**
         * Sets active before preparing so that the final resume takes its playing branch instead
         * of calling loadCurrentTrack again. Any exception while building or preparing the source
         * stops with purge and is logged.
         */
        private void playUri(Uri uri) {
            paused = false;

            active = true;

            try {

                // The HTTP factory carries a user agent built from the app name; DefaultDataSource
                // also handles local file and content URIs, not only HTTP.
                DefaultDataSource.Factory dataSourceFactory =
                        new DefaultDataSource.Factory(
                                JHubApp.me, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(JHubApp.me, getString(R.string.app_name))));

                ProgressiveMediaSource mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

                // resetPosition false leaves the start position to the seek that resume performs.
                player.setMediaSource(mediaSource, false);
                player.prepare();

                resume();
            } catch (Exception e) {
                stop(true);
                logger.error(e.getMessage());
            }
        }

        /**
         * Ticket requests run on a background thread from AsyncTask's executor; playback starts
         * later on the main thread only if a ticket comes back.
         */
        private void fetchAndPlay(final PlaybackState track) {
            AsyncTask.execute(new TicketFetcher(track));
        }


        private void seekTo(int position) {
            if (active) {
                player.seekTo(position);
            }
        }

        /**
         * Same flow as playUri but builds an HLS source; TicketFetcher uses it for tracks streamed
         * through a download ticket.
         */
        private void playHls(Uri uri) {
            paused = false;

            active = true;

            try {

                DefaultDataSource.Factory dataSourceFactory =
                        new DefaultDataSource.Factory(
                                JHubApp.me, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(JHubApp.me, getString(R.string.app_name))));

                HlsMediaSource mediaSource =
                        new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

                player.setMediaSource(mediaSource, false);
                player.prepare();

                resume();
            } catch (Exception e) {
                stop(true);
                logger.error(e.getMessage());
            }
        }

        /**
         * When active, saves the current track's position, halts the player and, with purge,
         * cancels the notification and leaves the foreground. The stop broadcast is sent even when
         * nothing was active, with purge telling receivers whether to remove their notification.
         */
        private void stop(boolean purge) {
            logger.debug("stop");

            if (active) {
                if (currentTrack != null) {
                    AppService.getInstance().savePlayerPositionWithState(currentTrack.getPosition(), currentTrack.getDuration(), player.getCurrentPosition());
                }

                active = false;
                player.setPlayWhenReady(false);
                player.stop();
                player.getPlaybackState();

                if (purge && notificationManager != null) {
                    notificationManager.cancel(5230300);

                    stopForeground(true);
                }
            }

            stateReporter.broadcastStop(purge);
        }

        /**
         * Returns false only if cancelling threw; when no notification was ever built it returns
         * true without touching the session.
         */
        private boolean hideNotification() {
            try {
                if (notification != null) {
                    notificationManager
                            .cancel(5230300);
                    mediaSession.setActive(false);
                    notificationVisible = false;
                }
                return true;
            } catch (Exception e) {
                logger.error("error setNotification(): " + e.getMessage());
                return false;
            }
        }

        /**
         * Looks the item up by playlist index and item index; any exception, such as an index out
         * of range, yields null.
         */
        private PlaybackState getCurrentTrack() {
            try {
                int index = playlist.getCurrentItemIndex();
                int plIndex = playlist.getCurrentIndex();

                return playlist.getItem(plIndex, index);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Milliseconds into the current source, or 0 when nothing is loaded; the call listener
         * uses it to rewind before resuming.
         */
        private int getPosition() {
            if (active)
                return (int) player.getCurrentPosition();
            else
                return 0;
        }

        private boolean isPlaylistEnd() {
            return playlist.isAtEnd();
        }

        /**
         * Reports actual playback, so it is false while buffering or paused even when active is
         * true.
         */
        private boolean isPlayingNow() {
            return player != null && player.isPlaying();
        }

        private boolean isActive() {
            return active;
        }

        /**
         * Saves the position before pausing so a later resume or reload can restart from it; does
         * nothing when inactive.
         */
        private void pause() {
            logger.debug("pause");
            if (active) {
                if (currentTrack != null) {
                    AppService.getInstance().savePlayerPositionWithState(currentTrack.getPosition(), currentTrack.getDuration(), player.getCurrentPosition());
                }

                player.setPlayWhenReady(false);
                player.getPlaybackState();

                stateReporter.broadcastPaused();
            }
        }

        /**
         * When active, starts playback and restores the saved position: the stored position is
         * used only if it is below the track's progress times 1000, otherwise playback starts at
         * 0. With progress 120 the limit is 120000, so a saved 45000 seeks to 45000 and a saved
         * 130000 seeks to 0. When inactive it loads the current track instead.
         */
        private void resume() {
            if (active) {
                player.setPlayWhenReady(true);
                player.getPlaybackState();
                if (currentTrack != null) {
                    if (AppService.getInstance().getPlayerPosition(currentTrack.getDuration()) < ((currentTrack.getProgress() * 1000))) {
                        player.seekTo(AppService.getInstance().getPlayerPosition(currentTrack.getDuration()));
                    } else {
                        player.seekTo(0);
                    }
                    AppService.getInstance().savePlayerPositionWithState(currentTrack.getPosition(), currentTrack.getDuration(), player.getCurrentPosition());
                }

                stateReporter.broadcastStart(false);
                // Marks the track as started, which lets refreshPlayback and playCurrent toggle it
                // instead of reloading it.
                currentTrack.setRepeat(true);
            } else {
                loadCurrentTrack();
            }
        }

        /**
         * Toggles the loaded track only if it is still the playlist's current item, marked as
         * started by resume and still active; every other case reloads the current item.
         */
        private void refreshPlayback() {
            if (currentTrack != null && currentTrack.equals(playlist.getCurrentItem())) {
                if (!currentTrack.equals(playlist.getCurrentItem()))
                    return;

                if (currentTrack.isRepeat() && active) {
                    if (isPlayingNow()) {
                        pause();
                    } else {
                        resume();
                    }
                    return;
                }
            }
            loadCurrentTrack();
        }

        /**
         * Does nothing at the end of the playlist; otherwise advances and loads, which first stops
         * the previous track and saves its position.
         */
        private void playNext() {
            if (player != null && playlist != null && !playlist.isAtEnd()) {
                playlist.moveToNext();
                loadCurrentTrack();
            }
        }

        /**
         * Like refreshPlayback but never pauses: an active, started current track is resumed if it
         * is not playing, and anything else is reloaded.
         */
        private void playCurrent() {
            if (currentTrack != null && currentTrack.equals(playlist.getCurrentItem())) {
                if (!currentTrack.equals(playlist.getCurrentItem()))
                    return;

                if (currentTrack.isRepeat() && active) {
                    if (!isPlayingNow()) {
                        resume();
                    }
                    return;
                }
            }
            loadCurrentTrack();
        }

        private void playPrevious() {
            if (player != null && playlist != null && !playlist.isAtStart()) {
                playlist.moveToPrevious();
                loadCurrentTrack();
            }
        }

        /**
         * stop(false) saves the old track's position and halts the player while keeping the
         * notification and foreground state. Downloaded items play straight from their URI; others
         * wait for a streaming ticket.
         */
        private void loadCurrentTrack() {
            stop(false);

            currentTrack = playlist.getCurrentItem();

            if (playlist.isCurrentFileDownloaded()) {
                playUri(playlist.getCurrentUri());
            } else {
                fetchAndPlay(currentTrack);
            }
        }

        /**
         * Restarts an already prepared source without the position restore that resume performs;
         * the true flag marks the start broadcast as resuming.
         */
        private void resumeAfterBroadcast() {
            logger.debug("resume");
            if (active) {
                player.setPlayWhenReady(true);
                player.getPlaybackState();

                stateReporter.broadcastStart(true);

            }
        }

        /**
         * Builds the notification from the current session state and promotes the service to the
         * foreground with it; posting again under the same id replaces the earlier notification.
         * Failures are logged and leave the visibility flag unchanged.
         */
        private void updateNotification() {
            try {
                notification =
                        NotificationHelper.buildMediaNotification(stateBuilder.build(), mediaSession);
                if (notification != null) {
                    startForeground(5230300, notification);
                    notificationManager
                            .notify(5230300, notification);
                    notificationVisible = true;
                }
            } catch (Exception e) {
                logger.error("error setNotification(): " + e.getMessage());
            }
        }

        /**
         * Turns ExoPlayer state changes into playlist advance, session state, notification updates
         * and broadcasts.
         */
        private Player.Listener playerListener = new Player.Listener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                logger.debug("onPlayerStateChanged: " + playbackState);
                // Completion only acts while a source is active: the next item loads through the
                // PLAYNEXT intent path, and at the end of the playlist playback stops and the
                // notification is removed.
                if (playbackState == 4 && playWhenReady) { // is completed
                    logger.info("onComplete");
                    if (active)
                        if (!playlist.isAtEnd())
                            handleIntent(new Intent("net.melsafen.jhub.jmediahub.PLAYNEXT"));
                        else
                            stop(true);
                } else if (playbackState == 2) { // is buffering
                    logger.info("onBuffering(" + player.getBufferedPercentage() + ")");
                    if (active) {
                        bufferPercent = player.getBufferedPercentage();
                        stateReporter.updateProgress();
                        // Buffering is published to the session as paused at the current position
                        // with speed 1.
                        stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                                player.getCurrentPosition(), 1);
                    }
                } else if (playWhenReady) {
                    logger.debug("play");
                    if (active) {
                        stateReporter.updateProgress();
                        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                                player.getCurrentPosition(), 1);
                    }
                } else {
                    logger.debug("pause");
                    if (active) {
                        stateReporter.broadcastPaused();

                        stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                                player.getCurrentPosition(), 1);

                        stateReporter.updateProgress();
                    }
                }

                // The notification is rebuilt after every state change while active, so it follows
                // the session state set above.
                if (isActive()) {
                    updateNotification();
                }

                mediaSession.setPlaybackState(stateBuilder.build());
            }

            @Override
            public void onPlayerError(PlaybackException error) {

                logger.error("onPlayerError onError(" + error.getMessage() + ")");
                // The notification is removed only when the error happens on the last playlist
                // item; the error broadcast follows the stop broadcast.
                PlayerController.this.stop(isPlaylistEnd());
                stateReporter.broadcastStopped();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {

                // Attaches a fresh WatchTimeListener for the playlist's current item whenever the
                // tracks change, removing the previous one so only one stays attached.
                PlaybackState currentTrack = getCurrentTrack();
                if (currentTrack != null) {
                    if (currentMediaSource != null)
                        player.removeAnalyticsListener(currentMediaSource);

                    currentMediaSource = new WatchTimeListener(currentTrack.getDuration(),
                            new DefaultTrackSelector(context));

                    player.addAnalyticsListener(currentMediaSource);
                }

            }
        };


        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * Stops with purge and detaches this controller's listeners from the player; onDestroy
         * calls it.
         */
        public void release() {
            stop(true);
            player.removeListener(playerListener);
            if (currentMediaSource != null)
                player.removeAnalyticsListener(currentMediaSource);
        }

        /**
         * Runs on a worker thread: requests a streaming ticket for one track and, on success,
         * hands an HLS URL back to the main looper.
         */
        private class TicketFetcher implements Runnable {
            private PlaybackState track;

            public TicketFetcher(PlaybackState track) {
                this.track = track;
            }

            @Override
            public void run() {
                // The track's getDuration value is sent as the item key both here and in the
                // content URL below.
                SonDownload ticket = JHubServiceClient.parsePublicKey().requestDownload(AccountUtil.getTicket(),
                        "audio", "stream",
                        track.getDuration(), null, null, null, null, null, false);

                // Without a ticket an error notification naming the track's URL is shown and no
                // playback starts, so active stays false as stop(false) left it.
                if (ticket.getDownloadTicket() == null) {
                    logger.error("Could not get ticket #" + ticket.getErrorCode());
                    NotificationHelper.showErrorNotification(JHubApp.me, JHubApp.me.getResources()
                                    .getString(R.string.error_playing) + " " + track.getUrl(),
                            ViewUtils.getErrorMessage(JHubApp.me, ticket), R.drawable.ic_download_error,
                            null, 5465);
                    return;
                }

                final Uri url = Uri.parse(ServerUrls.contentUrl(track.getDuration(), ticket.getDownloadTicket()));

                // ExoPlayer is meant to be used from a single application thread, and the
                // controller uses it from the main thread, so playback is posted there instead of
                // starting on this worker.
                androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        playHls(url);
                    }
                });

            }
        }

        /**
         * Handles media-session controls; each command is honored only while the notification is
         * visible or the app was in the foreground at the last media-button event.
         */
        private class SessionCallback extends MediaSessionCompat.Callback {
            private LoggerFactory.Logger logger =
                    LoggerFactory.getInstance().getLogger("MySessionCallback");
            private boolean appRunning;

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Captured only here, so appRunning keeps the value from the most recent
                // media-button event and starts out false.
                appRunning = ApplicationLifecycleObserver.getInstance().isInForeground();

                logger.debug("isRunApplication: " + appRunning);
                logger.debug("isMusicNotificationVisible: " + notificationVisible);
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                if (notificationVisible || appRunning)
                    PlayerController.this.resume();
            }

            @Override
            public void onPause() {
                if (notificationVisible || appRunning)
                    PlayerController.this.pause();
            }

            @Override
            public void onSkipToNext() {
                if (notificationVisible || appRunning) {
                    // Routed through handleIntent so session skips share the PLAYNEXT and
                    // PLAYPREVIOUS logic.
                    handleIntent(new Intent("net.melsafen.jhub.jmediahub.PLAYNEXT"));
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (notificationVisible || appRunning) {
                    handleIntent(new Intent("net.melsafen.jhub.jmediahub.PLAYPREVIOUS"));
                }
            }
        }
    }

    /**
     * Builds and sends the broadcasts that report playback state. Each method reads the playlist's
     * track index first and, when no player or no active source exists, falls back to an UPDATE
     * with IS_PLAYING false; exceptions are logged and swallowed.
     */
    public class StateBroadcaster {
        /**
         * Last values read from the player, shared by the broadcast methods.
         */
        private float speed;
        private int duration;
        private int position;

        // --------------------- NOTIFICATION BROADCAST --------------------
        private void broadcastStopped() {
            // Sent after a player error: an ERROR with the track index whenever a player exists.
            try {
                int trackIndex = controller.playlist.getCurrentPlaylist().getTrackIndex();
                if (controller.player != null) {
                    Bundle msgBundle = new Bundle();
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast(
                            "net.melsafen.jhub.jmediahub.ERROR", msgBundle);
                } else {
                    Bundle msgBundle = new Bundle();
                    msgBundle.putBoolean("net.melsafen.jhub.jmediahub.IS_PLAYING",
                            false);
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast(
                            "net.melsafen.jhub.jmediahub.UPDATE", msgBundle);
                }
            } catch (Exception e) {
                logger.error("error stopped(): " + e.getMessage());
            }
        }

        /**
         * STOP goes to app receivers with the purge flag as REMOVE_NOTIFY, and a separate explicit
         * intent tells the widget provider.
         */
        private void broadcastStop(boolean purge) {
            try {
                int trackIndex = controller.playlist.getCurrentPlaylist().getTrackIndex();

                if (controller.player != null) {
                    Bundle msgBundle = new Bundle();
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);

                    msgBundle.putBoolean("net.melsafen.jhub.jmediahub.REMOVE_NOTIFY", purge);
                    BroadcastHelper.sendBroadcast(
                            "net.melsafen.jhub.jmediahub.STOP", msgBundle);

                    Intent i = new Intent(PlaybackService.this, JMediaHubWidgetProvider.class);
                    i.setAction("net.melsafen.jhub.jmediahub.STOP");
                    BroadcastHelper.sendBroadcast(i);
                } else {
                    Bundle msgBundle = new Bundle();
                    msgBundle.putBoolean("net.melsafen.jhub.jmediahub.IS_PLAYING",
                            false);
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast(
                            "net.melsafen.jhub.jmediahub.UPDATE", msgBundle);
                }
            } catch (Exception e) {
                logger.error("error stopped(): " + e.getMessage());
            }
        }

        /**
         * PAUSE carries duration, position and speed so receivers can show a paused state without
         * waiting for a progress update.
         */
        private void broadcastPaused() {
            try {
                int trackIndex = controller.playlist.getCurrentPlaylist().getTrackIndex();
                if (controller.player != null && controller.isActive()) {
                    duration = (int) controller.player.getDuration();
                    position = (int) controller.player.getCurrentPosition();
                    speed = controller.player.getPlaybackParameters().speed;
                    Bundle msgBundle = new Bundle();
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.DURATION", duration);
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.POSITION", position);
                    msgBundle.putFloat("net.melsafen.jhub.jmediahub.SPEED", speed);
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast(
                            "net.melsafen.jhub.jmediahub.PAUSE", msgBundle);
                } else {
                    Bundle msgBundle = new Bundle();
                    msgBundle.putBoolean("net.melsafen.jhub.jmediahub.IS_PLAYING",
                            false);
                    msgBundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast(
                            "net.melsafen.jhub.jmediahub.UPDATE", msgBundle);
                }
            } catch (Exception e) {
                logger.error("error paused(): " + e.getMessage());
            }
        }

        private void broadcastClose() {
            BroadcastHelper.sendBroadcast("net.melsafen.jhub.jmediahub.CLOSE");
        }

        /**
         * Sends a full snapshot to the app and a smaller one to the widget, then reschedules
         * itself after 900 ms while audio plays, so the loop ends on its own once playback stops.
         */
        public void updateProgress() {
            try {
                int trackIndex = controller.playlist.getCurrentPlaylist().getTrackIndex();

                boolean isPlaying = isPlaying();

                if (controller.isActive() && controller.player != null) {
                    duration = (int) controller.player.getDuration();
                    position = (int) controller.player.getCurrentPosition();
                    int buffer = (int) controller.player.getBufferedPosition();
                    speed = controller.player.getPlaybackParameters().speed;
                    // Sets the paused flag once the position passes a tenth of the duration; with
                    // a duration of 300000 the threshold is 30000. Only a new source clears it
                    // again.
                    if (!controller.isPaused() && position > (duration / 10)) {
                        controller.setPaused(true);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("net.melsafen.jhub.jmediahub.DURATION", duration);
                    bundle.putInt("net.melsafen.jhub.jmediahub.DOWNLOADED",
                            (int) ((controller.bufferPercent / 100.0) * duration));
                    bundle.putInt("net.melsafen.jhub.jmediahub.POSITION", position);
                    bundle.putFloat("net.melsafen.jhub.jmediahub.SPEED", speed);
                    bundle.putInt("net.melsafen.jhub.jmediahub.BUFFER", buffer);
                    bundle.putBoolean("net.melsafen.jhub.jmediahub.IS_PLAYING",
                            isPlaying);
                    bundle.putString("net.melsafen.jhub.jmediahub.TYPE",
                            "state_play");
                    bundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);

                    BroadcastHelper.sendBroadcast("net.melsafen.jhub.jmediahub.UPDATE",
                            bundle);


                    Intent i = new Intent(PlaybackService.this, JMediaHubWidgetProvider.class);
                    i.setAction("net.melsafen.jhub.jmediahub.UPDATE");
                    i.putExtra("net.melsafen.jhub.jmediahub.DURATION", duration);
                    i.putExtra("net.melsafen.jhub.jmediahub.POSITION", position);
                    i.putExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", isPlaying);
                    BroadcastHelper.sendBroadcast(i);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("net.melsafen.jhub.jmediahub.IS_PLAYING",
                            false);
                    bundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast("net.melsafen.jhub.jmediahub.UPDATE",
                            bundle);
                }

                if (isPlaying)
                    androidx.core.os.HandlerCompat
                            .createAsync(getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            stateReporter.updateProgress();
                        }
                    }, 900);

            } catch (Exception e) {
                // An exception still schedules another attempt 900 ms later, so a transient
                // failure does not end the progress updates.
                androidx.core.os.HandlerCompat
                        .createAsync(getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        stateReporter.updateProgress();
                    }
                }, 900);
                logger.error("error update(): " + e.getMessage());
            }
        }

        /**
         * showNotification is sent as RESUMING: true from resumeAfterBroadcast and false from
         * resume.
         */
        public void broadcastStart(boolean showNotification) {
            try {
                int trackIndex = controller.playlist.getCurrentPlaylist().getTrackIndex();
                if (controller.player != null && controller.isActive()) {
                    duration = (int) controller.player.getDuration();
                    position = (int) controller.player.getCurrentPosition();
                    speed = controller.player.getPlaybackParameters().speed;
                    Bundle bundle = new Bundle();
                    bundle.putInt("net.melsafen.jhub.jmediahub.DURATION", duration);
                    bundle.putInt("net.melsafen.jhub.jmediahub.POSITION", position);
                    bundle.putFloat("net.melsafen.jhub.jmediahub.SPEED", speed);
                    bundle.putBoolean("net.melsafen.jhub.jmediahub.RESUMING",
                            showNotification);
                    bundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast("net.melsafen.jhub.jmediahub.START",
                            bundle);

                    Intent i = new Intent(PlaybackService.this, JMediaHubWidgetProvider.class);
                    i.setAction("net.melsafen.jhub.jmediahub.START");
                    BroadcastHelper.sendBroadcast(i);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("net.melsafen.jhub.jmediahub.IS_PLAYING",
                            false);
                    bundle.putInt("net.melsafen.jhub.jmediahub.TRACK_INDEX", trackIndex);
                    BroadcastHelper.sendBroadcast("net.melsafen.jhub.jmediahub.UPDATE",
                            bundle);
                }
            } catch (Exception e) {
                logger.error("error resuming(): " + e.getMessage());
            }
        }

    }

    /**
     * Pauses on ringing or off-hook only when audio is playing, and on return to idle rewinds
     * three seconds, clamped at 0, before resuming: a position of 10000 becomes 7000 and 2000
     * becomes 0.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                // Phone going off-hook (dialling or incoming call)
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (controller.isPlayingNow()) {
                        controller.pause();
                        pausedByCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (pausedByCall) {
                        pausedByCall = false;
                        controller.seekTo(Math.max(0, controller.getPosition() - 3000));
                        controller.resume();
                    }
                    break;
            }
        }
    };

}
