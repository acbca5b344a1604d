// Stand-in for the vendor analytics (sdk.core.analytics): sends nothing; each event goes to the
// log (tag "Analytics") in place of the vendor's server.
package sdk.core.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    public static void trackObject(Context context, Object obj) {
        Log.i("Analytics", "object " + obj.getClass().getName());
    }

    public static void trackEvent(Context context, String subject, Long value, Object extra1, Object extra2) {
        Log.i("Analytics", "event " + subject + " " + value);
    }

    public static void trackPush(Context context, long id, String action, String label, String campaignType) {
        Log.i("Analytics", "push " + id + " " + action + " " + label + " " + campaignType);
    }

    public static void trackError(Context context, Throwable err) {
        Log.i("Analytics", "error " + err);
    }
}
