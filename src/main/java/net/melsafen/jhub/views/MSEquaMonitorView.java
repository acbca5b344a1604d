/*
 * Draws the current levels of five equalizer bands as one filled, rounded shape over a grid of
 * guide lines. setEqualizer stores the equalizer and its level range, and each onDraw reads the
 * live band levels, so the view must be invalidated to show a change. Only bands 0 to 4 are read,
 * and without an equalizer the shape stays flat at mid-height.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.media.audiofx.Equalizer;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.melsafen.jhub.charkhune.R;

public class MSEquaMonitorView extends View {

    private Paint fillPaint;
    private PathEffect cornerEffect;
    /**
     * The span between the highest and lowest band level; it is the divisor that scales a level to
     * the view's height.
     */
    private short maxRange;
    private short minLevel;
    private Equalizer equalizer;

    public MSEquaMonitorView(Context context) {
        super(context);
        init();
    }

    public MSEquaMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MSEquaMonitorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // A corner radius of 50 rounds each bend of the filled path into a smooth curve.
        cornerEffect = new CornerPathEffect(50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path p = new Path();

        int middle = getWidth() / 2;
        // The five band columns sit one fifth of the width apart around the center. At width 500,
        // w is 100, middle is 250, and the columns fall at x = 50, 150, 250, 350 and 450.
        int w = getWidth() / 5;

        Paint line = new Paint();
        line.setColor(ContextCompat.getColor(getContext(), R.color.gray_700));
        // One horizontal line at mid-height, then a vertical line at each band column.
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, line);
        canvas.drawLine(middle - 2 * w, 0, middle - 2 * w, getHeight(), line);
        canvas.drawLine(middle - 1 * w, 0, middle - 1 * w, getHeight(), line);
        canvas.drawLine(middle, 0, middle, getHeight(), line);
        canvas.drawLine(middle + w, 0, middle + w, getHeight(), line);
        canvas.drawLine(middle + 2 * w, 0, middle + 2 * w, getHeight(), line);

        // The path starts below and left of the view, so that the closed fill covers everything
        // under the curve.
        p.moveTo(-5, getHeight() + 5);
        p.lineTo(-5, getHeight() / 2);
        p.lineTo(3, getHeight() / 2);

        if (equalizer != null) {
            // The lowest level maps to the bottom and the highest to the top. With a range of
            // -1500 to 1500 and a height of 300, level 0 gives 300 - 1500*300/3000 = 150, which is
            // mid-height.
            p.lineTo(middle - 2 * w, getHeight() - (equalizer.getBandLevel((short) 0) - minLevel) * getHeight() / maxRange);

            p.lineTo(middle - w, getHeight() - (equalizer.getBandLevel((short) 1) - minLevel) * getHeight() / maxRange);
            p.lineTo(middle, getHeight() - (equalizer.getBandLevel((short) 2) - minLevel) * getHeight() / maxRange);
            p.lineTo(middle + w, getHeight() - (equalizer.getBandLevel((short) 3) - minLevel) * getHeight() / maxRange);
            p.lineTo(middle + 2 * w, getHeight() - (equalizer.getBandLevel((short) 4) - minLevel) * getHeight() / maxRange);
        }
        // The path goes back to mid-height at the right edge, then down off the view, and back to
        // its start to close the shape.
        p.lineTo(getWidth() - 3, getHeight() / 2);
        p.lineTo(getWidth() + 5, getHeight() / 2);
        p.lineTo(getWidth() + 50, getHeight() + 50);
        p.lineTo(-5, getHeight() + 5);

        RectF r = new RectF();
        p.computeBounds(r, false);

        fillPaint.setPathEffect(cornerEffect);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.equlizer_view));
        canvas.drawPath(p, fillPaint);
    }

    /**
     * The equalizer must not be null, because its range is read at once. The range is cached here,
     * while the band levels are read again on every draw.
     */
    public void setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
        maxRange = (short) (equalizer.getBandLevelRange()[1] - equalizer.getBandLevelRange()[0]);
        minLevel = equalizer.getBandLevelRange()[0];
    }

}
