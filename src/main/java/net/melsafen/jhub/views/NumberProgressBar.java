/*
 * Lets the platform draw the horizontal bar, then paints one fixed text over its right end. The
 * text stays the same as progress changes. Setters that change the text or its colour call
 * invalidate() so the bar redraws.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar with a fixed text (a mark) drawn at its end.
 */
public class NumberProgressBar extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String staticText = "";

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // Scaled density times 12 gives a 12sp text size, which follows the user's font scale.
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
    }

    public void setStaticText(String text) {
        staticText = text;
        invalidate();
    }

    public void setReachedBarColor(int color) {
        // Colours only the filled part of the bar through the progress tint list.
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setProgressTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The x position puts the text's right edge on the bar's right edge. The y position is an
        // approximate vertical centre for the baseline: height 40 with text size 24 gives baseline
        // 32.
        canvas.drawText(staticText, getWidth() - paint.measureText(staticText), (getHeight() + paint.getTextSize()) / 2, paint);
    }
}
