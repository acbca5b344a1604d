/*
 * Receives Firebase Cloud Messaging intents, passing most callbacks straight to the Firebase base
 * class while intercepting one kind of notification. handleIntent reads the title and body of a
 * notification payload, localized with the app's resources. A "$check" title triggers a
 * SOURCE_REGISTERED broadcast through CloudMessagingHelper and stops there, so no notification is
 * shown for it. Every other intent, whether a notification or data-only, goes on to the base
 * handleIntent.
 */
package net.melsafen.jhub.service;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.util.CloudMessagingHelper;

public class JHubFirebaseMessagingService extends FirebaseMessagingService {

    LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("JHubFirebaseMessagingService");

    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        return super.getStartCommandIntent(intent);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    /**
     * Only logs that a token arrived; the token value is neither logged nor stored here.
     */
    @Override
    public void onNewToken(String s) {
        logger.debug("FCM token received");
    }

    @Override
    public void handleIntent(Intent intent) {
        logger.debug("Receive fcm");

        // Any exception raised while reading the payload or inside the base handler is swallowed,
        // so the intent is dropped without a log entry.
        try {
            Bundle data = intent.getExtras();

            // Data-only messages skip this block and go straight to the base handler.
            if (NotificationParams.isNotification(data)) {
                NotificationParams fcmMsg = new NotificationParams(data);
                // Package name and resources come from the shared JHubApp.me instance and are used
                // to resolve localized title and body keys.
                String packageName = JHubApp.me.getPackageName();
                Resources resources = JHubApp.me.getResources();

                String s = fcmMsg.getPossiblyLocalizedString(resources, packageName, "gcm.n.title");
                String t = fcmMsg.getPossiblyLocalizedString(resources, packageName, "gcm.n.body");

                logger.debug(s + " " + t);

                // a "$check" title is a probe from the server, not a notification to show
                if ("$check".equals(s)) {
                    CloudMessagingHelper
                            .broadcastSource(CloudMessagingHelper.SOURCE_REGISTERED);
                    return;
                }

            }
            // Reached for every intent except the probe, so ordinary notifications are still
            // handled and displayed by Firebase.
            super.handleIntent(intent);
        } catch (Exception e) {
        }
    }
}
