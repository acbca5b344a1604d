/*
 * A knob image that draws itself turned by degree, which is held between 0 and 270. adjustLevel
 * turns the knob and sends the level, scaled to 0–1000, to PlaybackService with a start-service
 * intent.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.melsafen.jhub.service.PlaybackService;

public class BassButton extends AppCompatImageView {

    private int degree;

    public BassButton(Context context) {
        super(context);
    }

    public BassButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The turn is subtracted and then clamped, and an intent is sent only when the angle changes.
     * From 100 with rDeg -35 the angle becomes 135, which sends level 135*1000/270 = 500.
     */
    public void adjustLevel(int rDeg) {
        int deg = degree + -rDeg;

        if (deg < 0) {
            deg = 0;
        } else if (deg >= 270) {
            deg = 270;
        }
        if (degree != deg) {
            Intent intent = new Intent(getContext(), PlaybackService.class);
            intent.setAction("net.melsafen.jhub.jmediahub.BASS_UPDATE");
            intent.putExtra("level", deg * 1000 / 270); // max 270 degree
            getContext().startService(intent);

        }
        degree = deg;
        invalidate();
    }

    public int getLevel() {
        return degree * 1000 / 270;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates around the center so the image turns in place.
        canvas.rotate(degree, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    /**
     * Sets the angle without clamping it and without sending an intent.
     */
    public void setDegree(int degree) {
        this.degree = degree;
        invalidate();
    }
}
