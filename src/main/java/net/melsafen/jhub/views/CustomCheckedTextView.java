/*
 * A checked text view that uses the app's sans typeface from JHubApp.me, in bold or regular
 * depending on the android:textStyle value read from the layout. The one-argument constructor
 * reads no attributes, so textStyle keeps its initial value.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import net.melsafen.jhub.JHubApp;

public class CustomCheckedTextView extends AppCompatCheckedTextView {

    private String textStyle = "";


    public CustomCheckedTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTextStyle(attrs);
        applyTypeface();
    }

    public CustomCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTextStyle(attrs);
        applyTypeface();
    }

    /**
     * Runs last in every constructor, after readTextStyle has had its chance to set textStyle.
     */
    private void applyTypeface() {
        if ((textStyle != null) && (textStyle.equals("")))
            setTypeface(JHubApp.me.getSansTypeface(), Typeface.BOLD);
        else
            setTypeface(JHubApp.me.getSansTypeface());
    }

    /**
     * The raw value is read from the android namespace; it is null when the layout leaves
     * textStyle out, and that null replaces the initial empty string.
     */
    private void readTextStyle(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    }

}
