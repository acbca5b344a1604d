/*
 * Draws a play-button overlay on top of whatever the parent thumb view draws. The overlay layout
 * is inflated once, on the first draw, with its button background chosen from the content type.
 * setContentType must therefore run before the first draw, since later changes don't reach the
 * cached overlay. On each draw the overlay is laid out to the view's full size and painted
 * straight onto the canvas, without being added as a child.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.ViewUtils;

public class MovieThumbView extends StoreThumbView {

    private View playView;
    private String contentType;
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("MovieThumbView");

    public MovieThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MovieThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieThumbView(Context context) {
        super(context);
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            if (playView == null) {
                playView = ImageView.inflate(getContext(), R.layout.play_layout, null);
                playView.findViewById(R.id.btn_play).setBackgroundResource(ViewUtils.backgroundRes(getContentType()));

                playView.measure(View.MeasureSpec.getSize(playView.getMeasuredWidth()), View.MeasureSpec.getSize(playView.getMeasuredHeight()));
            }

            playView.layout(0, 0, getWidth(), getHeight());

            playView.draw(canvas);
        } catch (Throwable e) {
            // Inflate or draw failures are logged, so the parent's thumbnail drawn above still
            // appears without the overlay.
            logger.error("unable to inflate view", e);
            System.gc();
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
