/*
 * Starts the server before each test and delivers pushes in two steps. A RemoteMessage is built
 * into a c2dm RECEIVE intent and broadcast, and the same intent is handed to the Firebase
 * messaging service. Any UpdateNotifyService the broadcast started is then run from the recorded
 * starts. Each push waits until AsyncTask's queue has passed the service's work. The tests read
 * the resulting notifications, stored cloud messages, the analytics log, the download queue,
 * server registrations, and the stopped MessagingService.
 */
package net.melsafen.jhub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.AsyncTask;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.melsafen.cloud.MessagingService;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.util.CloudMessagingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** Push messages, delivered as Firebase delivers them, and what the app does with each. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set before each test and used by every helper to reach the shadow application.
     */
    Application app;

    /**
     * Runs before each test, so each one starts with the server serving the app.
     */
    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
    }

    /**
     * Delivers a push as Firebase does: a c2dm RECEIVE broadcast with the message's data (the
     * app's receiver hands it to UpdateNotifyService, run here), and the message handed to the
     * app's messaging service (JHubFirebaseMessagingService.handleIntent, where Firebase's
     * receiver delivers it).
     */
    void push(Bundle data) throws Exception {
        data.putString("from", "1234567890");
        // The id comes from the bundle's hash code, so separate pushes, each with its own Bundle,
        // normally carry different message ids.
        data.putString("google.message_id", "0:" + data.hashCode());
        Intent message = new RemoteMessage(data).toIntent().setAction("com.google.android.c2dm.intent.RECEIVE");
        app.sendBroadcast(message);
        // handleIntent is called directly on a created instance, the same entry point Firebase's
        // receiver uses.
        Robolectric.buildService(JHubFirebaseMessagingService.class).create().get().handleIntent(message);
        // A one-element array, because the lambda can only capture effectively final locals. Each
        // poll drains every recorded start, runs each UpdateNotifyService intent, and skips
        // intents with no component.
        boolean[] handled = {false};
        Wait.until(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                if (started.getComponent() != null && started.getComponent().getClassName().equals(UpdateNotifyService.class.getName())) {
                    // handleIntent runs the intent service's work on this thread, so it has run
                    // before the poll returns.
                    Robolectric.buildIntentService(UpdateNotifyService.class, started).create().handleIntent();
                    handled[0] = true;
                }
            return handled[0];
        });
        // The service hands the message to a task on AsyncTask's serial queue: a task queued after it runs once it has.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> done.set(true));
        Wait.until(done::get);
    }

    /**
     * Wraps the JSON under the "message" key that the data pushes here carry.
     */
    void push(String json) throws Exception {
        Bundle data = new Bundle();
        data.putString("message", json);
        push(data);
    }

    /**
     * The notifications the shadow notification manager holds at the moment of the call.
     */
    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messagePushIsNotifiedAndStored() throws Exception {
        // Because report is true, an analytics line with the id, action and product is expected in
        // the log.
        push("{\"id\":\"71\",\"action\":\"MESG\",\"notify\":true,\"report\":true,\"product\":\"Sale\",\"notificationTitle\":\"Spring sale\",\"notificationMessage\":\"Books at half price\"}");
        assertEquals(1, notifications().size());
        assertEquals("Spring sale", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Books at half price", AppService.getInstance().getCloudMessage("71").getNotificationMessage());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("push 71 MESG Sale received")));
    }

    @Test
    public void followPushesShareOneNotification() throws Exception {
        // Two follow pushes in turn: the shared notification's title lists the later title first,
        // joined by ", ".
        push("{\"id\":\"72\",\"action\":\"FNTF\",\"notify\":true,\"notificationTitle\":\"sara\"}");
        push("{\"id\":\"73\",\"action\":\"FNTF\",\"notify\":true,\"notificationTitle\":\"nima\"}");
        assertEquals(1, notifications().size());
        assertEquals("nima, sara", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string._requests_followings_you), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Follow requests are not kept as cloud messages.
        assertNull(AppService.getInstance().getCloudMessage("73"));
    }

    @Test
    public void installPushDownloadsFreeAppButNotUnpaidOne() throws Exception {
        // Content 101 is free and 102 is priced: only the first ends up in the download queue.
        push("{\"id\":\"74\",\"action\":\"INST\",\"contentType\":\"APP\",\"uuid\":101,\"product\":\"Notes\"}");
        assertNotNull(DownloadManager.getInstance().findDownload(101L));
        push("{\"id\":\"75\",\"action\":\"INST\",\"contentType\":\"APP\",\"uuid\":102,\"product\":\"Calculator\"}");
        assertNull(DownloadManager.getInstance().findDownload(102L));
    }

    @Test
    public void updatePushShowsTheUpdateNotification() throws Exception {
        // The update action posts a notification whose text is the update_your_apps string.
        push("{\"id\":\"76\",\"action\":\"FUPDA\"}");
        assertEquals(app.getString(R.string.update_your_apps), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrationReachesServerAndIsRenewedWhenForgotten() throws Exception {
        CloudMessagingHelper.initCloudMessaging();
        // Registration runs asynchronously, so the id is polled until it is set.
        Wait.until(() -> CloudMessagingHelper.getRegistrationId() != null);
        String first = CloudMessagingHelper.getRegistrationId();
        assertTrue(StubServer.registrations.containsKey(first));
        // The server forgot it (185) and the last update is old: a new registration is made.
        StubServer.registrations.remove(first);
        // A time of 0 makes the last update count as old; commit writes synchronously, so the next
        // init reads it.
        app.getSharedPreferences("JHubApp", Context.MODE_PRIVATE).edit().putLong("registration_id_time", 0).commit();
        CloudMessagingHelper.initCloudMessaging();
        // Waits for an id that differs from the first, which shows a new registration was made.
        Wait.until(() -> CloudMessagingHelper.getRegistrationId() != null && !CloudMessagingHelper.getRegistrationId().equals(first));
        String second = CloudMessagingHelper.getRegistrationId();
        assertTrue(StubServer.registrations.containsKey(second));

        // The server's "$check" probe says pushes reach the device: the socket client stops.
        Bundle check = new Bundle();
        // Sent as a notification payload titled "$check" rather than under "message"; no
        // notification may come of it.
        check.putString("gcm.n.e", "1");
        check.putString("gcm.n.title", "$check");
        push(check);
        Intent[] stopped = {null};
        // One-element array for the lambda; the stopped-service queue is polled until a stop is
        // recorded.
        Wait.until(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(MessagingService.class.getName(), stopped[0].getComponent().getClassName());
        assertTrue(notifications().isEmpty());
    }
}
