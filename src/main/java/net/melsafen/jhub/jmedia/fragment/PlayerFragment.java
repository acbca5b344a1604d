/*
 * A music player screen that mirrors the playback state held by PlaylistService and
 * PlaybackService and sends user commands back to PlaybackService as intents carrying action
 * strings. Transport buttons share one click listener, which checks that the current playlist item
 * is music, starts the service with the matching action, then refreshes the controls through
 * updateControls and updatePlayer. Status intents reach updateFromBroadcast, which syncs the play
 * toggle, progress bar and time labels unless the user is dragging the seek bar. The volume and
 * speed popups share one delayed hide on a Handler, held off while userInteracting is set.
 * initViews runs from onActivityCreated and fills the view fields that every other method reads,
 * so nothing else should run before it.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.PlayStopSwitchButton;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.jhub.views.VolumePopup;

@ScreenName("Player")
public class PlayerFragment extends BaseFragment {

	/**
	 * Receives the error and warning messages from the update paths, which catch exceptions
	 * instead of throwing them.
	 */
	static LoggerFactory.Logger LOG = LoggerFactory.getInstance().getLogger("PlayerFragment");

	/**
	 * One listener serves all five transport buttons and tells them apart by view identity.
	 */
	private class ControlClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Any transport click closes both popups before the command is handled.
			volumePopup.hide();
			speedPopup.hide();

			PlaylistService playlistService = PlaylistService.getInstance();
			PlaybackState playbackState = playlistService.getCurrentItem();

			if (view.equals(previewButton)) {
				// ensurePlayable is evaluated first, so its toast and control reset happen before
				// the fallback check on the current item; the same guard repeats in every branch
				// below.
				if (ensurePlayable() || playbackState != null && isMusic(playbackState)) {
					Intent intent = new Intent(getActivity(), PlaybackService.class);
					intent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
					getActivity().startService(intent);
				} else
					return;
			} else if (view.equals(rewindButton)) {
				if (ensurePlayable() || playbackState != null && isMusic(playbackState)) {
					Intent intent = new Intent(getActivity(), PlaybackService.class);
					intent.setAction("net.melsafen.jhub.jmediahub.REWIND_10");
					getActivity().startService(intent);
				} else
					return;
			} else if (view.equals(playStopButton)) {
				if (ensurePlayable() || playbackState != null && isMusic(playbackState)) {
					// The toggle flips first, so the action matches the new state: checked sends
					// PLAY_SINGLE and unchecked sends PLAY_ENTRY.
					playStopButton.toggle();

					Intent intent = new Intent(getActivity(), PlaybackService.class);
					if (playStopButton.isChecked())
						intent.setAction("net.melsafen.jhub.jmediahub.PLAY_SINGLE");
					else
						intent.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
					getActivity().startService(intent);
				} else
					return;

			} else if (view.equals(forwardButton)) {
				if (ensurePlayable() || playbackState != null && isMusic(playbackState)) {
					Intent intent = new Intent(getActivity(), PlaybackService.class);
					intent.setAction("net.melsafen.jhub.jmediahub.FORWARD_10");
					getActivity().startService(intent);
				} else
					return;
			} else if (view.equals(nextButton)) {
				if (ensurePlayable() || playbackState != null && isMusic(playbackState)) {
					Intent intent = new Intent(getActivity(), PlaybackService.class);
					intent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
					getActivity().startService(intent);
				} else
					return;

			}

			// Reached only when a command was sent; the early returns skip it because
			// ensurePlayable has already refreshed the controls.
			updateControls();
		}

	}

	/**
	 * Last speed multiplier reported by updateFromBroadcast; toggleSpeedPopup turns it into the
	 * popup's starting position.
	 */
	private float playbackSpeed = 1;
	private PlayStopSwitchButton playStopButton;
	private AppCompatImageView nextButton;

	/**
	 * Auto-hide delay for the popups in milliseconds; scheduleHide posts nothing when it is zero
	 * or negative.
	 */
	private int hideDelay = 5000;
	/**
	 * Bound to the looper of the thread that constructs the fragment; runs the delayed popup hide.
	 */
	private final Handler handler = new Handler();

	/**
	 * While true, hidePopups leaves both popups open, so the timer cannot close one under the
	 * user's finger.
	 */
	private boolean userInteracting;
	/**
	 * Playlist position whose cover is currently shown, or -1 when none was found.
	 */
	private Long lastCoverId = -1L;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		return layoutInflater.inflate(R.layout.player_fragment_layout, viewGroup, false);
	}

	/**
	 * Stores the page number in the arguments through BaseFragment.createPositionArgs.
	 */
	public static PlayerFragment newInstance(int pageNumber) {
		PlayerFragment fragment = new PlayerFragment();
		fragment.setArguments(BaseFragment.createPositionArgs(pageNumber));
		return fragment;
	}

	/**
	 * Returns true only when the playlist is non-empty and the current item has type MUSIC;
	 * otherwise shows a toast and resets the controls through updatePlayer with progress updates
	 * off.
	 */
	private boolean ensurePlayable() {
		PlaylistService playlistService = PlaylistService.getInstance();
		PlaybackState playbackState = playlistService.getCurrentItem();

		// the current entry is missing or is not music
		if (PlaylistService.getInstance().isEmpty() || playbackState == null || !isMusic(playbackState)) {
			Toaster.makeText(getActivity(), "این آهنگ موجود نمی باشد", Toast.LENGTH_SHORT).show();

			updatePlayer(playlistService, false);

			return false;
		}

		return true;
	}

	/**
	 * Returns true only when it closed a popup; if both are showing, only the volume popup is
	 * hidden on this call.
	 */
	@Override
	public boolean isRefreshable() {
		VolumePopup popup;

		if (volumePopup.isShowing()) {
			popup = volumePopup;
		} else if (speedPopup.isShowing()) {
			popup = speedPopup;
		} else {
			return false;
		}

		popup.hide();
		return true;
	}

	private AppCompatImageButton hornButton;
	private AppCompatImageButton speedButton;
	private SeekBar progressBar;
	private AppCompatImageView previewButton;
	private AppCompatImageView rewindButton;
	private AppCompatImageView forwardButton;
	private AudioManager audioManager;
	private VolumePopup volumePopup;
	private VolumePopup speedPopup;

	private View.OnClickListener hornClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			toggleVolumePopup();
		}
	};

	/**
	 * Showing one popup always closes the other first, so at most one is open.
	 */
	private void toggleVolumePopup() {
		// hide other popups
		if (speedPopup.isShowing())
			speedPopup.hide();

		if (volumePopup.isShowing())
			volumePopup.hide();
		else {
			// The seek range runs from zero to the music stream's maximum, starting at its current
			// level.
			volumePopup.show(hornButton, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					volumeSeekListener);
			// The hide timer starts and the interaction flag is cleared, so the popup closes after
			// hideDelay unless the user touches it.
			scheduleHide();
			setUserInteracting(0);
		}
	}

	private void toggleSpeedPopup() {
		// hide other popups
		if (volumePopup.isShowing())
			volumePopup.hide();

		if (speedPopup.isShowing())
			speedPopup.hide();
		else {
			// Maps the speed to a seek index: 1.0 / 0.25 = 4, minus 3 gives 1, which is the "1 X"
			// label; 0.75 gives 0 and 2.0 gives 5, the maximum, so the six labels line up with
			// indexes 0 to 5.
			speedPopup.show(speedButton, (int) (playbackSpeed / 0.25D) - 3, 5, speedSeekListener, Arrays.asList("0.75 X", "1 X", "1.25 X", "1.5 X", "1.75 X", "2 X"));
			scheduleHide();
			setUserInteracting(0);
		}
	}

	private View.OnClickListener speedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			toggleSpeedPopup();
		}
	};

	/**
	 * Tapping the cover only closes the popups.
	 */
	private View.OnClickListener lyricClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			volumePopup.hide();
			speedPopup.hide();
		}
	};

	/**
	 * Each popup is hidden when the user is not interacting and either it is showing or the
	 * fragment is hidden.
	 */
	public void hidePopups() {
		if (volumePopup != null && (volumePopup.isShowing() && !userInteracting || isHidden() && !userInteracting))
			volumePopup.hide();
		if (speedPopup != null && (speedPopup.isShowing() && !userInteracting || isHidden() && !userInteracting))
			speedPopup.hide();
	}

	private final Runnable hidePopupsRunnable = new Runnable() {
		@Override
		public void run() {
			hidePopups();
		}
	};

	/**
	 * Removing the pending run first keeps at most one hide queued, so each call restarts the full
	 * countdown.
	 */
	public void scheduleHide() {
		handler.removeCallbacks(hidePopupsRunnable);
		if (hideDelay > 0)
			handler.postDelayed(hidePopupsRunnable, hideDelay);
	}

	private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Every progress change marks interaction; only user changes set the volume, and -1
			// selects the absolute-level branch of adjustVolume.
			setUserInteracting(1);
			if (fromUser)
				adjustVolume(-1, progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			setUserInteracting(1);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the countdown restarts and the flag clears, so the popup closes hideDelay
			// after the user lets go.
			scheduleHide();
			setUserInteracting(0);
		}
	};

	private SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			setUserInteracting(1);
			if (fromUser) {
				Intent intent = new Intent(getActivity(), PlaybackService.class);
				intent.setAction("net.melsafen.jhub.jmediahub.SPEED");
				// Sends the raw seek index (0 to 5 as set up in toggleSpeedPopup), not the
				// multiplier.
				intent.putExtra("net.melsafen.jhub.jmediahub.SPEED", seekBar.getProgress());
				getActivity().startService(intent);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			setUserInteracting(1);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			scheduleHide();
			setUserInteracting(0);
		}
	};

	private void initViews() {
		PreferenceManager.getDefaultSharedPreferences(getActivity());

		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		hornButton = getView().findViewById(R.id.btn_horn);
		hornButton.setOnClickListener(hornClickListener);

		speedButton = getView().findViewById(R.id.btn_speed);
		speedButton.setOnClickListener(speedClickListener);

		progressBar = getView().findViewById(R.id.stream_progress_bar);
		// Stays disabled until updateFromBroadcast reports a position above 1 for a music item.
		progressBar.setEnabled(false);
		progressBar.setOnSeekBarChangeListener(progressSeekListener);
		// Clear any drag state left from an earlier view, which would otherwise freeze the
		// progress bar.
		seeking = false;

		ControlClickListener controlClickListener = new ControlClickListener();

		previewButton = getView().findViewById(R.id.btn_preview);
		previewButton.setOnClickListener(controlClickListener);
		// Transport buttons start disabled; updatePlayer enables them once a music item is
		// current.
		previewButton.setEnabled(false);

		rewindButton = getView().findViewById(R.id.btn_fast_rewind);
		rewindButton.setOnClickListener(controlClickListener);
		rewindButton.setEnabled(false);

		playStopButton = getView().findViewById(R.id.btn_play);
		playStopButton.setOnClickListener(controlClickListener);
		playStopButton.setEnabled(false);

		forwardButton = getView().findViewById(R.id.btn_fast_forward);
		forwardButton.setOnClickListener(controlClickListener);
		forwardButton.setEnabled(false);

		nextButton = getView().findViewById(R.id.btn_next);
		nextButton.setOnClickListener(controlClickListener);
		nextButton.setEnabled(false);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		volumePopup = new VolumePopup(getContext(), layoutInflater);
		// The speed popup reuses the VolumePopup class, given its labels when shown.
		speedPopup = new VolumePopup(getContext(), layoutInflater);

		AppCompatImageView coverImageView = getView().findViewById(R.id.lyric_cover);
		coverImageView.setOnClickListener(lyricClickListener);

		// Shows the placeholder until loadCover finds a real cover.
		resetCover();
	}

	/**
	 * A direction of -1 sets the absolute level to progress; a volume key code passes progress as
	 * the adjust direction to adjustStreamVolume; any other value changes nothing but still shows
	 * or refreshes the volume popup.
	 */
	public void adjustVolume(int direction, int progress) {
		if (direction == -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		} else if (direction == KeyEvent.KEYCODE_VOLUME_DOWN || direction == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}

		if (speedPopup.isShowing())
			speedPopup.hide();

		// Re-reads the stream level after the change so the popup reflects what the system
		// applied.
		if (volumePopup.isShowing()) {
			volumePopup.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		} else {
			volumePopup.show(hornButton, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volumeSeekListener);
		}
	}

	/**
	 * Takes seconds; a null argument leaves that label as it was.
	 */
	private void updateTimes(Integer maxTime, Integer time) {
		TextView currentTime = getView().findViewById(R.id.time_current);
		TextView allTime = getView().findViewById(R.id.time);
		if (maxTime != null)
			allTime.setText(TextFormatter.format(ViewUtils.formatDuration(maxTime)));
		if (time != null)
			currentTime.setText(TextFormatter.format(ViewUtils.formatDuration(time)));
	}

	private boolean seeking;

	public boolean isMusic(PlaybackState playbackState) {
		return playbackState != null ? playbackState.getType().equals("MUSIC") : false;
	}

	/**
	 * With canUpdateProgressBar true and a music item current, it enables the controls, syncs the
	 * toggle with PlaybackService, and loads title and cover; otherwise it clears everything.
	 * Exceptions are logged, not thrown.
	 */
	private synchronized void updatePlayer(PlaylistService playlistService, boolean canUpdateProgressBar) {
		try {
			PlaybackState playbackState = playlistService.getCurrentItem();

			if (PlaylistService.getInstance().isEmpty() || !isMusic(playbackState)) {
				playStopButton.setEnabled(false);
			} else {
				playStopButton.setEnabled(true);
			}

			if (canUpdateProgressBar && playbackState != null && isMusic(playbackState)) {
				boolean isPlaying = PlaybackService.getInstance().isPlaying();

				if (isPlaying && !playStopButton.isChecked()) {
					playStopButton.setChecked(true);
				} else if (!isPlaying && playStopButton.isChecked()) {
					playStopButton.setChecked(false);
				}

				setTrackTitle(playbackState.getTitle());

				// Previous and next are disabled at the playlist's ends, while seeking buttons
				// stay enabled.
				previewButton.setEnabled(!playlistService.isAtStart());
				nextButton.setEnabled(!playlistService.isAtEnd());
				forwardButton.setEnabled(true);
				rewindButton.setEnabled(true);

				loadCover(playbackState);

			} else {
				// reset

				setTrackTitle("");

				playStopButton.setEnabled(false);
				nextButton.setEnabled(false);

				previewButton.setEnabled(false);
				forwardButton.setEnabled(false);
				rewindButton.setEnabled(false);

				resetCover();

				updateTimes(0, 0);

				progressBar.setMax(1);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
			}

			// The bar's values are divided by 1000 for the labels, so a max of 215000 shows as 215
			// seconds.
			if (progressBar != null && progressBar.getProgress() >= 0 && playbackState != null && isMusic(playbackState)) {
				updateTimes(progressBar.getMax() / 1000, progressBar.getProgress() / 1000);
			} else {
				if (progressBar != null)
					progressBar.setEnabled(false);
			}

		} catch (Exception e) {
			LOG.error("updatePlayer: " + e.getMessage());
		}
	}

	/**
	 * Clears the image, shows a tinted note icon as background and makes the view a square as wide
	 * as the screen.
	 */
	protected void resetCover() {
		AppCompatImageView coverImageView = getView().findViewById(R.id.lyric_cover);

		if (coverImageView != null) {
			coverImageView.setImageResource(0);
			coverImageView.setBackgroundDrawable(ViewUtils.tintedDrawable(R.drawable.ic_music_note_black, R.color.gray_800));
			coverImageView.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
			coverImageView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
		}
	}

	private void loadCover(PlaybackState playbackState) {
		AppCompatImageView coverImageView = getView().findViewById(R.id.lyric_cover);
		// keep the cover square
		coverImageView.requestLayout();
		// Uses the width from the last measure pass; the queued layout request applies the new
		// height.
		coverImageView.getLayoutParams().height = coverImageView.getMeasuredWidth();

		// Skips the lookup and decode when this position's cover is already shown. lastCoverId
		// holds a position only when a cover is found, so a missing cover is looked up again on every
		// update.
		if (lastCoverId.equals(playbackState.getPosition()))
			return;

		// Cleared before the lookup so a failed lookup leaves no stale position.
		lastCoverId = -1L;
		coverImageView.setImageResource(0);
		Cover cover = MediaService.getInstance().findCover(MediaService.getInstance().findContent(playbackState.getPosition()));
		if (cover != null) {
			lastCoverId = playbackState.getPosition();
			byte[] des = cover.getIconData();
			if (des != null)
				try {
					// Any Throwable from decoding is caught; the image stays cleared while
					// lastCoverId keeps the position, so the decode is not retried for it.
					coverImageView.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(des)));
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Skips identical titles; the -1 values are MATCH_PARENT for width and height.
	 */
	private synchronized void setTrackTitle(String title) {
		TextView trackTitleView = getView().findViewById(R.id.player_track_title);

		if (trackTitleView.getText().equals(title))
			return;

		trackTitleView.setText(title);
		trackTitleView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
	}

	/**
	 * With no service or an empty playlist the controls are reset; otherwise full updates run.
	 */
	private synchronized void updateControls() {
		try {
			PlaylistService playlistService = PlaylistService.getInstance();

			if (playlistService.isEmpty() || PlaybackService.getInstance() == null)
				updatePlayer(playlistService, false);
			else {
				// Reaching this branch means the playlist is non-empty, so the value comes out
				// true whatever the session state.
				boolean canUpdateProgressBar = PlaybackService.getInstance().isSessionActive() || !playlistService.isEmpty();

				updatePlayer(playlistService, canUpdateProgressBar);
			}
		} catch (Exception e) {
			LOG.error("updateControls: " + e.getMessage());
		}
	}

	/**
	 * Changes only the toggle's visual state; no intent is sent.
	 */
	public void resetPlayButton() {
		playStopButton.setChecked(false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// The back button finishes the hosting activity.
		getView().findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		((TextView) getView().findViewById(R.id.textTitle)).setText(R.string.player_title);

		initViews();
	}

	/**
	 * Disabling the bar first keeps it disabled even when updateControls takes the full path,
	 * which never re-enables it.
	 */
	public void showStopped() {
		progressBar.setEnabled(false);
		updateControls();
	}

	/**
	 * Ignored when the fragment is not attached, since the body reads views and starts services.
	 */
	public void updateFromBroadcast(Intent intent) {
		if (!isAdded())
			return;

		try {
			// Defaults of duration 1 and position 0 fall into the reset branch below.
			int max = intent.getIntExtra("net.melsafen.jhub.jmediahub.DURATION", 1);
			int progress = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
			playbackSpeed = intent.getFloatExtra("net.melsafen.jhub.jmediahub.SPEED", 1);
			int downloaded = intent.getIntExtra("net.melsafen.jhub.jmediahub.DOWNLOADED", 0);
			boolean isPlaying = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false);

			int buffer = 0;
			if (intent.hasExtra("net.melsafen.jhub.jmediahub.BUFFER"))
				buffer = intent.getIntExtra("net.melsafen.jhub.jmediahub.BUFFER", 0);

			// A stop state skips all progress handling and only refreshes the controls.
			if (intent.hasExtra("net.melsafen.jhub.jmediahub.TYPE") && intent.getStringExtra("net.melsafen.jhub.jmediahub.TYPE").equals("state_stop")) {
				showStopped();
				return;
			}

			if (isPlaying && !playStopButton.isChecked()) {
				playStopButton.setChecked(true);
			} else if (!isPlaying && playStopButton.isChecked()) {
				playStopButton.setChecked(false);
			}

			updateControls();

			// While the user drags, incoming positions don't move the thumb.
			if (!seeking) {
				PlaybackState playbackState = PlaylistService.getInstance().getCurrentItem();

				// A position of 0 or 1 counts as not started. Example: max 215000, progress 30000
				// gives labels of 215 and 30 seconds and an enabled bar.
				if (progress > 1 && playbackState != null && isMusic(playbackState)) {
					progressBar.setMax(max);
					progressBar.setProgress(progress);
					progressBar.setSecondaryProgress(buffer);
					updateTimes(progressBar.getMax() / 1000, progressBar.getProgress() / 1000);
					progressBar.setEnabled(true);
				} else {
					progressBar.setEnabled(false);
					progressBar.setMax(1);
					progressBar.setProgress(0);
					progressBar.setSecondaryProgress(0);
					updateTimes(0, 0);
				}
			}
		} catch (Exception e) {
			// Failures are logged and the broadcast is dropped.
			LOG.warn("unable to notify update");
		}
	}

	/**
	 * The seek is sent only on release; intermediate drag positions are ignored.
	 */
	private SeekBar.OnSeekBarChangeListener progressSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
			volumePopup.hide();
			speedPopup.hide();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seeking = false;

			Intent intent = new Intent(getActivity(), PlaybackService.class);
			intent.setAction("net.melsafen.jhub.jmediahub.SEEK_TO");
			// The position is in the same units the service reported as POSITION and DURATION.
			intent.putExtra("net.melsafen.jhub.jmediahub.SEEK_TO", seekBar.getProgress());
			getActivity().startService(intent);
		}
	};

	/**
	 * 1 sets the flag and 0 clears it; any other value leaves it unchanged.
	 */
	public void setUserInteracting(int userInteracting) {
		if (userInteracting == 1)
			this.userInteracting = true;
		else if (userInteracting == 0)
			this.userInteracting = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Drops the pending hide along with anything else queued on the handler.
		handler.removeCallbacksAndMessages(null);
		volumePopup.hide();
		speedPopup.hide();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes from the services' current state, then starts PlaybackService with the STATUS
		// action.
		updateControls();

		Intent intent = new Intent(getActivity(), PlaybackService.class);
		intent.setAction("net.melsafen.jhub.jmediahub.STATUS");
		getActivity().startService(intent);
	}

	@Override
	public void onStop() {
		super.onStop();

		handler.removeCallbacksAndMessages(null);
		volumePopup.hide();
		speedPopup.hide();
	}

	/**
	 * When playback is not resuming and no music item is current, the bar is disabled; the
	 * controls are refreshed in every case.
	 */
	public void handleResume(Intent intent) {
		boolean playbackResuming = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.RESUMING", false);
		PlaybackState playbackState = PlaylistService.getInstance().getCurrentItem();
		if (!playbackResuming) {
			if (playbackState == null || !isMusic(playbackState))
				progressBar.setEnabled(false);
		}
		updateControls();
	}

}
