/*
 * Image view that sizes itself, and its LazyPictureDrawable, to one of several fixed aspect ratios
 * chosen by an integer scale type. The type and the scale_vertical flag come from the theme and
 * XML attributes in readAttributes, and setType can change the type later and request a new
 * layout. onMeasure lets the superclass measure first, then derives the final size from the
 * measured width or height. It pushes that size into the drawable and reports the drawable's size
 * to an optional SizeListener. setImageDrawable registers the view as the drawable's
 * ActionListener, and onAction then clears any background placed by setImageAndBackground.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.ui.ActionListener;

public class StoreThumbView extends AppCompatImageView implements ActionListener {
    /**
     * Holds the drawable last passed to setImageDrawable, or null when none is set.
     */
    private LazyPictureDrawable lazyPicture;
    /**
     * Selects the sizing branch in onMeasure; values outside 0 to 6 keep the superclass
     * measurement.
     */
    private int scaleType;
    /**
     * When true, the ratio types 0, 1 and 4 derive the width from the measured height; otherwise
     * they derive the height from the width. Types 2, 3, 5 and 6 never read it.
     */
    private Boolean scaleVertical;
    private SizeListener listener;

    static {
        LoggerFactory.getInstance().getLogger("StoreThumbView");
    }

    /**
     * Reads no attributes, so scaleType keeps its field default of 0 until setType is called.
     */
    public StoreThumbView(Context context) {
        super(context);
    }

    public StoreThumbView(Context context, AttributeSet attribute) {
        super(context, attribute);
        readAttributes(context, attribute);
    }

    public StoreThumbView(Context context, AttributeSet attribute, int styleRef) {
        super(context, attribute, styleRef);
        readAttributes(context, attribute);
    }

    protected void readAttributes(Context context, AttributeSet attribute) {
        // Resolves tumb_scale_type from the thumbView style in the current theme. Index 0 of the
        // array is that attribute, and its resource id points at an integer resource used as the
        // default type.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.thumbView, new int[] { R.attr.tumb_scale_type });
        int thumbViewDefStyleId = a.getResourceId(0, 0);
        // A tumb_scale_type attribute with no namespace in the layout overrides the theme default.
        scaleType = attribute.getAttributeIntValue(null, "tumb_scale_type", scaleType =
                getResources().getInteger(thumbViewDefStyleId));
        // scale_vertical is looked up under the "net.melsafen.jhub.views" namespace and defaults to
        // false.
        scaleVertical = attribute.getAttributeBooleanValue("net.melsafen.jhub.views", "scale_vertical", false);

        ViewAttributeHelper.applyAttributes(this, context, attribute);
    }

    public void setImageAndBackground(Drawable drawable, Integer resId) {
        setImageAndBackground(drawable, resId, null);
    }

    public void setImageAndBackground(Drawable drawable, Integer resId, Integer colorId) {
        // With a null resId the current background is kept and only the image changes. The tint is
        // applied only when colorId is given.
        if (resId != null) {
            Drawable newBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), resId);
            if (newBackground != null) {
                if(colorId != null)
                    androidx.core.graphics.drawable.DrawableCompat.setTint(newBackground,
                            androidx.core.content.ContextCompat.getColor(getContext(), colorId.intValue()));
                setBackground(newBackground);
            }
        }

        setImageDrawable(drawable);
    }

    @Override
    public void onAction() {
        setBackground(null);
    }

    public LazyPictureDrawable getLazyPicture() {
        return lazyPicture;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Because of this cast, any drawable set on this view must be a LazyPictureDrawable or
        // null.
        LazyPictureDrawable d = (LazyPictureDrawable) getDrawable();

        // Each case first sets the drawable's size and then gives the view the same size, so the
        // two stay equal.
        switch(scaleType){
            case 0:
                if(scaleVertical){
                    if(d != null) {
                        d.setWidth(getMeasuredHeight());
                        d.setHeight(getMeasuredHeight());
                    }
                    setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
                }
                else {
                    if (d != null) {
                        d.setWidth(getMeasuredWidth());
                        d.setHeight(getMeasuredWidth());
                    }
                    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
                }
                break;
            // Ratio 21 to 29.7, width to height. The int cast truncates, so a 100-pixel height
            // gives 2100 / 29.7 ≈ 70.7 and a width of 70.
            case 1:
                if(scaleVertical){
                    if(d != null) {
                        d.setWidth((int) (getMeasuredHeight() * 21 / 29.7));
                        d.setHeight(getMeasuredHeight());
                    }
                    setMeasuredDimension((int) (getMeasuredHeight() * 21 / 29.7), getMeasuredHeight());
                }
                else {
                    if(d != null) {
                        d.setWidth(getMeasuredWidth());
                        d.setHeight((int) (getMeasuredWidth() * 29.7 / 21));
                    }
                    setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 29.7 / 21));
                }
                break;
            // Ratio 320 to 180 taken from the height: a 90-pixel height gives 90 * 320 / 180 = 160
            // pixels of width.
            case 2:
                if(d != null) {
                    d.setWidth(getMeasuredHeight() * 320 / 180);
                    d.setHeight(getMeasuredHeight());
                }
                setMeasuredDimension(getMeasuredHeight() * 320 / 180, getMeasuredHeight());
                break;
            case 3:
                // sized from the screen width
                float cursorSize = getContext().getResources().getDisplayMetrics().widthPixels;
                // Ignores the parent's measure spec. On a 1080-pixel-wide screen the height is
                // round(1080 * 500 / 1024) = round(527.3) = 527.
                if(d != null) {
                    d.setWidth((int) cursorSize);
                    d.setHeight((int) Math.round(cursorSize * 500 / 1024));
                }
                setMeasuredDimension((int) cursorSize, (int) Math.round(cursorSize * 500 / 1024));
                break;
            // Ratio 2 to 1: in the horizontal branch a 301-pixel width gives a height of 150 by
            // integer division.
            case 4:
                if(scaleVertical){
                    if(d != null) {
                        d.setWidth(getMeasuredHeight() * 2);
                        d.setHeight(getMeasuredHeight());
                    }
                    setMeasuredDimension(getMeasuredHeight() * 2, getMeasuredHeight());
                }
                else {
                    if(d != null) {
                        d.setWidth(getMeasuredWidth());
                        d.setHeight(getMeasuredWidth() / 2);
                    }
                    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / 2);
                }
                break;

            // width * 500 is computed as an int before the division by 1024.0f and the rounding,
            // so a 1024-pixel width gives exactly 500.
            case 5:
                if (d != null) {
                    d.setWidth(getMeasuredWidth());
                    d.setHeight((int) Math.round(getMeasuredWidth() * 500 / 1024.0f));
                }
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * 500 / 1024.0f));
                break;
            // Half the width, rounded: 301 gives round(150.5) = 151.
            case 6:
                if (d != null) {
                    d.setWidth(getMeasuredWidth());
                    d.setHeight((int) Math.round(getMeasuredWidth() * 512 / 1024.0f));
                }
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * 512 / 1024.0f));
                break;
            // Unknown types keep the superclass measurement and copy it into the drawable.
            default:
                if(d != null) {
                    d.setWidth(getMeasuredWidth());
                    d.setHeight(getMeasuredHeight());
                }
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }

        // Reported only when both a listener and a drawable exist, using the drawable's getWidth2
        // and getHeight2 values rather than the view's measured size.
        if(listener != null && d != null)
            listener.onSizeChanged(d.getWidth2(), d.getHeight2());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // An argument that is not a LazyPictureDrawable throws ClassCastException here, before the
        // superclass sees it.
        lazyPicture = (LazyPictureDrawable) drawable;
        if(lazyPicture != null)
            lazyPicture.setActionListener(this);
        super.setImageDrawable(drawable);
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    /**
     * Layout is requested only when the type actually changes, so setting the same value again
     * causes no new measure pass.
     */
    public void setType(int tumbGame) {
        int oldScaleType = scaleType;
        scaleType = tumbGame;
        if (tumbGame != oldScaleType) {
            requestLayout();
        }
    }

    public interface SizeListener{
        public void onSizeChanged(int width, int height);
    }
}
