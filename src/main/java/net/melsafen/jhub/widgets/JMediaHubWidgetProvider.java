/*
 * Drives a home-screen player widget from broadcasts: START, UPDATE and STOP actions (with
 * duration, position and playing extras) become RemoteViews changes, while system widget updates
 * and the custom widget action rebuild the whole layout. updateWidgetContent does a full
 * updateAppWidget that sets the title and wires the buttons to the playback service.
 * refreshWidget, updateProgress and resetWidget each call it first and then apply a partial update
 * on top. The static lastTrackId is shared by these methods so the title is rewritten only when
 * the current item's id changes. The current item comes from the playlist singleton, and any
 * exception there is read as "no track".
 */
package net.melsafen.jhub.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import app.download.logging.LoggerFactory;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;

public class JMediaHubWidgetProvider extends AppWidgetProvider {

	/**
	 * Broadcast action that onReceive answers with a full rebuild through updateWidgetContent.
	 */
	public static String widgetAction = "ActionReceiverWidget";
	private static LoggerFactory.Logger log;

	static {
		log = LoggerFactory.getInstance().getLogger("JMediaHubWidgetProvider");
	}

	public JMediaHubWidgetProvider() {
		super();
	}

	/**
	 * Id of the track whose title was last written to the widget; updateWidgetContent sets it to 0
	 * when there is no current track.
	 */
	private static long lastTrackId = 0;

	/**
	 * Joins artist and title, so artist "A" and title "B" give "A - B"; a null field prints as
	 * "null" through string concatenation, and track itself must not be null.
	 */
	public static String getTrackTitle(PlaybackState track) {
		return track.getArtist() + " - " + track.getTitle();
	}

	/**
	 * Runs the full rebuild first, then sends a partial update that rewrites the title only if the
	 * current id differs from lastTrackId; when the playlist is not empty but no current item can
	 * be read, it returns before the partial update.
	 */
	public static void refreshWidget(AppWidgetManager appWidgetManager) {
		updateWidgetContent(appWidgetManager);
		RemoteViews remoteViews = null;

		remoteViews = new RemoteViews("net.melsafen.jhub.charkhune",
				R.layout.widget_player);

		if (!PlaylistService.getInstance().isEmpty()) {
			PlaybackState track = getCurrentTrack();
			if (track == null)
				return;
			if (lastTrackId != track.getId().longValue()) {
				remoteViews.setTextViewText(R.id.widget_name,
						getTrackTitle(track));
				lastTrackId = track.getId();
			}
		}

		// A partial update merges only the fields set on remoteViews into every instance of this
		// provider, leaving the click intents from the full rebuild in place.
		appWidgetManager.partiallyUpdateAppWidget(
				appWidgetManager.getAppWidgetIds(new ComponentName("net.melsafen.jhub.charkhune",
						JMediaHubWidgetProvider.class.getName())), remoteViews);
	}

	/**
	 * Sets the progress bar to max duration and progress position without indeterminate mode; the
	 * onReceive defaults (duration 1, position 0) give an empty bar. The title is only considered
	 * while playing.
	 */
	public static void updateProgress(AppWidgetManager appWidgetManager,
			int duration, int position, boolean isPlaying) {
		updateWidgetContent(appWidgetManager);
		RemoteViews remoteViews = new RemoteViews("net.melsafen.jhub.charkhune",
				R.layout.widget_player);

		remoteViews.setProgressBar(R.id.stream_progress_bar, duration,
				position, false);
		if (!PlaylistService.getInstance().isEmpty() && isPlaying) {
			PlaybackState track = getCurrentTrack();
			// Returning here also drops the progress, button icons and play/pause state set in
			// this call, since no partial update is sent.
			if (track == null) {
				return;
			}
			if (lastTrackId != track.getId()) {
				remoteViews.setTextViewText(R.id.widget_name,
						getTrackTitle(track));
				lastTrackId = track.getId();
			}
		}
		// The next and previous icons switch drawables at the playlist's end and start; only the
		// image changes, and the click intents stay as wired in updateWidgetContent.
		remoteViews
				.setImageViewResource(
						R.id.btn_next,
						PlaylistService.getInstance().isAtEnd() ? R.drawable.ic_skip_next_de
								: R.drawable.jm_btn_next_ac);
		remoteViews
				.setImageViewResource(
						R.id.btn_preview,
						PlaylistService.getInstance().isAtStart() ? R.drawable.ic_skip_previous_de
								: R.drawable.jm_btn_prev_ac);

		// Exactly one of play and pause is visible, chosen by isPlaying.
		if (isPlaying) {
			remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
			remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
		}

		appWidgetManager.partiallyUpdateAppWidget(
				appWidgetManager.getAppWidgetIds(new ComponentName("net.melsafen.jhub.charkhune",
						JMediaHubWidgetProvider.class.getName())), remoteViews);
	}

