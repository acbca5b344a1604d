/*
 * ProgressBar that tints its drawables when built. It uses the theme's accent color, or overrides
 * from StyleableAttrs.CustomView: index 5 for indeterminate, 7 for progress, and 6 and 8 for the
 * first and second layers of a layered progress drawable. applyTint is public and can be called
 * again with other attributes.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import net.melsafen.jhub.StyleableAttrs;
import net.melsafen.jhub.charkhune.R;

public class CompatProgressBar extends ProgressBar {

    public CompatProgressBar(Context context) {
        super(context);
        applyTint(null);
    }

    public CompatProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(attrs);
    }

    public CompatProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompatProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTint(attrs);
    }

    public void applyTint(AttributeSet attrs) {
        // android.R.attr.colorAccent exists only from Lollipop, so older versions resolve the
        // app's own colorAccent attribute.
        int accentColorAttrId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorAccent : R.attr.colorAccent;
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(accentColorAttrId, typedValue, true);
        // Holds the color when the attribute resolves to a color value.
        int accentColor = typedValue.data;
        int progressColor = accentColor;
        int indeterminateColor = accentColor;
        // -1 marks a layer color as unset. Opaque white is also -1 (0xFFFFFFFF), so a white layer
        // color leaves that layer as it is.
        int secondLayerProgress = -1;
        int firstLayerProgress = -1;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CustomView);
            if (a.hasValue(5))
                indeterminateColor = a.getColor(5, accentColor);

            if (a.hasValue(7))
                progressColor = a.getColor(7, accentColor);

            if (a.hasValue(6))
                firstLayerProgress = a.getColor(6, -1);

            if (a.hasValue(8))
                secondLayerProgress = a.getColor(8, -1);

            a.recycle();
        }

        // mutate() gives this bar its own drawable state, so the filter does not tint other views
        // sharing the resource. SRC_ATOP paints the color only over the drawable's opaque pixels.
        if (getIndeterminateDrawable() != null)
            getIndeterminateDrawable().mutate().setColorFilter(indeterminateColor, PorterDuff.Mode.SRC_ATOP);

        if (getProgressDrawable() != null) {
            getProgressDrawable().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
            // Layer colors go on after the whole-drawable filter, and only when the progress
            // drawable is a LayerDrawable and at least one layer color was given.
            if (getProgressDrawable().mutate() instanceof LayerDrawable & (firstLayerProgress != -1 || secondLayerProgress != -1)) {
                LayerDrawable mDrawableForeground = ((LayerDrawable) getProgressDrawable().mutate());
                if (firstLayerProgress != -1)
                    try {
                        mDrawableForeground.getDrawable(0).setColorFilter(firstLayerProgress, PorterDuff.Mode.SRC_ATOP);
                    } catch (Exception e) {
                    }
                if (secondLayerProgress != -1)
                    try {
                        mDrawableForeground.getDrawable(1).setColorFilter(secondLayerProgress, PorterDuff.Mode.SRC_ATOP);
                    } catch (Exception e) {
                    }
            }
        }
    }

    /**
     * Unlike applyTint, this expects an indeterminate drawable to be present.
     */
    public void setIndeterminateTintColor(int color) {
        getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Expects a progress drawable. This replaces the filter on the whole drawable but not any
     * layer filters set before.
     */
    public void setProgressTintColor(int color) {
        getProgressDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
