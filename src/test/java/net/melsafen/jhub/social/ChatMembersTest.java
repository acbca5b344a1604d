/*
 * A Robolectric test that connects the app to the messaging relay, opens ChatRoomActivity on a
 * 360x700dp screen and checks that its drawer lists the signed-in member. The relay's member count
 * is read before the messaging service starts, so a later wait can tell when the app's client has
 * joined. Robolectric only records service starts, so the MessagingService start is found in the
 * queue and run through a ServiceController. The drawer listener added by the test lets it wait
 * for the close before opening the drawer again.
 */
package net.melsafen.jhub.social;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.seen;
import static net.melsafen.jhub.host.Screen.sized;
import static net.melsafen.jhub.host.Screen.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import net.melsafen.cloud.MessagingService;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jstore.activity.ChatRoomActivity;
import net.melsafen.jhub.util.CloudMessagingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.server.MessagingRelay;

/** The chat room's drawer lists the room's members. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h700dp")
public class ChatMembersTest {

    @Test
    public void theDrawerListsTheMembers() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
        SocialTest.signIn("09122300003", "chatter23");
        // The app's cloud connection, as ChatTest.connect makes it.
        CloudMessagingHelper.initCloudMessaging();
        Wait.until(() -> CloudMessagingHelper.getRegistrationId() != null);
        // Member count before connecting; the wait further down passes once the service's client
        // adds one.
        int members = MessagingRelay.members();
        // Telling the source receiver that no push service reaches the device leads the app to
        // start MessagingService.
        CloudMessagingHelper.broadcastSource(CloudMessagingHelper.SOURCE_UNREGISTERED);
        Intent[] start = new Intent[1];
        // Takes starts off the queue until a MessagingService one appears, skipping others; start
        // is an array so the lambda can hand the found intent out.
        Wait.until(() -> (start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && MessagingService.class.getName().equals(start[0].getComponent().getClassName()));
        // Runs the recorded start with start id 1, which connects the service's client to the
        // relay.
        ServiceController<MessagingService> cloud = Robolectric.buildService(MessagingService.class, start[0]).create().startCommand(0, 1);
        Wait.until(() -> MessagingRelay.members() > members);

        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class).setup().visible();
        ChatRoomActivity chat = controller.get();
        View refresh = chat.findViewById(R.id.btnRefresh);
        // The refresh button must be laid out and enabled before a tap on it can open the drawer.
        Wait.until(() -> drawn(chat) && sized(refresh) && refresh.isEnabled());
        // The drawer loads its members as it closes (ChatRoomActivity's drawer listener): opened, closed with back, opened again.
        boolean[] closed = new boolean[1];
        // Flags the close so the second opening waits for the first close, the step that loads the
        // members.
        chat.getDrawer().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                closed[0] = true;
            }
        });
        tap(refresh);
        Wait.until(() -> drawn(chat) && chat.getDrawer().isDrawerOpen(Gravity.LEFT));
        chat.onBackPressed();
        Wait.until(() -> drawn(chat) && closed[0]);
        tap(refresh);
        // The member list fragment in R.id.myHub must show the signed-in user's name.
        Wait.until(() -> drawn(chat) && chat.getDrawer().isDrawerOpen(Gravity.LEFT) && seen(chat.getSupportFragmentManager()
                .findFragmentById(R.id.myHub).getView()).contains("chatter23"));
        // Ends the activity and the messaging service this test started.
        controller.pause().stop().destroy();
        cloud.destroy();
    }
}