	/**
	 * Returns the widget to its idle look: a progress bar with max 0, the default app string as
	 * title and the play button showing. lastTrackId is only changed by the full rebuild called
	 * first.
	 */
	public static void resetWidget(Context context,
			AppWidgetManager appWidgetManager) {
		updateWidgetContent(appWidgetManager);
		RemoteViews remoteViews = new RemoteViews("net.melsafen.jhub.charkhune",
				R.layout.widget_player);

		remoteViews.setProgressBar(R.id.stream_progress_bar, 0, 0, false);
		remoteViews.setTextViewText(R.id.widget_name,
				context.getString(R.string.parshub_music));
		remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);

		appWidgetManager.partiallyUpdateAppWidget(
				appWidgetManager.getAppWidgetIds(new ComponentName("net.melsafen.jhub.charkhune",
						JMediaHubWidgetProvider.class.getName())), remoteViews);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any exception, including one from a missing action or missing extras, is logged and
		// swallowed, so a bad broadcast leaves the widget as it was.
		try {

			// Deletion is routed straight to onDeleted for the single id, and super.onReceive is
			// not called for it.
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent
					.getAction())) {
				final int appWidgetId = intent.getExtras().getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					this.onDeleted(context, new int[] { appWidgetId });
				}
			} else {
				if (intent.getAction().equals(
						widgetAction)) {
					updateWidgetContent(AppWidgetManager.getInstance(context));
				} else if (intent.getAction().equals(
						"net.melsafen.jhub.jmediahub.START")) {

					refreshWidget(AppWidgetManager.getInstance(context));

				} else if (intent.getAction().equals(
						"net.melsafen.jhub.jmediahub.UPDATE")) {

					// Defaults when the extras are absent: duration 1, position 0 and not playing.
					int duration = intent.getIntExtra(
							"net.melsafen.jhub.jmediahub.DURATION", 1);
					int position = intent.getIntExtra(
							"net.melsafen.jhub.jmediahub.POSITION", 0);

					boolean isPlaying = intent.getBooleanExtra(
							"net.melsafen.jhub.jmediahub.IS_PLAYING", false);
					updateProgress(AppWidgetManager.getInstance(context),
							duration, position, isPlaying);

				} else if (intent.getAction().equals(
						"net.melsafen.jhub.jmediahub.STOP")) {
					resetWidget(context, AppWidgetManager.getInstance(context));
				}

				// Passes every non-deletion broadcast to the base class, which dispatches the
				// standard widget actions such as update to onUpdate.
				super.onReceive(context, intent);

			}
		} catch (Exception e) {
			log.error("error:onReceive: " + e.getMessage());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The given ids are ignored; the full rebuild targets all instances through the component
		// name.
		updateWidgetContent(appWidgetManager);
	}

	/**
	 * Builds a fresh layout and replaces the whole widget. Button click intents are attached only
	 * when there is a current track. The app icon opens a detail activity only for the content
	 * types "MUSIC" and "ABOOK". The title and lastTrackId are set at the end.
	 */
	public static void updateWidgetContent(AppWidgetManager appWidgetManager) {

		RemoteViews widgetPlayer = new RemoteViews("net.melsafen.jhub.charkhune",
				R.layout.widget_player);

		// Each getCurrentTrack call queries the playlist again.
		if (getCurrentTrack() != null) {

			if (getCurrentTrack().getContentType().equals("MUSIC")) {
				Intent openDetailsIntent = ViewUtils.createMusicIntent(
						JHubApp.me, 1, getCurrentTrack().getContentId()
						, "net.melsafen.jhub.jmediahub.STATUS");

				// FLAG_CANCEL_CURRENT cancels an earlier pending activity intent that has the same
				// request code 0, so the newly built intent takes its place.
				widgetPlayer.setOnClickPendingIntent(R.id.widget_btn_appicon,
						PendingIntent.getActivity(JHubApp.me, 0,
								openDetailsIntent, PendingIntent.FLAG_CANCEL_CURRENT));

			} else if (getCurrentTrack().getContentType().equals(
					"ABOOK")) {
				Intent btnAlSoftIntent = ViewUtils.createAudioBookIntent(
						JHubApp.me, 1, getCurrentTrack().getContentId(),
						"net.melsafen.jhub.jmediahub.STATUS");
				widgetPlayer.setOnClickPendingIntent(R.id.widget_btn_appicon,
						PendingIntent.getActivity(JHubApp.me, 0,
								btnAlSoftIntent, PendingIntent.FLAG_CANCEL_CURRENT));

			}

			widgetPlayer.setOnClickPendingIntent(R.id.btn_fast_forward,
					forwardPendingIntent());
			widgetPlayer.setOnClickPendingIntent(R.id.btn_fast_rewind,
					rewindPendingIntent());
			widgetPlayer.setOnClickPendingIntent(R.id.btn_preview,
					previousPendingIntent());
			widgetPlayer.setOnClickPendingIntent(R.id.btn_next,
					nextPendingIntent());
			widgetPlayer.setOnClickPendingIntent(R.id.btn_play,
					playPendingIntent());
			widgetPlayer.setOnClickPendingIntent(R.id.btn_pause,
					pausePendingIntent());

		}

		PlaybackState track = getCurrentTrack();

		if (track == null) {
			widgetPlayer.setTextViewText(R.id.widget_name,
					JHubApp.me.getString(R.string.parshub_music));

			lastTrackId = 0;
		} else {
			widgetPlayer.setTextViewText(R.id.widget_name,
					getTrackTitle(track));

			lastTrackId = track.getId();
		}

		// updateAppWidget replaces the entire views of every instance, discarding earlier partial
		// updates.
		appWidgetManager.updateAppWidget(
				new ComponentName("net.melsafen.jhub.charkhune",
						JMediaHubWidgetProvider.class.getName()),
				widgetPlayer);
	}

	/**
	 * Returns null when the playlist throws, so callers treat a failure like an empty playlist.
	 */
	public static PlaybackState getCurrentTrack() {

		try {
			return PlaylistService.getInstance().getCurrentItem();
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * All service intents share request code 0 but differ in action, so each yields its own
	 * PendingIntent; FLAG_UPDATE_CURRENT reuses an existing one and refreshes its extras.
	 */
	private static PendingIntent forwardPendingIntent() {

		Intent i = new Intent(JHubApp.me, PlaybackService.class);
		i.setAction("net.melsafen.jhub.jmediahub.FORWARD_10");
		return PendingIntent.getService(JHubApp.me, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent rewindPendingIntent() {
		Intent i = new Intent(JHubApp.me, PlaybackService.class);
		i.setAction("net.melsafen.jhub.jmediahub.REWIND_10");
		return PendingIntent.getService(JHubApp.me, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent previousPendingIntent() {
		Intent i = new Intent(JHubApp.me, PlaybackService.class);
		i.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
		return PendingIntent.getService(JHubApp.me, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent playPendingIntent() {
		Intent i = new Intent(JHubApp.me, PlaybackService.class);
		i.setAction("net.melsafen.jhub.jmediahub.PLAY_SINGLE");
		return PendingIntent.getService(JHubApp.me, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent nextPendingIntent() {
		Intent i = new Intent(JHubApp.me, PlaybackService.class);
		i.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
		return PendingIntent.getService(JHubApp.me, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The pause button sends "PLAY_ENTRY", a different action from the play button's
	 * "PLAY_SINGLE".
	 */
	private static PendingIntent pausePendingIntent() {
		Intent i = new Intent(JHubApp.me, PlaybackService.class);
		i.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
		return PendingIntent.getService(JHubApp.me, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
