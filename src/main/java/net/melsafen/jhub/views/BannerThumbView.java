/*
 * Thumbnail view that can draw a trailer overlay (a play button layout) on top of its normal
 * content, and that derives its StoreThumbView type from a content type string. The overlay is off
 * after every constructor, so callers must turn it on with setShowTrailer(true).
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.util.ViewUtils;

public class BannerThumbView extends StoreThumbView {
    private String contentType;
    private View trailerView;
    /**
     * The true initializer is overwritten by disableTrailer in each constructor.
     */
    private boolean showTrailer = true;

    public BannerThumbView(Context context) {
        super(context);
        disableTrailer();
    }

    public BannerThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableTrailer();
    }

    public BannerThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableTrailer();
    }

    private void disableTrailer() {
        showTrailer = false;
    }

    public void setShowTrailer(boolean value) {
        showTrailer = value;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showTrailer) {
            try {
                // Inflated once and reused. The play button background comes from the content type
                // at that moment, so a later setContentType does not change it.
                if (trailerView == null) {
                    trailerView = ImageView.inflate(getContext(), R.layout.content_trailer_layout, null);
                    trailerView.findViewById(R.id.btn_play).setBackgroundResource(ViewUtils.backgroundRes(getContentType()));
                    trailerView.measure(MeasureSpec.getSize(trailerView.getMeasuredWidth()),
                            MeasureSpec.getSize(trailerView.getMeasuredHeight()));
                }
                // Laid out to the full current size on each draw, so it follows resizes.
                trailerView.layout(0, 0, getWidth(), getHeight());
                trailerView.draw(canvas);
            } catch (Throwable tr) {
                tr.printStackTrace();
                System.gc();
            }
        }
    }

    /**
     * Music, audiobook and author types pass 0 to setType, and every other type, null included if
     * ContentCatalog accepts it, passes 5.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
        int type;
        if (ContentCatalog.isMusicType(this.contentType) ||
                ContentCatalog.isAudioBookType(this.contentType) ||
                ContentCatalog.isAuthorType(this.contentType))
            type = 0;
        else
            type = 5;

        setType(type);
    }

}
