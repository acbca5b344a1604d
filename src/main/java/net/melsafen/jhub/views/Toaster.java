package net.melsafen.jhub.views;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the app's toasts; the message is shown on the application context so it outlives the screen.
 */
public class Toaster {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int textRes, int duration) {
        return makeText(context, context.getText(textRes), duration);
    }
}
