/*
 * Constructors pass through to AppCompatButton. Those that receive an AttributeSet hand it to
 * ViewAttributeHelper.applyFont after super has applied the standard attributes.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose font comes from XML attributes through ViewAttributeHelper. The code-only constructor
 * applies none.
 */
public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context, attrs);
    }

    /**
     * A null attrs from a direct call is passed through unchanged, and its handling is left to
     * ViewAttributeHelper.
     */
    private void applyFont(Context context, AttributeSet attrs) {
        ViewAttributeHelper.applyFont(this, context, attrs);
    }
}
