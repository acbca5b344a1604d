/*
 * Keeps a WebSocket client connected to the messaging URL from a background daemon thread, which
 * connects when no client exists and discards the client once it is fully closed, checking every
 * 10 seconds. A broadcast receiver (re)starts a Timer that pings the open connection at the period
 * carried in the broadcast. The worker thread, run flag, client and timer are static and are
 * touched by the main thread, the worker and the timer thread without locking. onStartCommand
 * registers the receiver and starts the worker only if none exists. onDestroy and onTaskRemoved
 * both call shutdown to tear all of this down.
 */
package net.melsafen.cloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.java_websocket.drafts.Draft_6455;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.ViewUtils;
import app.download.logging.LoggerFactory;

public class MessagingService extends Service {

    protected LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger(MessagingService.class.getSimpleName());

    /**
     * Volatile because the main thread writes these while the worker thread reads them in its
     * loop.
     */
    private static volatile Thread workerThread;
    private static volatile boolean running = false;

    /**
     * True from the start command that launches the worker until shutdown clears it.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Static, so a recreated service instance reuses or replaces the same client and timer.
     */
    private static CloudClient client;
    private static Timer timer;

    public MessagingService() {

    }

    /**
     * Registered in onStartCommand and unregistered in shutdown.
     */
    private TimerReceiver timerReceiver = new TimerReceiver();

    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "net.melsafen.cloud.MessagingClient.TIMER":
                    // Cancels any earlier timer, so each broadcast replaces the ping schedule
                    // instead of adding a second one.
                    if (timer != null) {
                        timer.purge();
                        timer.cancel();
                    }
                    timer = new Timer();

                    // Pings the open connection every ack period
                    long _ackPeriod = intent.getLongExtra("ackPeriod", 180000);
                    // The first ping waits one full period, then repeats; with the default of
                    // 180000 ms that is every 3 minutes.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            // Runs on the timer thread while the worker may be replacing the
                            // client, so it pings only when a client exists and is open.
                            if (client != null) {
                                if (client.isOpen()) {
                                    client.sendPing();
                                }
                            }
                        }
                    }, _ackPeriod, _ackPeriod);
                    break;
            }
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shutdown();
    }

    private void shutdown() {
        // Cleared before the interrupt, so the worker exits its loop even if the interrupt only
        // cuts short its sleep.
        running = false;
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        ViewUtils.unregisterReceiverSafely(this, timerReceiver);

        if (timer != null) {
            timer.purge();
            timer.cancel();
        }

        // Waits for the close to finish; any failure is logged as a warning and the client is
        // still dropped below.
        try {
            if (client != null)
                client.closeBlocking();
        } catch (Throwable tt) {
            log.warn("Unable to Stop Service. but it's ok!", tt);
        }
        // Clearing the client lets a later start build a fresh connection.
        client = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // A sticky restart delivers a null intent, and reconnects the same way.
        this.registerReceiver(timerReceiver, new IntentFilter("net.melsafen.cloud.MessagingClient.TIMER"), JHubApp.me.getReceiverPermission(), null);

        // Only one worker is started, however many start commands arrive.
        if (workerThread == null) {
            running = true;
            workerThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Recreates and reconnects the client whenever it has closed
                    while (running) {
                        // If the URI is invalid the client stays null and is retried on the next
                        // pass; if the connect fails, the client stays set and the closed check
                        // below removes it.
                        if (client == null)
                            try {

                                client = new CloudClient(new URI(ServerUrls.getMessagingUrl()), new Draft_6455());
                                client.connectBlocking();

                            } catch (URISyntaxException | InterruptedException e) {
                            }
                        Thread.yield();

                        // Discards the client only when fully closed, so the next pass creates a
                        // new one.
                        if (client != null && client.isClosed() && !(client.isClosing() || client.isOpen())) {
                            client = null;
                        }

                        try {
                            // Sets the reconnect delay: a dropped connection is replaced within
                            // about 10 seconds.
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            // Shutdown's interrupt lands here; the loop then sees running is false
                            // and ends.
                            log.error("Sleep failed", e);
                        }
                    }
                }
            });
            // Daemon, so this thread alone does not keep the process alive.
            workerThread.setDaemon(true);
            workerThread.start();
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Removing the app's task stops the loop and closes the connection just like destruction
        // does.
        shutdown();
    }

}
