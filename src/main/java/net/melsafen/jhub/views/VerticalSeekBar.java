/*
 * A seek bar that runs vertically, with 0 at the bottom and the maximum at the top. It swaps width
 * and height when measured and when resized, rotates the canvas before the base class draws, and
 * turns each touch's y position into progress itself. It reports each touch change to the listener
 * it keeps.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends CompatSeekBar {

    private SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
        applyTint(null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTint(attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // The canvas is rotated a quarter turn counter-clockwise, and the translate then brings
        // the rotated drawing back into the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the base class measures a horizontal bar; the result is
        // swapped back for this view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are passed swapped so the base class lays out its track as if it were
        // horizontal.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // y is measured from the top, so it is inverted. With max 100 and height 400, a
                // touch at y = 100 gives i = 25 and progress 75.
                int i = (int) (getMax() * event.getY() / getHeight());
                int j = getMax() - i;
                setProgress(j);
                // Only onProgressChanged is called, with fromUser set to true; the start- and
                // stop-tracking callbacks are never called from here.
                if (changeListener != null)
                    changeListener.onProgressChanged(this, getProgress(), true);
                break;
        }
        // Every touch is consumed while the bar is enabled, even actions that leave progress
        // unchanged.
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // The listener is kept here so that onTouchEvent can call it directly, and it is also
        // passed to the base class.
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public void setProgress(int i) {
        super.setProgress(i);
        // Sends the current size back through onSizeChanged, which swaps it again, so the base
        // class lays out for the new progress in the rotated frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
