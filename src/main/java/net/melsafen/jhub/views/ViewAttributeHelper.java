package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.StyleableAttrs;

/**
 * Applies the CustomView attributes of res/values/attrs.xml that any view may carry: a background
 * of cvBackgroundColor with a cvBorderColor border and cvCornerRadius corners, and cvHintColor on
 * a text view.
 */
public class ViewAttributeHelper {

    public static void applyAttributes(View view, Context context, AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomView);
        if (a.hasValue(0) || a.hasValue(1) || a.hasValue(2)) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(a.getColor(0, 0));
            if (a.hasValue(1))
                background.setStroke(Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)), a.getColor(1, 0));
            background.setCornerRadius(a.getDimension(2, 0));
            view.setBackground(background);
        }
        if (view instanceof TextView && a.hasValue(4))
            ((TextView) view).setHintTextColor(a.getColor(4, 0));
        a.recycle();
    }

    /** The app's sans face in the view's own style, then the attributes above. */
    public static void applyFont(TextView view, Context context, AttributeSet attrs) {
        Typeface typeface = view.getTypeface();
        view.setTypeface(JHubApp.me.getSansTypeface(), typeface != null ? typeface.getStyle() : Typeface.NORMAL);
        applyAttributes(view, context, attrs);
    }
}
