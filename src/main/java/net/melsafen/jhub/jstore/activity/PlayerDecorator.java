/*
 * Drives the mini-player bar inside an Activity's layout. It finds the player views once, sends
 * button taps to PlaybackService as action intents, and redraws itself from PlaylistService and
 * PlaybackService state. Three broadcast receivers, live between registerReceivers and
 * unregisterReceivers, call updateControls when START, PAUSE or STOP broadcasts arrive.
 * updateControls decides whether the bar should show and passes that to updatePlayer, which sets
 * visibility, button states, texts and cover. The owning activity pairs the two register calls
 * with its lifecycle and may set a PlayerCallback to hear about every control tap.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayInputStream;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.PlayStopSwitchButton;
import net.melsafen.jhub.views.Toaster;

public class PlayerDecorator {

    /**
     * Shared by all instances; exceptions caught during updates are only logged here at debug
     * level.
     */
    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("PlayerActivityDecorator");

    private Activity activity;

    private View playerView;

    private AppCompatImageView coverView;

    private TextView titleView;
    private TextView albumView;

    private AppCompatImageView previewButton;
    private AppCompatImageView rewindButton;
    private PlayStopSwitchButton playButton;
    private AppCompatImageView forwardButton;
    private AppCompatImageView nextButton;

    /**
     * START and PAUSE use the same receiver class; STOP uses DismissReceiver, which can also hide
     * the bar.
     */
    private BroadcastReceiver startReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver stopReceiver;


    /**
     * Optional; while it is null, control taps notify no one.
     */
    private PlayerCallback callback;

    public interface PlayerCallback {
        void onControlsChanged();
    }

    public PlayerDecorator(Activity activity) {

        this.activity = activity;

        startReceiver = new PlayerStateReceiver();
        pauseReceiver = new PlayerStateReceiver();
        stopReceiver = new DismissReceiver();

        // The player views are found in the activity's current layout, so the activity must set a
        // content view that includes linear_player before constructing this.
        playerView = activity.findViewById(R.id.linear_player);
        ImageButton dismiss = playerView.findViewById(R.id.close);
        dismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(activity, PlaybackService.class);
                // The close button only sends a dismiss action to PlaybackService and does not
                // change the bar itself.
                intent.setAction("net.melsafen.jhub.jmediahub.DISMISS_NOTIFICATION_BY_USER");
                activity.startService(intent);
            }
        });

		/*
         * setting up player interface
		 */

        LinearLayout tap = playerView.findViewById(R.id.tap);
        tap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                PlaybackState pi = PlaylistService.getInstance().getCurrentItem();
                Intent intent = null;
                // The current item's getArtist value picks the target screen. MUSIC opens the
                // music screen and ABOOK the audio-book screen, both with the item's position and
                // the STATUS action; any other value ignores the tap.
                if (pi.getArtist().equals("MUSIC")) {

                    intent = new Intent(ViewUtils.createMusicIntent(JHubApp.me, 1, pi.getPosition(), "net.melsafen.jhub.jmediahub.STATUS"));

                } else if (pi.getArtist().equals("ABOOK")) {

                    intent = new Intent(ViewUtils.createAudioBookIntent(JHubApp.me, 1, pi.getPosition(), "net.melsafen.jhub.jmediahub.STATUS"));

                } else {
                    return;
                }

                ViewUtils.startWithTransition(activity, intent, view);
            }

        });

        coverView = (AppCompatImageView) playerView.findViewById(R.id.cover);
        titleView = (TextView) playerView.findViewById(R.id.title);
        albumView = (TextView) playerView.findViewById(R.id.album);

        ControlClickListener clickListener = new ControlClickListener();

        previewButton = (AppCompatImageView) playerView.findViewById(R.id.btn_preview);
        previewButton.setOnClickListener(clickListener);
        rewindButton = (AppCompatImageView) playerView.findViewById(R.id.btn_fast_rewind);
        rewindButton.setOnClickListener(clickListener);
        playButton = (PlayStopSwitchButton) playerView.findViewById(R.id.btn_play);
        playButton.setOnClickListener(clickListener);
        forwardButton = (AppCompatImageView) playerView.findViewById(R.id.btn_fast_forward);
        forwardButton.setOnClickListener(clickListener);
        nextButton = (AppCompatImageView) playerView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);
    }

    /**
     * Text is set only when it changed. A changed album line also calls updateCover, which resets
     * the cover only when there is no current item.
     */
    private synchronized void updateTexts(String title, String album) {

        if (!titleView.getText().equals(title)) {
            titleView.setText(title);
        }

        if (!albumView.getText().equals(album)) {
            albumView.setText(album);
            updateCover();
        }

    }

    private synchronized void updatePlayer(boolean show) {
        try {
            PlaylistService playlistService = PlaylistService.getInstance();
            PlaybackState pi = playlistService.getCurrentItem();

            // The play button is enabled whenever a current playlist exists, even if the bar is
            // about to be hidden; the hide branch below then disables it again.
            if (PlaylistService.getInstance().hasCurrentPlaylist()) {
                playButton.setEnabled(true);
            } else {
                playButton.setEnabled(false);
            }

            if (show && pi != null) {

                setPlayerVisibility(View.VISIBLE);

                boolean playing = PlaybackService.getInstance().isPlaying();
                // The checked state changes only when it disagrees with the service, so a button
                // that already matches is left alone.
                if (playing && !playButton.isChecked()) {
                    playButton.setChecked(true);
                } else if (!playing && playButton.isChecked()) {
                    playButton.setChecked(false);
                }

                // The first argument fills the title line and the second fills the album line.
                updateTexts(pi.getUrl(), pi.getTitle());

                // Previous is disabled at the start of the playlist and next at its end; seeking
                // stays available whenever the bar shows.
                previewButton.setEnabled(!playlistService.isAtStart());
                nextButton.setEnabled(!playlistService.isAtEnd());

                forwardButton.setEnabled(true);
                rewindButton.setEnabled(true);

                loadCover();
            } else {
                setPlayerVisibility(View.GONE);

                // Clearing both lines to empty strings takes the album-changed path in updateTexts
                // when text was showing, and updateCover below runs in either case.
                updateTexts("", "");

                playButton.setEnabled(false);

                nextButton.setEnabled(false);
                previewButton.setEnabled(false);

                forwardButton.setEnabled(false);
                rewindButton.setEnabled(false);

                updateCover();
            }
        } catch (Exception e) {
            log.debug("updatePlayer: " + e.getMessage());
        }
    }

    /**
     * Returns true when a current playlist and a current item both exist. Otherwise it shows a
     * short toast and hides the bar through updatePlayer(false) before returning false.
     */
    private boolean ensurePlayable() {
        PlaybackState pi = PlaylistService.getInstance().getCurrentItem();
        if (PlaylistService.getInstance().hasCurrentPlaylist() && pi != null) {
            return true;
        } else {
            Toaster.makeText(activity, "این آهنگ موجود نمی باشد", Toast.LENGTH_SHORT).show();
            updatePlayer(false);

            return false;
        }
    }

    private void loadCover() {
        PlaybackState pi = PlaylistService.getInstance().getCurrentItem();
        // The cover comes from the content found for the current item's position. No cover, or no
        // icon bytes, leaves the current image in place.
        Cover mc = MediaService.getInstance().findCover(MediaService.getInstance().findContent(pi.getPosition()));
        if (mc != null) {
            byte[] imageData = mc.getIconData();

            if (imageData != null) {
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData));

                    coverView.setImageBitmap(bmp);
                } catch (Exception e) {
                    // ignore exception, just show default cover
                }
            }
        }
    }

    /**
     * One listener serves all five control buttons and tells them apart by comparing the clicked
     * view with each field.
     */
    private class ControlClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The callback hears about every tap before the tap is checked or handled.
            if (callback != null) callback.onControlsChanged();

            Intent intent;
            PlaybackState pi = PlaylistService.getInstance().getCurrentItem();

            // ensurePlayable runs first, so a failed check shows its toast and hides the bar. The
            // tap is dropped only when there is also no current item; otherwise the action intent
            // is still sent.
            if (!ensurePlayable() && pi == null) {
                return;
            }

            if (v.equals(previewButton)) {
                intent = new Intent(activity, PlaybackService.class);
                intent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
                activity.startService(intent);
            } else if (v.equals(rewindButton)) {
                intent = new Intent(activity, PlaybackService.class);
                intent.setAction("net.melsafen.jhub.jmediahub.REWIND_10");
                activity.startService(intent);
            } else if (v.equals(playButton)) {
                // The button is toggled before the action is chosen, so its new state decides:
                // turning it on sends PLAY_SINGLE and turning it off sends PLAY_ENTRY.
                playButton.toggle();
                intent = new Intent(activity, PlaybackService.class);
                intent.setAction(playButton.isChecked() ? "net.melsafen.jhub.jmediahub.PLAY_SINGLE" : "net.melsafen.jhub.jmediahub.PLAY_ENTRY");
                activity.startService(intent);
            } else if (v.equals(forwardButton)) {
                intent = new Intent(activity, PlaybackService.class);
                intent.setAction("net.melsafen.jhub.jmediahub.FORWARD_10");
                activity.startService(intent);
            } else if (v.equals(nextButton)) {
                intent = new Intent(activity, PlaybackService.class);
                intent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
                activity.startService(intent);
            }
            // Refreshes at once from the current service state, without waiting for a broadcast.
            updateControls();
        }
    }

    private synchronized void updateControls() {
        try {
            // An empty playlist or a missing PlaybackService instance hides the bar. Otherwise the
            // bar shows exactly when the service reports an active session.
            if (PlaylistService.getInstance().isEmpty()) {
                updatePlayer(false);
                return;
            }

            if (PlaybackService.getInstance() == null) {
                updatePlayer(false);
                return;
            }

            boolean show = PlaybackService.getInstance().isSessionActive();
            updatePlayer(show);
        } catch (Exception e) {
            log.debug("updateControls: " + e.getMessage());
        }

    }

    private class PlayerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("action: " + intent.getAction());
            updateControls();
        }
    }

    /**
     * First refreshes like the other receivers. The REMOVE_NOTIFY extra, false when absent, then
     * forces the bar gone even if the refresh showed it.
     */
    private class DismissReceiver extends PlayerStateReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            if (intent.getBooleanExtra("net.melsafen.jhub.jmediahub.REMOVE_NOTIFY", false)) {
                setPlayerVisibility(View.GONE);
            }
        }
    }

    /**
     * Only GONE and VISIBLE change anything, and only when the bar is in the other of those two
     * states. INVISIBLE and any other value are ignored, and this method never changes a bar that
     * is INVISIBLE.
     */
    public void setPlayerVisibility(int visibility) {
        switch (visibility) {
            case View.GONE:
                if (playerView.getVisibility() == View.VISIBLE)
                    playerView.setVisibility(View.GONE);
                break;
            case View.INVISIBLE:
                break;
            case View.VISIBLE:
                if (playerView.getVisibility() == View.GONE)
                    playerView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void registerReceivers() {

        // Each receiver only hears broadcasts from senders holding the app's receiver permission.
        // The updateControls call at the end syncs the bar at once instead of waiting for the next
        // broadcast.
        activity.registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
        activity.registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
        activity.registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);

        updateControls();
    }

    public void unregisterReceivers() {
        // Undoes registerReceivers, removing each receiver through
        // ViewUtils.unregisterReceiverSafely.
        ViewUtils.unregisterReceiverSafely(activity, startReceiver);
        ViewUtils.unregisterReceiverSafely(activity, pauseReceiver);
        ViewUtils.unregisterReceiverSafely(activity, stopReceiver);
    }

    /**
     * Acts only when there is no current item. It clears the image and shows a gray-tinted
     * music-note background as a placeholder; when there is a current item, loadCover handles the
     * cover.
     */
    protected void updateCover() {
        PlaybackState pi = PlaylistService.getInstance().getCurrentItem();
        if (coverView != null && pi == null) {
            coverView.setImageResource(0);
            coverView.setBackgroundDrawable(ViewUtils.tintedDrawable(
                    R.drawable.ic_music_note_black,
                    R.color.gray_800));
            coverView.requestLayout();
        }
    }

}
