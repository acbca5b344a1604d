/*
 * A text view that uses the app's sans typeface from JHubApp.me, in bold when the layout's
 * android:textStyle reads "0x1" and in regular otherwise. The one-argument constructor keeps
 * textStyle as an empty string, which gives the regular typeface.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import net.melsafen.jhub.JHubApp;

public class CustomTextView extends AppCompatTextView {

    private String textStyle = "";

    public CustomTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTextStyle(attrs);
        applyTypeface();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTextStyle(attrs);
        applyTypeface();
    }

    /**
     * The value is the raw attribute string, which is why the check in applyTypeface compares it
     * with "0x1" and not with "bold".
     */
    private void readTextStyle(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    }

    private void applyTypeface() {
        // A layout's textStyle="bold" reads as its flag value, 0x1.
        if ((textStyle != null) && (textStyle.equals("0x1")))
            setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
        else
            setTypeface(JHubApp.me.getSansTypeface());
    }

}
