package net.melsafen.jhub.jmedia.wavebar.soundParser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as a row of bars: those before the progress are filled, the rest dimmed. A
 * touch moves the progress and tells the listener.
 */
public class WaveformSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMax = 100;
    private int progress;
    private SeekProgressListener listener;

    public WaveformSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getmMax() {
        return mMax;
    }

    public void setmMax(int max) {
        mMax = Math.max(1, max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setSeekProgressListener(SeekProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int step = WaveformUtils.dpToPx(getContext(), 4);
        float done = getWidth() * (float) progress / mMax;
        for (int x = 0; x < getWidth(); x += step) {
            paint.setColor(x < done ? Color.WHITE : Color.GRAY);
            // Heights follow a fixed pattern, as no samples are given.
            float h = getHeight() * (0.3f + 0.7f * Math.abs((float) Math.sin(x * 0.05)));
            canvas.drawRect(x, (getHeight() - h) / 2, x + step / 2f, (getHeight() + h) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setProgress((int) ((long) mMax * event.getX() / Math.max(1, getWidth())));
        if (listener != null) listener.onProgressChanged(this, progress, true);
        return true;
    }
}
