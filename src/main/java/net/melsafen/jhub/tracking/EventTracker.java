/*
 * Static helpers that forward app events, objects, push notifications and errors to the Analytics
 * SDK. Events and push failures are logged through a shared logger.
 */
package net.melsafen.jhub.tracking;

import android.content.Context;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.util.ViewUtils;

import sdk.core.analytics.Analytics;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;

public class EventTracker {

    private static Logger logger = LoggerFactory.getInstance().getLogger("JhubTrackHelper");

    public static void trackObject(Context context, Object obj) {
        Analytics.trackObject(context, obj);
    }

    public static void trackEvent(Context context, String subject) {
        logger.debug("trackEvent: " + subject);
        // A plain event is sent as an event with a null value.
        trackEventWithValue(context, subject, null);
    }

    public static void trackEventWithValue(Context context, String subject, Long val) {
        Analytics.trackEvent(context, subject, val, null, null);
    }

    public static void trackPush(Context context, SonGcmData gcmData, String extCampaignType) {
        try {
            // The push id must parse as a long. A null or non-numeric id throws
            // NumberFormatException, which is caught and logged instead of being thrown to the
            // caller.
            Analytics.trackPush(context, Long.parseLong(gcmData.getId()), gcmData.getAction(), ViewUtils.getTrackingLabel(gcmData), extCampaignType);
        } catch (Exception e) {
            logger.error("Unable to Track push Event", e);
        }
    }

    public static void trackError(Throwable err) {
        // Uses the application instance as context, so callers pass none.
        Analytics.trackError(JHubApp.me, err);
    }
}
