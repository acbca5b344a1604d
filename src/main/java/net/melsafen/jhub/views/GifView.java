/*
 * Plays an animated Movie by scaling each frame to cover the canvas. Either setter stores the
 * movie and requests layout. onMeasure then sizes the view to the screen width with the movie's
 * aspect ratio. Each onDraw picks the frame from the time elapsed since the first draw, draws it
 * and invalidates to schedule the next frame. The context must be an Activity, because both passes
 * cast it to reach the display.
 */
package net.melsafen.jhub.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;

public class GifView extends View {
    private Movie mMovie;
    private int imageResId;

    private long mMovieStart = 0;
    private int mCurrentAnimationTime = 0;

    @SuppressLint("NewApi") public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn through a software layer because Movie does not render on
            // hardware-accelerated canvases.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void updateFrameTime() {
        long now = SystemClock.uptimeMillis();

        // Zero marks that no frame has been drawn yet, so the animation clock starts at the first
        // draw.
        if (mMovieStart == 0) { // first time
            mMovieStart = now;
        }

        int dur = mMovie.duration();

        // A reported duration of 0 is replaced by 1000 ms so that the modulo below never divides
        // by zero.
        if (dur == 0) {
            dur = 1000;
        }

        // Elapsed time wraps around the duration to loop forever; 2500 ms elapsed on a 1000 ms
        // movie shows the frame at 500 ms.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    private void drawFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        mMovie.draw(canvas, 0, 0);
        // This restore pairs with the save in onDraw and undoes the scale.
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            updateFrameTime();


            Point size = new Point();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(size);

            float scaleX = canvas.getWidth() / (float) mMovie.width();
            float scaleY = canvas.getHeight() / (float) mMovie.height();
            // The larger factor makes the movie cover both dimensions and overflow the other; a
            // 200x200 movie on a 400x600 canvas uses 3, drawing 600 px wide.
            float scale = Math.max(scaleY, scaleX);

            Log.i("LOGSC", "scale: " + scale);

            canvas.save();
            canvas.scale(scale, scale);

            drawFrame(canvas);
            // Invalidating from onDraw keeps the frame loop running.
            invalidate();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {

            Log.i("LOGSC", "mMovie.height(): " + mMovie.height() + "  mMovie.width(): " + mMovie.width() );

            int movieWidth = mMovie.width();
            Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Width becomes the screen width, because width divided by movieWidth is 1, and height
            // keeps the aspect ratio; a 200x100 movie on a 1080 px screen measures 1080x540.
            setMeasuredDimension((int)((float)mMovie.width()/(float)movieWidth*size.x),
                    (int)((float)mMovie.height()/(float)movieWidth*size.x));
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }

    }

    public void setImageResource(int mvId) {
        this.imageResId = mvId;
        mMovie = Movie.decodeStream(getResources().openRawResource(imageResId));
        requestLayout();
    }

    public void setMovieData(Movie movie){
        this.mMovie = movie;
        requestLayout();
    }
}
