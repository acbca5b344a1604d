package stubs.server;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the app's messaging server (ServerUrls.getMessagingUrl, ws/messaging), which
 * can't be had: a WebSocket server on 127.0.0.1 that relays each text message a member sends to
 * every other connected member.
 */
public final class MessagingRelay extends WebSocketServer {

    private static MessagingRelay relay;

    private MessagingRelay() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts the relay once and returns its base URL (http://127.0.0.1:port/), as the app's host is written. */
    public static synchronized String open() throws Exception {
        if (relay == null) {
            relay = new MessagingRelay();
            relay.setReuseAddr(true);
            relay.start();
            while (relay.getPort() == 0)
                Thread.sleep(10);
        }
        return "http://127.0.0.1:" + relay.getPort() + "/";
    }

    /** How many members are connected. */
    public static int members() {
        return relay == null ? 0 : relay.getConnections().size();
    }

    /** Sends a chat event of the stand-in server to every connected member. */
    static void send(String text) {
        if (relay != null)
            relay.broadcast(text);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        for (WebSocket member : getConnections())
            if (member != conn)
                member.send(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
