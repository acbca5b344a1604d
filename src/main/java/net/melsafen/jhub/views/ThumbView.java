/*
 * Image view that forces a square or 21-by-29.7 shape after the superclass measures. The shape
 * depends on an integer scale type read from the theme's thumbView style and on a scale_vertical
 * flag from XML; other types keep the superclass size.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.melsafen.jhub.charkhune.R;

public class ThumbView extends CurveAppCompatImageView {
    private int scaleType;
    private Boolean scaleVertical;

    public ThumbView(Context context) {
        super(context);
    }

    public ThumbView(Context context, AttributeSet attribute) {
        super(context, attribute);
        readAttributes(attribute);
    }

    public ThumbView(Context context, AttributeSet attribute, int styleRed) {
        super(context, attribute, styleRed);
        readAttributes(attribute);
    }

    private void readAttributes(AttributeSet attribute) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.thumbView, new int[] { R.attr.tumb_scale_type });
        int thumbViewDefStyleId = a.getResourceId(0, 0);
        // The type comes only from the theme's integer resource; no per-view attribute overrides
        // it.
        scaleType = getResources().getInteger(thumbViewDefStyleId);
        scaleVertical = attribute.getAttributeBooleanValue("net.melsafen.jhub.views", "scale_vertical", false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w=getMeasuredWidth();
        int h=getMeasuredHeight();

        switch(scaleType){
            // Square: when vertical the measured height sets the width, otherwise the width sets
            // the height.
            case 0:
                if(scaleVertical){
                    w=h;
                }
                else {
                    h=w;
                }
                break;
            case 1:
                if(scaleVertical){
                    w=(int) (h*21/29.7);
                }
                else {
                    h=(int) (w*29.7/21);
                }
                break;
            default:
                // Returning skips setMeasuredDimension, so the superclass measurement stands.
                return;
        }

        setMeasuredDimension(w,h);
    }

    /**
     * Does not request a layout; the new type takes effect at the next measure pass.
     */
    public void setScale(int scale) {
        this.scaleType = scale;
    }
}
