package net.melsafen.jhub.social;

import static net.melsafen.jhub.social.SocialTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melsafen.cloud.MessagingService;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.ChatRoomActivity;
import net.melsafen.jhub.util.CloudMessagingHelper;

import stubs.server.MessagingRelay;
import stubs.server.StubServer;

/** The chat room, joined on the app's cloud connection, its messages relayed to the members. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.textChat)).getText().toString();
    }

    /**
     * Signs in, registers the device for cloud messages and, as the dashboard does, tells the cloud
     * source receiver that no push service reaches the device: it starts the messaging service,
     * whose client connects to the relay.
     */
    static ServiceController<MessagingService> connect() throws Exception {
        signIn("09120000001", "reader1");
        CloudMessagingHelper.initCloudMessaging();
        Wait.until(() -> CloudMessagingHelper.getRegistrationId() != null);
        int members = MessagingRelay.members();
        CloudMessagingHelper.broadcastSource(CloudMessagingHelper.SOURCE_UNREGISTERED);
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && MessagingService.class.getName().equals(i.getComponent().getClassName())));
        Intent start;
        do
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!MessagingService.class.getName().equals(start.getComponent().getClassName()));
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, start).create().startCommand(0, 1);
        Wait.until(() -> MessagingRelay.members() > members);
        return service;
    }

    @Test
    public void joinSendAndSeeItRelayed() throws Exception {
        // The app's cloud client and another member, both on the messaging relay.
        ServiceController<MessagingService> cloud = connect();
        String relay = MessagingRelay.open().replace("http", "ws");
        List<String> other = new CopyOnWriteArrayList<>();
        WebSocketClient member = new WebSocketClient(new URI(relay)) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { other.add(m); }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(member.connectBlocking());

        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class).setup();
        ChatRoomActivity chat = controller.get();
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Signed in: the account's token is fetched, then the room joined; the others hear of it.
        Wait.until(() -> list.getChildCount() == 2);
        assertEquals(chat.getString(R.string.join_to_chat), row(list, 1));
        Wait.until(() -> !other.isEmpty());
        assertTrue(other.get(0).contains("\"id\":-1") && other.get(0).contains("reader1"));

        ((EditText) chat.findViewById(R.id.message_input)).setText("hello room");
        chat.findViewById(R.id.btnSendMessage).performClick();
        // The other member gets the message; the sender's row is paired with the server's echo.
        Wait.until(() -> other.size() == 2 && list.getChildCount() == 3 && list.getChildAt(2).findViewById(R.id.textChat).getAlpha() == 1f);
        assertTrue(other.get(1).contains("hello room") && other.get(1).contains("reader1"));
        assertEquals("hello room", row(list, 2));
        assertEquals("hello room", StubServer.chatLog.get(StubServer.chatLog.size() - 1).getAsJsonObject("body").get("text").getAsString());

        // Leaving the screen leaves the room.
        controller.pause();
        Wait.until(() -> other.size() == 3);
        assertTrue(other.get(2).contains("\"id\":-2"));
        controller.stop().destroy();
        cloud.destroy();
        member.closeBlocking();
    }

    /** Killed and started again by the system, which hands a sticky service no intent, the service connects again. */
    @Test
    public void stickyRestartConnectsAgain() throws Exception {
        signIn("09120000001", "reader1");
        CloudMessagingHelper.initCloudMessaging();
        Wait.until(() -> CloudMessagingHelper.getRegistrationId() != null);
        int members = MessagingRelay.members();
        ServiceController<MessagingService> restarted = Robolectric.buildService(MessagingService.class).create();
        restarted.get().onStartCommand(null, 0, 1);
        Wait.until(() -> MessagingRelay.members() > members);
        restarted.destroy();
    }

    /** A join the server refuses (an unknown registration: 190) says why on a row whose tap joins again. */
    @Test
    public void refusedJoinShowsWhyAndRetries() throws Exception {
        ServiceController<MessagingService> cloud = connect();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("JHubApp", Context.MODE_PRIVATE);
        String regId = CloudMessagingHelper.getRegistrationId();
        prefs.edit().putString("registration_id", "unknown-registration").commit();
        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class).setup();
        ChatRoomActivity chat = controller.get();
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        Wait.until(() -> list.getChildCount() == 2);
        assertEquals(chat.getString(R.string.cloud_no_service) + " - Unknown registration", row(list, 1));

        prefs.edit().putString("registration_id", regId).commit();
        list.getChildAt(1).performClick();
        Wait.until(() -> list.getChildCount() == 3);
        assertEquals(chat.getString(R.string.join_to_chat), row(list, 2));
        controller.pause().stop().destroy();
        cloud.destroy();
    }
}
