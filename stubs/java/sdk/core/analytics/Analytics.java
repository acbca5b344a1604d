// Stand-in for the vendor analytics (sdk.core.analytics): records and sends nothing.
package sdk.core.analytics;

import android.content.Context;

public class Analytics {
    public static void trackObject(Context context, Object obj) {
    }

    public static void trackEvent(Context context, String subject, Long value, Object extra1, Object extra2) {
    }

    public static void trackPush(Context context, long id, String action, String label, String campaignType) {
    }

    public static void trackError(Context context, Throwable err) {
    }
}
