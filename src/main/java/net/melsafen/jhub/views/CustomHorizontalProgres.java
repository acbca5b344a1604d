/*
 * Draws a horizontal progress bar as a gradient-filled rounded bar for the reached part, inside a
 * gradient-outlined rounded track, with the progress number printed near the end of the fill. The
 * constructor reads styled attributes into fields once. onMeasure sizes the view from those
 * heights and the text metrics. onDraw rebuilds its paints and rectangles from the current
 * progress, max and view size on every draw, after moving the canvas origin to the vertical centre
 * so that bars are laid out around y = 0 using half heights.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.StyleableAttrs;
import net.melsafen.jhub.util.ViewUtils;
import lib.common.text.TextFormatter;

public class CustomHorizontalProgres extends ProgressBar {

    protected int textColor;
    protected int textSize;
    protected int reachColor;
    protected Paint reachPaint = new Paint();
    protected Paint unReachPaint = new Paint();
    protected Paint textPaint = new Paint();
    private int progressReachHeight;
    private int progressUnReachHeight;
    private int gradientStartColor;
    private int gradientEndColor;

    public CustomHorizontalProgres(Context context) {
        this(context, null);
    }

    public CustomHorizontalProgres(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomHorizontalProgres(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
        // The text size goes on reachPaint here so that measureHeight's descent minus ascent
        // reflects the text line height before onDraw ever configures the paints.
        reachPaint.setTextSize(textSize);
        reachPaint.setColor(textColor);
    }

    /**
     * An odd height is rounded up to the next even number and stored back, so that halving it in
     * onDraw is exact; for example, 15 becomes 16 and its half is 8.
     */
    private int getProgressReachHeight() {
        if (progressReachHeight % 2 != 0) {
            progressReachHeight++;
        }
        return progressReachHeight;
    }

    private int getProgressUnReachHeight() {
        if (progressUnReachHeight % 2 != 0) {
            progressUnReachHeight++;
        }
        return progressUnReachHeight;
    }

    /**
     * The outline stroke is the reached height converted to dp, divided by 7, converted back to
     * px, rounded and then made even; at a 1:1 density, a 14 px height gives 2, which stays 2
     * because it is already even.
     */
    private int getStrokeWidth() {
        int strokeWidth = Math.round(ViewUtils.dpToPx(ViewUtils.pxToDp(getProgressReachHeight()) / (int) 7));
        if (strokeWidth % 2 != 0) {
            strokeWidth++;
        }
        return strokeWidth;
    }

    /**
     * Under EXACTLY the parent's size wins. Otherwise the tallest of the text line, the reached
     * height and the unreached height is used, plus vertical padding, and it is capped by the size
     * under AT_MOST. For example, text 12, bars 10 and 10, and padding 4 and 4 give 20.
     */
    protected int measureHeight(int measureSpec) {
        int result = 0;

        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = (int) (reachPaint.descent() - reachPaint.ascent());
            result = Math.max(result,
                    Math.max(getProgressReachHeight(), getProgressUnReachHeight()));
            result = result + getPaddingTop() + getPaddingBottom();

            if (mode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    /**
     * Colours and dimensions are read by index with the shown defaults as fallbacks; recycle must
     * come last because the array cannot be read after it.
     */
    protected void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CustomHorizontalProgresStyle);

        typedArray.getColor(7,
                0xFFD3D6DA);
        reachColor = typedArray.getColor(2,
                0xFFFC00D1);

        progressReachHeight = (int) typedArray.getDimension(3,
                ViewUtils.dpToPx(10));
        progressUnReachHeight = (int) typedArray.getDimension(8,
                ViewUtils.dpToPx(10));

        gradientStartColor = typedArray.getColor(1,
                0xFFFFBE00);
        gradientEndColor = typedArray.getColor(0,
                0xFFEE5273);


        textColor = typedArray.getColor(4,
                0xFFD3D6DA);
        textSize = (int) typedArray.getDimension(6,
                ViewUtils.dpToPx(10));
        typedArray.getDimension(5,
                10.0f);

        typedArray.recycle();
    }

    /**
     * Without an exact size the width defaults to 200 dp, capped by the parent's limit under
     * AT_MOST.
     */
    protected int measureWidth(int measureSpec) {
        int result = 0;

        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = ViewUtils.dpToPx(200);
            if (mode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, this.getHeight() / 2);
        // The completed fraction sets the fill's end point; progress 30 of max 100 on a 300 px
        // content width gives 0.3 and 90 px.
        float radio = getProgress() * 1.0f / getMax();
        float progressPosX = (getWidth() - getPaddingLeft() - getPaddingRight()) * radio;
        RectF fullProgressRectF = null;
        // draw reach bar
        reachPaint.setStyle(Paint.Style.FILL);
        reachPaint.setColor(reachColor);
        reachPaint.setStrokeWidth(getProgressReachHeight());
        // The gradient spans the content width, so the fill and the outline show the same colour
        // at any given x.
        reachPaint.setShader(new LinearGradient(0, 0,
                (getWidth() - getPaddingLeft() - getPaddingRight()), 0,
                gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));


        // At or below 3%, the fill's right edge is held at 3% of the content width instead of the
        // progress position; for example, 1% on 300 px still ends at padding plus 9. The left and
        // vertical edges are inset by the stroke width so the fill sits inside the outline.
        if (radio <= 0.03) {
            fullProgressRectF = new RectF(getPaddingLeft() + getStrokeWidth(), getPaddingTop() + getStrokeWidth() - getProgressReachHeight() / 2,
                    getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * 0.03f,
                    getProgressReachHeight() / 2 - getStrokeWidth());
        } else
            fullProgressRectF = new RectF(getPaddingLeft() + getStrokeWidth(), getPaddingTop() + getStrokeWidth() - getProgressReachHeight() / 2,
                    getPaddingLeft() + progressPosX, getProgressReachHeight() / 2 - getStrokeWidth());

        // The rectangle is built even at zero progress because the text step below reads its
        // width; only the drawing is skipped.
        if (getProgress() != 0)
            canvas.drawRoundRect(fullProgressRectF, ViewUtils.dpToPx(9), ViewUtils.dpToPx(9), reachPaint);

        unReachPaint.setStyle(Paint.Style.STROKE);
        unReachPaint.setColor(reachColor);
        unReachPaint.setStrokeWidth(getStrokeWidth());
        unReachPaint.setShader(new LinearGradient(0, 0,
                (getWidth() - getPaddingLeft() - getPaddingRight()), 0,
                gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));

        // A STROKE paint draws centred on the rectangle's edge, so insetting by half the stroke
        // width keeps the whole outline inside the track bounds.
        RectF unReachedProgressRectF = new RectF(getPaddingLeft() + getStrokeWidth() / 2,
                getPaddingTop() - getProgressUnReachHeight() / 2 + getStrokeWidth() / 2,
                (getWidth() - getPaddingLeft() - getPaddingRight()) - getStrokeWidth() / 2,
                getProgressUnReachHeight() / 2 - getStrokeWidth() / 2);

        canvas.drawRoundRect(unReachedProgressRectF, ViewUtils.dpToPx(9), ViewUtils.dpToPx(9), unReachPaint);

        // draw progress text
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        Typeface typeface = Typeface.create(JHubApp.me.getSansTypeface(), Typeface.BOLD);
        textPaint.setTypeface(typeface);

        Rect rect = new Rect();
        String progress = String.valueOf(getProgress());
        textPaint.getTextBounds(progress, 0, progress.length(), rect);
        // Because ascent is negative, this offset moves the baseline so the text centres on the
        // target y; for example, ascent -10 and descent 3 give 3 after truncation.
        int offsetOfY = (int) -((textPaint.descent() + textPaint.ascent()) / 2.f);
        // The number is shown only when the fill is more than 25 px wider than the text, and it is
        // placed at the fill width minus the text width minus 15.
        if (fullProgressRectF.width() > rect.width() + 25)
            canvas.drawText(TextFormatter.formatNumber(progress), fullProgressRectF.width() - rect.width() - 15f,
                    getPaddingTop() + offsetOfY + getStrokeWidth() / 2, textPaint);

        canvas.restore();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The ProgressBar measurement runs first, then it is replaced by this view's own width and
        // height rules.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
