/*
 * Builds and posts the app's notifications: a media-control notification for the current playlist
 * item, plus update, market-update, download-complete, error and push notifications, including a
 * merged social one. Each show method posts through showNotification, which calls
 * getNotificationManager so that on Android O and later the group and the channel named by the id
 * exist before notify runs. shouldNotify rate-limits the update and market notifications using a
 * timestamp stored in PreferenceStore. pendingSocialTitles is shared static state:
 * showSocialNotification adds to it, and clearSocialPending empties it and cancels the social
 * notification. The media buttons send service intents to PlaybackService, each with its own
 * action and request code.
 */
package net.melsafen.jhub.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.service.PushMessageHandler;
import net.melsafen.jhub.tracking.EventTracker;

public class NotificationHelper {

    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("NotifyUtil");
    /**
     * Names from social notifications already shown and not yet cleared. The key and value are the
     * same title, so a repeated name is stored once. Because it is a HashMap, the order in which
     * names are merged into the title is not defined.
     */
    private static HashMap<String, String> pendingSocialTitles = new HashMap<>();

    /**
     * Returns null when the playlist has no current item. Otherwise it builds, but does not post,
     * a notification with previous, play/pause and next buttons. As a side effect it replaces the
     * media session's metadata on API 21 and later.
     */
    public static Notification buildMediaNotification(PlaybackStateCompat playbackStateCompat, MediaSessionCompat mediaSession) {

        PlaybackState currentItem = PlaylistService.getInstance().getCurrentItem();
        if (currentItem == null) {
            return null;
        }
        Bitmap albumImage = null;
        Content content;
        // Any failure while looking up the content or cover, or while decoding the icon bytes, is
        // logged. The notification is then built without a large icon instead of failing.
        try {
            content = MediaService.getInstance().findContent(currentItem.getPosition());
            Cover cover = MediaService.getInstance().findCover(content);
            if (cover != null) {
                byte[] iconData = cover.getIconData();
                if (iconData != null) {
                    InputStream is = new ByteArrayInputStream(iconData);
                    albumImage = BitmapFactory.decodeStream(is);
                }
            }
        } catch (Throwable e) {
            log.error("unable to get album cover", e);
        }

        PendingIntent pendingIntent = null;
        // The tap target depends on the item's artist field. "MUSIC" opens the music screen and
        // "ABOOK" the audiobook screen. Any other value leaves pendingIntent null, so the
        // notification gets no content intent.
        if (currentItem.getArtist().equals("MUSIC")) {
            Intent launchIntent = ViewUtils.createMusicIntent(
                    JHubApp.me,
                    1,
                    currentItem.getPosition(),
                    "net.melsafen.jhub.jmediahub.STATUS"
            );
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so a
            // reused intent carries the current position rather than a stale one.
            pendingIntent = PendingIntent.getActivity(JHubApp.me, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (currentItem.getArtist().equals("ABOOK")) {
            Intent launchIntent = ViewUtils.createAudioBookIntent(
                    JHubApp.me,
                    1,
                    currentItem.getPosition(),
                    "net.melsafen.jhub.jmediahub.STATUS"
                );
            pendingIntent = PendingIntent.getActivity(JHubApp.me, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        int playPauseDrawableRes;
        Boolean isPlay;
        // Only STATE_PLAYING shows the pause icon and makes the notification ongoing. Every other
        // state, such as paused, stopped or buffering, shows the play icon and lets the user swipe
        // the notification away, with auto-cancel on.
        if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
            playPauseDrawableRes = (isLollipopOrLater() ? R.drawable.ic_pause_black : R.drawable.jm_btn_pause_ac);
            isPlay = true;
        } else {
            playPauseDrawableRes = (isLollipopOrLater() ? R.drawable.ic_play_arrow_black : R.drawable.jm_btn_play_ac);
            isPlay = false;
        }
        // Lollipop and later use the ic_ drawable set. Older versions use the jm_btn_ set, and the
        // same choice is made for every button.
        NotificationCompat.Action nextAction = new NotificationCompat.Action(isLollipopOrLater() ? R.drawable.ic_skip_next_de : R.drawable.jm_btn_next_ac, "", nextIntent());

        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(playPauseDrawableRes, "", playPauseIntent());
        NotificationCompat.Action prevAction = new NotificationCompat.Action(isLollipopOrLater() ? R.drawable.ic_skip_previous_de : R.drawable.jm_btn_prev_ac, "", previousIntent());

        // Only the channel id is given here. This method does not create the "Media Players"
        // channel, unlike the show methods, which create their channel through
        // getNotificationManager.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(JHubApp.me, "Media Players");

        builder.setSmallIcon(R.drawable.ic_notification);

        builder.setContentIntent(pendingIntent);
        // The notification title shows the item's url field and the text shows its title field.
        // The session metadata below uses the same pairing, with title as artist and url as title.
        builder.setContentTitle(currentItem.getUrl());
        builder.setContentText(currentItem.getTitle());
        builder.setSubText((CharSequence) "");

        // One dismiss PendingIntent serves as the delete intent for swipes and, on API 21 and
        // later, as the fourth close action.
        PendingIntent dismissPendingIntent = dismissIntent();
        builder.setDeleteIntent(dismissPendingIntent);

        // Order matters. setShowActionsInCompactView(0, 1, 2) picks actions by index, so previous,
        // play/pause and next appear in the compact view and the close action at index 3 does not.
        builder.addAction(prevAction);
        builder.addAction(playPauseAction);
        builder.addAction(nextAction);
        builder.setOngoing(isPlay);
        builder.setAutoCancel(!isPlay);
        if (albumImage != null) {
            builder.setLargeIcon(albumImage);
        }

        if (Build.VERSION.SDK_INT >= 17)
            builder.setShowWhen(false);

        if (Build.VERSION.SDK_INT >= 21) {
            // Apply the media style template
            final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getUrl())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0l)
                    .build();

            // The session metadata is overwritten every time the notification is rebuilt, so it
            // follows the current item.
            mediaSession.setMetadata(metadata);

            builder.addAction(new NotificationCompat.Action((R.drawable.ic_dialog_close_light), "", dismissPendingIntent));

            // 1 is the value of Notification.VISIBILITY_PUBLIC, so the full content is shown on
            // the lock screen.
            builder.setVisibility(1);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // The compact indices refer to the three actions added earlier. Changing their order
            // or count changes which buttons appear here.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            builder.setStyle(mediaStyle);

            if (albumImage != null) {
                // Tints the notification with the cover's dominant color. The fallback #403f4d is
                // used when Palette finds no dominant swatch.
                builder.setColor(Palette.from(albumImage).generate().getDominantColor(Color.parseColor("#403f4d")));
            }


        }

        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later, asks the system to fill the background with the color set
            // above. Without a cover, no color was set.
            builder.setColorized(true);
        }

        Notification notification = builder.build();


        return notification;
    }

