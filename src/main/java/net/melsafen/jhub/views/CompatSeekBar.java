/*
 * Seek bar that tints itself as CompatProgressBar does, from the theme accent color or CustomView
 * indices 5 to 8, and also tints the thumb from index 9. Each tint is applied only when its
 * drawable exists, and a color given as -1 counts as unset for the layers.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

import net.melsafen.jhub.StyleableAttrs;
import net.melsafen.jhub.charkhune.R;

public class CompatSeekBar extends AppCompatSeekBar {

    public CompatSeekBar(Context context) {
        super(context);
        applyTint(null);
    }

    public CompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(attrs);
    }

    public CompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(attrs);
    }

    public void applyTint(AttributeSet attrs) {
        int accentColorAttrId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.attr.colorAccent : R.attr.colorAccent;
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(accentColorAttrId, typedValue, true);
        int accentColor = typedValue.data;
        int progressColor = accentColor;
        int indeterminateColor = accentColor;
        int thumbColor = accentColor;
        int secondLayerProgress = -1;
        int firstLayerProgress = -1;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CustomView);
            // The thumb falls back to the accent color, not to the progress color.
            if (a.hasValue(9))
                thumbColor = a.getColor(9, accentColor);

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

        // getThumb() exists only from Jelly Bean, so older versions keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getThumb() != null)
            getThumb().mutate().setColorFilter(thumbColor, PorterDuff.Mode.SRC_ATOP);

        if (getIndeterminateDrawable() != null)
            getIndeterminateDrawable().mutate().setColorFilter(indeterminateColor, PorterDuff.Mode.SRC_ATOP);

        if (getProgressDrawable() != null) {
            getProgressDrawable().mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
            // Layer filters replace the whole-drawable filter on layers 0 and 1. Any other layers
            // keep the progress color.
            if (getProgressDrawable().mutate() instanceof LayerDrawable && (firstLayerProgress != -1 || secondLayerProgress != -1)) {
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

}
