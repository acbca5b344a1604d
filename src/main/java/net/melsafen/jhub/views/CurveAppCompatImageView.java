/*
 * Image view that clips its drawing to a rounded rectangle the size of the view, with a fixed
 * corner radius, before the image is drawn.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CurveAppCompatImageView extends AppCompatImageView {

    /**
     * Reused on each draw so no new Path is allocated per frame. It is reset each time because the
     * size can change.
     */
    private Path clipPath;

    public CurveAppCompatImageView(Context context) {
        super(context);
        initPath();
    }

    public CurveAppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public CurveAppCompatImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }

    private void initPath() {
        clipPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        // Given in raw pixels, not dp, so the corners look smaller on denser screens.
        float radius = 18.0f;
        clipPath.reset();
        clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        // The clip must come before super.onDraw, or the image would draw with square corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