    /**
     * Only the "Promotions" id gets IMPORTANCE_HIGH. Every other id, such as "Updates", "Errors"
     * or "Downloads", gets IMPORTANCE_LOW. The id doubles as the name shown to the user, and every
     * channel joins the group that getNotificationManager creates.
     */
    @TargetApi(26)
    private static NotificationChannel createChannel(Context context, String id) {
        NotificationChannel notificationChannel = null;

        switch (id) {
            case "Promotions":
                notificationChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_HIGH);
                break;
            default:
                notificationChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW);
                break;
        }

        // Configure the notification channel.
        notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.global_first_color));
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setGroup("NOTIFICATION_GROUP_ID");
        return notificationChannel;
    }

    /**
     * Called before every notify and cancel. On O and later it re-creates the group and the
     * channel each time. Creating a channel that already exists does not reset settings the user
     * changed, such as importance.
     */
    public static NotificationManager getNotificationManager(String id) {

        final NotificationManager notificationManager =
                (NotificationManager) JHubApp.me.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The group is created before the channel so that the channel's setGroup reference
            // points at an existing group.
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("NOTIFICATION_GROUP_ID",
                    "General"));
            notificationManager.createNotificationChannel(createChannel(JHubApp.me, id));
        }
        return notificationManager;
    }

    /**
     * Resets the merge state so the next social notification starts a fresh name list. It also
     * removes the posted social notification, which always uses the fixed id 1396115941 on "Social
     * Action".
     */
    public static void clearSocialPending() {
        pendingSocialTitles.clear();
        cancelNotification(1396115941, "Social Action");
    }

    /**
     * Getting the manager first ensures the channel with this id exists before notify on O and
     * later.
     */
    public static void showNotification(int nId, NotificationCompat.Builder notification, String id) {
        getNotificationManager(id).notify(nId, notification.build());
    }

    /**
     * Cancelling also goes through getNotificationManager, so on O and later it creates the
     * channel as a side effect.
     */
    private static void cancelNotification(int nId, String id) {
        getNotificationManager(id).cancel(nId);
    }

    /**
     * Returns without posting when shouldNotify rejects the call. When force is false and the
     * check passes, the current time is also recorded.
     */
    public static void showUpdateNotification(int updateCount, boolean force) {
        if (!shouldNotify(force))
            return;

        Context context = JHubApp.me;
        Intent downloadListActivity = new Intent(context, DownloadListActivity.class);
        downloadListActivity.putExtra("default_tab_index", 1);
        downloadListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 2 and issues a
        // new one with the current extras.
        PendingIntent intent = PendingIntent.getActivity(context, 2, downloadListActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "Updates");
        notification.setContentIntent(intent);

        // The count goes through TextFormatter.formatNumber as a string before the localized label
        // is appended. For example, 3 gives formatNumber("3") followed by a space and the
        // update_available text.
        notification.setTicker(TextFormatter.formatNumber(String.valueOf(updateCount)) + " " + context.getString(R.string.update_available));
        notification.setContentTitle(TextFormatter.formatNumber(String.valueOf(updateCount)) + " " + context.getString(R.string.update_available));
        notification.setContentText(context.getString(R.string.update_your_apps));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.update_your_apps));
        notification.setStyle(bigTextStyle);

        notification.setSmallIcon(R.drawable.ic_notification);
        notification.setAutoCancel(true);
        notification.setOngoing(false);
        notification.setNumber(updateCount);
        notification.setColor(ContextCompat.getColor(context, R.color.global_first_color));
        notification.setVisibility(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_bitmap));
        // The "upgrade all" action is added only when the stored preference string is exactly
        // "true".
        if(PreferenceStore.getStringPref(JHubApp.me, "PREFS_SHOW_UPDATE_ALL_IN_NOTIF").equals("true"))
        {
            Intent updateAllActivity = new Intent(context, DownloadListActivity.class);
            updateAllActivity.putExtra("LAUNCHED_BY_UPGRADE_ALL", true);
            updateAllActivity.putExtra("default_tab_index", 1);
            updateAllActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 3 keeps this PendingIntent separate from the content intent above. The
            // two Intents differ only in extras, and PendingIntent matching ignores extras.
            PendingIntent updateAllPendingIntent = PendingIntent.getActivity(context, 3, updateAllActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.addAction(R.drawable.title_ic_download_all, JHubApp.me.getString(R.string.upgrade_all), updateAllPendingIntent);
        }
        // The fixed id 4503 makes each update notification replace the previous one, and lets
        // cancelUpdateNotification remove it.
        showNotification(4503, notification, "Updates");
    }

    /**
     * notifyId is both the PendingIntent request code and the notification id. Errors with
     * different ids therefore stay separate, while the same id replaces the earlier one. A null
     * intent leaves the notification with no tap action.
     */
    public static void showErrorNotification(Context context, String title, String bigText, int smallImage, Intent intent, int notifyId) {
        PendingIntent pendingIntent = null;
        if (intent != null) {
            pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Errors");
        builder.setContentTitle(title);
        builder.setTicker(context.getResources().getString(R.string.parshub));
        // Re-posting with the same id updates the notification without sounding or vibrating
        // again.
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(smallImage);
        builder.setAutoCancel(true);
        builder.setContentText(bigText);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(bigText);
        builder.setStyle(bigTextStyle);
        builder.setOngoing(false);
        builder.setVisibility(1);
        builder.setColor(ContextCompat.getColor(context, R.color.global_first_color));
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        showNotification(notifyId, builder, "Errors");
    }

    /**
     * Merges the current name with the pending ones. Example: the map holds "A" and the new title
     * is "B". The loop builds "B, A, ", the substring trims it to "B, A", and the text switches to
     * the plural string. "B" is then stored.
     */
    public static void showSocialNotification(Intent intent, SonGcmData data, Bitmap largeIcon) {
        String title = data.getNotificationTitle();
        String text = JHubApp.me.getString(R.string._requests_following_you);
        if (pendingSocialTitles.size() > 0) {
            title = title + ", ";
            Iterator iterator = pendingSocialTitles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                title = title + (String) mentry.getValue() + ", ";
            }
            // Drops the trailing ", " left by the loop. Each appended name contributes exactly two
            // extra characters.
            title = title.substring(0, title.length() - 2);
            text = JHubApp.me.getString(R.string._requests_followings_you);
        }
        // The name is stored only after the title is built, so a new name does not appear twice in
        // its own notification.
        pendingSocialTitles.put(data.getNotificationTitle(), data.getNotificationTitle());
        // The fixed id 1396115941 makes each social notification replace the previous one. Passing
        // alert false and disableName false means no push tracking and no big picture.
        showGcmNotification(intent, data, title, text, largeIcon,
                false, false,
                1396115941, "Social Action");
    }

    /**
     * Posts nothing unless getNotify() is Boolean.TRUE, and null counts as false. title and text
     * fall back to default strings when null or empty.
     */
    public static void showGcmNotification(Intent intent, SonGcmData sonGcmData, String title,
                                           String text, Bitmap facebookAvatar, boolean alert,
                                           boolean disableName, int notificationId, String id) {
        if (sonGcmData.getNotify() == null
                || !sonGcmData.getNotify()) {
            return;
        }

        Context context = JHubApp.me;

        // The "view" event is tracked only when the caller passes alert and the payload's report
        // flag is true. A null report counts as false.
        if (alert
                && sonGcmData.getReport() != null
                && sonGcmData.getReport()) {
            EventTracker.trackPush(context, sonGcmData, "view");
        }

        if (TextUtils.isEmpty(title))
            title = context.getString(R.string.parshub);

        if (TextUtils.isEmpty(text))
            text = context.getString(R.string.featured_proposal_from_parshub);

        // -1 asks for a random id in [0, Integer.MAX_VALUE), so each such push gets its own
        // notification instead of replacing one.
        if (notificationId == -1)
            notificationId = new Random().nextInt(Integer.MAX_VALUE);

        // Using the notification id as the request code keeps each notification's content intent
        // separate. FLAG_UPDATE_CURRENT refreshes extras when the same id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
        builder.setContentIntent(contentIntent);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setColor(ContextCompat.getColor(context, R.color.global_first_color));
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (facebookAvatar != null) {
            builder.setLargeIcon(facebookAvatar);
        }

        // When disableName is true and a picture URL is present, the image is downloaded on the
        // calling thread and BigPictureStyle replaces the BigTextStyle set above. On an
        // IOException the bitmap stays null and the style is applied without a picture.
        if (disableName && sonGcmData.getPictureUrl() != null) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(sonGcmData.getPictureUrl()).getContent());
            } catch (IOException e) {
                e.printStackTrace();
            }
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(text);
            bigPictureStyle.bigPicture(bitmap);
            builder.setStyle(bigPictureStyle);
        }

        showNotification(notificationId, builder, id);
    }

    /**
     * A downloadCount of 1 formats the singular string with the title. Any other count uses the
     * plural string with the title and the remaining count. For example, 4 downloads pass
     * formatNumber("3").
     */
    public static void showDownloadCompleteNotification(String title, Integer downloadCount) {
        Context context = JHubApp.me;
        Intent downloadListActivity = new Intent(context, DownloadListActivity.class);
        downloadListActivity.putExtra("default_tab_index", 0);
        downloadListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1020 matches the notification id used below. FLAG_CANCEL_CURRENT replaces
        // any earlier intent with fresh extras.
        PendingIntent intent = PendingIntent.getActivity(context, 1020, downloadListActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String text;
        if (downloadCount == 1) {
            text = String.format(Locale.US, context.getString(R.string.download_completed), title);
        } else {
            text = String.format(Locale.US, context.getString(R.string.download_completed_more), title,
                    TextFormatter.formatNumber(String.valueOf(downloadCount - 1)));
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "Downloads");
        notification.setContentIntent(intent);
        notification.setTicker(text);
        notification.setContentTitle(text);
        notification.setContentText(context.getResources().getString(R.string.click_for_install));
        notification.setSmallIcon(R.drawable.ic_notification);
        notification.setOnlyAlertOnce(true);
        notification.setAutoCancel(true);
        notification.setOngoing(false);
        notification.setColor(ContextCompat.getColor(context, R.color.global_first_color));
        notification.setVisibility(1);
        // The fixed id 1020 means a later completion replaces this notification, and
        // cancelDownloadNotification removes it.
        showNotification(1020, notification, "Downloads");
    }

    /**
     * Returns false, even when forced, if the interval preference is the string "1". When force is
     * false, it compares the stored time with now in milliseconds. Example: last 1,000,000,
     * interval 3,600,000, now 2,000,000. The gap of 1,000,000 is under the interval, so the result
     * is false. With force true there is no time check and no timestamp update.
     */
    public static boolean shouldNotify(boolean force) {
        if (PreferenceStore.getStringPref(JHubApp.me, "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix").equals("1"))
            return false;

        if (!force) {
            String lastNotificationTimeString = PreferenceStore.getStringPref(JHubApp.me, "PREFS_LAST_NEW_APP_NOTIF");
            if (lastNotificationTimeString != null) {
                long lastNotificationTimeLong = Long.parseLong(lastNotificationTimeString);
                long restrictDurationLong = Long.parseLong(PreferenceStore.getStringPref(JHubApp.me, "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix"));
                // Math.abs makes the gap positive, so a stored time later than now, for example
                // after the clock moved back, also suppresses while within the interval.
                if (Math.abs(now() - lastNotificationTimeLong) < restrictDurationLong) {
                    return false;
                }
            }

            // The timestamp is written only when the check passes, so suppressed calls do not
            // extend the quiet window.
            PreferenceStore.putStringPref(JHubApp.me, "PREFS_LAST_NEW_APP_NOTIF", String.valueOf(now()));
        }
        return true;
    }

    /**
     * Starts PlaybackService with the dismiss action. Request code 3 differs from the codes of the
     * three playback buttons.
     */
    private static PendingIntent dismissIntent() {
        Intent intent = new Intent(JHubApp.me, PlaybackService.class);
        intent.setAction(
                "net.melsafen.jhub.jmediahub.DISMISS_NOTIFICATION_BY_USER");
        return PendingIntent.getService(JHubApp.me, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Uses the same gate as update notifications and shares their stored timestamp. Tapping starts
     * a service through PushMessageHandler's intent rather than an activity, and the fixed id 4502
     * lets a new post replace the old one.
     */
    public static void showMarketUpdateNotification(boolean force) {
        if (!NotificationHelper.shouldNotify(force))
            return;
        Context context = JHubApp.me;

        Intent notifyIntent = PushMessageHandler.createNotifyIntent(context);

        PendingIntent pendingIntent = PendingIntent.getService(context, 1, notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Market Update");
        builder.setContentIntent(pendingIntent);
        builder.setTicker(context.getString(R.string.new_jhub_available));
        builder.setContentTitle(context.getString(R.string.parshub));
        builder.setContentText(context.getString(R.string.new_jhub_available));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.new_jhub_available));
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setColor(ContextCompat.getColor(context, R.color.global_first_color));
        builder.setVisibility(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_bitmap));
        showNotification(4502, builder, "Market Update");
    }

    /**
     * Wall-clock milliseconds, the unit that shouldNotify stores and compares.
     */
    public static Long now() {
        return System.currentTimeMillis();
    }

    public static void cancelDownloadNotification() {
        cancelNotification(1020, "Downloads");
    }

    public static void cancelUpdateNotification() {
        cancelNotification(4503, "Updates");
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Each playback control targets PlaybackService with its own action and request code: 0 for
     * next, 1 for play/pause, 2 for previous and 3 for dismiss. FLAG_CANCEL_CURRENT issues a fresh
     * PendingIntent on every rebuild.
     */
    private static PendingIntent nextIntent() {
        Intent intent = new Intent(JHubApp.me, PlaybackService.class);
        intent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
        return PendingIntent.getService(JHubApp.me, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent playPauseIntent() {
        Intent intent = new Intent(JHubApp.me, PlaybackService.class);
        intent.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
        return PendingIntent.getService(JHubApp.me, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent previousIntent() {
        Intent intent = new Intent(JHubApp.me, PlaybackService.class);
        intent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
        return PendingIntent.getService(JHubApp.me, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
