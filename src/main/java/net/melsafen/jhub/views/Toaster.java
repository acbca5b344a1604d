package net.melsafen.jhub.views;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

    /** A toast of the text in the given colours, placed by gravity (e.g. Gravity.TOP). */
    public static Toast makeColoredText(Context context, CharSequence text, int duration, int gravity, int backgroundColorRes,
                                        int textColorRes) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(context, textColorRes));
        view.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        view.setPadding(24, 16, 24, 16);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(gravity, 0, 0);
        return toast;
    }
}
