// Stand-in for the floating-window library's StandOutWindow (wei.mark.standout, under the names the
// callers use): a Service that shows each id's window, the subclass's view over other apps, with a
// notification while any is open, hands it data, and closes it.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class a extends Service {
    private final SparseArray<wei.mark.standout.e.b_2> windows = new SparseArray<>();

    /** Window layout: x == Integer.MAX_VALUE puts it at the right edge. */
    public static class b_2 extends WindowManager.LayoutParams {
        public b_2(int id, int width, int height, int x, int y) {
            super(width, height, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | (x == Integer.MAX_VALUE ? Gravity.RIGHT : Gravity.LEFT);
            this.x = x == Integer.MAX_VALUE ? 0 : x;
            this.y = y;
        }
    }

    private static Intent intent(Context context, Class<? extends a> cls, String action, int id) {
        return new Intent(context, cls).setAction(action).putExtra("id", id);
    }

    /** Shows window id. */
    public static void c(Context context, Class<? extends a> cls, int id) {
        context.startService(intent(context, cls, "SHOW", id));
    }

    /** Closes every window of cls. */
    public static void a(Context context, Class<? extends a> cls) {
        context.startService(intent(context, cls, "CLOSE_ALL", 0));
    }

    /** The intent that closes window id. */
    public static Intent a(Context context, Class<? extends a> cls, int id) {
        return intent(context, cls, "CLOSE", id);
    }

    /** Sends data to window toId of toCls. */
    public static void b(Context context, Class<? extends a> toCls, int toId, int requestCode, Bundle data,
            Class<? extends a> fromCls, int fromId) {
        context.startService(intent(context, toCls, "DATA", toId).putExtra("requestCode", requestCode)
                .putExtra("data", data).putExtra("fromCls", fromCls).putExtra("fromId", fromId));
    }

    /** The layout of window id. */
    public abstract b_2 a(int id, wei.mark.standout.e.b_2 window);

    /** Puts window id's view into frame. */
    public abstract void a(int id, FrameLayout frame);

    /** The notification icon. */
    public abstract int b();

    /** Data sent to window id. */
    public void a(int id, int requestCode, Bundle data, Class<? extends a> fromCls, int fromId) {
    }

    /** Called before window id closes; true keeps it open. */
    public boolean c(int id, wei.mark.standout.e.b_2 window) {
        return false;
    }

    public int e(int id) {
        return 0;
    }

    /** The notification's tap intent (a service intent), or null. */
    public Intent g(int id) {
        return null;
    }

    /** A double tap on a window. */
    public void g() {
    }

    /** The notification's text. */
    public String h(int id) {
        return null;
    }

    /** The notification's title. */
    public String i(int id) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = intent == null ? 0 : intent.getIntExtra("id", 0);
        switch (intent == null ? "" : String.valueOf(intent.getAction())) {
            case "SHOW":
                show(id);
                break;
            case "CLOSE":
                b(id);
                break;
            case "CLOSE_ALL":
                for (int n = windows.size() - 1; n >= 0; n--)
                    b(windows.keyAt(n));
                break;
            case "DATA":
                a(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
                        (Class<? extends a>) intent.getSerializableExtra("fromCls"), intent.getIntExtra("fromId", 0));
                break;
        }
        if (windows.size() == 0)
            stopSelf();
        return START_NOT_STICKY;
    }

    private void show(int id) {
        if (windows.get(id) != null)
            return;
        wei.mark.standout.e.b_2 window = new wei.mark.standout.e.b_2(this);
        a(id, (FrameLayout) window);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, a(id, window));
        windows.put(id, window);

        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(b())
                .setContentTitle(i(id)).setContentText(h(id));
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("standout", getClass().getSimpleName(), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("standout");
        }
        Intent tap = g(id);
        if (tap != null)
            builder.setContentIntent(PendingIntent.getService(this, id, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        startForeground(1, builder.build());
    }

    /** Closes window id, and the service with the last one. */
    public void b(int id) {
        wei.mark.standout.e.b_2 window = windows.get(id);
        if (window == null || c(id, window))
            return;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
        windows.remove(id);
        if (windows.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }
}
