package net.melsafen.cloud;

import android.content.Intent;

import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonMessage;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.UpdateNotifyService;
import net.melsafen.jhub.util.BroadcastHelper;

/**
 * The socket client of MessagingService: each text message is a push message (JSON) handed to
 * UpdateNotifyService; once open, the service's ping timer is started.
 */
public class CloudClient extends WebSocketClient {

    private static final LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("CloudClient");

    private static volatile boolean connected;

    /** Whether the socket client is open. */
    public static boolean isConnected() {
        return connected;
    }

    public CloudClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        connected = true;
        BroadcastHelper.sendBroadcast("net.melsafen.cloud.MessagingClient.CONNECT");
        BroadcastHelper.sendBroadcast("net.melsafen.cloud.MessagingClient.TIMER");
    }

    @Override
    public void onMessage(String message) {
        // A frame with no push action is a chat event (SonMessage), offered to the chat room.
        if (!JsonParser.parseString(message).getAsJsonObject().has("action")) {
            Intent intent = new Intent("net.melsafen.cloud.MessagingClient.EVENT_MESSAGE");
            JHubApp.me.sendOrderedBroadcast(intent.putExtra("message", JSonService.gson().fromJson(message, SonMessage.class)), JHubApp.me.getReceiverPermission());
            return;
        }
        JHubApp.me.startService(new Intent(JHubApp.me, UpdateNotifyService.class).putExtra("message", message));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        connected = false;
        BroadcastHelper.sendBroadcast("net.melsafen.cloud.MessagingClient.DISCONNECT");
        log.info("closed " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        log.warn("socket error", ex);
    }
}
