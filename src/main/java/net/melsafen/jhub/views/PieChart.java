/*
 * Draws a ring chart of rating votes with the average score and vote count in its center. onDraw
 * reads the vote groups of the summary, folds groups 1 to 10 into five color bands and turns each
 * band into an angle. Each band is then drawn as a ring segment through drawSegment,
 * setGradientColors and drawArc, which share the one arcPaint and arcPath. Paints and ring bounds
 * are built once in the constructor from the pixel radius, and onMeasure asks for a square twice
 * that radius wide.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.util.ViewUtils;

public class PieChart extends View {
    /**
     * Radius in pixels, converted from dp; it sizes the measured square, the ring bounds and the
     * gradient.
     */
    private float radius;
    private SonCommentSummary summary;

    private Paint valuePaint;
    private Paint labelPaint;
    private Paint arcPaint;

    /**
     * Gap in dp between the baseline of the average and the baseline of the vote count.
     */
    private int labelOffset = 25;

    private Path arcPath;

    private RectF outerBounds;
    private RectF innerBounds;


    /**
     * The radius argument is in dp and is cut to an int before conversion, so 60.7 becomes 60 dp.
     */
    public PieChart(Context context, float radius, SonCommentSummary summary) {
        super(context);

        this.radius = ViewUtils.dpToPx((int) radius);
        this.summary = summary;

        initPaints();
    }

    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setDither(true);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(radius / 14);

        valuePaint = new Paint();
        valuePaint.setDither(true);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setStrokeJoin(Paint.Join.ROUND);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(ContextCompat.getColor(getContext(), R.color.title_color));
        valuePaint.setTextSize(ViewUtils.dpToPx(40));
        valuePaint.setFakeBoldText(true);
        final Typeface boldTypeface = Typeface.create(JHubApp.me.getSansTypeface(), Typeface.BOLD);
        valuePaint.setTypeface(boldTypeface);

        labelPaint = new Paint();
        labelPaint.setDither(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray_600));
        labelPaint.setTextSize(ViewUtils.dpToPx(20));
        final Typeface labelTypeface = Typeface.create(JHubApp.me.getSansTypeface(), Typeface.BOLD);
        labelPaint.setTypeface(labelTypeface);
        labelPaint.setFakeBoldText(true);

        arcPath = new Path();
        outerBounds = new RectF();
        innerBounds = new RectF();

        // The ring lies between two squares inset from the 2r box: with a radius of 100 px the
        // outer one spans 3.8 to 196.2 and the inner one 17.6 to 182.4, leaving a band 13.8 px
        // thick. Both are computed here from the radius given to the constructor.
        float margin = radius * 0.038f;
        outerBounds.set(margin, margin, (radius * 2) - margin, (radius * 2) - margin);
        margin = radius * 0.176f;
        innerBounds.set(margin, margin, (radius * 2) - margin, (radius * 2) - margin);
    }

    private void drawCenterText(Canvas canvas, int voteCount, float avgRating) {
        int centerX = canvas.getWidth() / 2;
        // Centers the text vertically: ascent is negative and descent positive, so with ascent -30
        // and descent 8 the baseline falls 11 px below the middle.
        int baseline = (int) ((canvas.getHeight() / 2) - ((valuePaint.descent() + valuePaint.ascent()) / 2));
        // Locale.US fixes the decimal point before the text goes to TextFormatter; 3.84 becomes
        // "3.8".
        String value = String.format(Locale.US, "%.1f", avgRating);
        value = TextFormatter.format(value);
        canvas.drawText(value, centerX, baseline, valuePaint);

        // Counts above 999999 are drawn as an empty label.
        value = voteCount > 999999 ? "" : String.valueOf(voteCount);
        value = TextFormatter.format(value);
        // The count sits labelOffset dp below the average's baseline, in the smaller gray label
        // paint.
        canvas.drawText(value, centerX, baseline + ViewUtils.dpToPx(labelOffset), labelPaint);
    }

    private void drawSegment(Canvas canvas, int colorFrom, int colorTo, float startAngle, float value) {
        // angles start at the top of the circle
        startAngle -= 90;
        float sweep = value;
        if (Math.abs(sweep) == -90.0)
            return;


        // A sweep of exactly 360, as green gets when there are no votes, is cut to 359.9 so the
        // arc stays just under a full turn.
        if (Math.abs(sweep) == 360.0f)
            sweep = 359.9f;
        setGradientColors(colorFrom, colorTo);

        drawArc(canvas, arcPaint, startAngle, sweep);
    }

    public void setGradientColors(int colorFrom, int colorTo) {

        // Centered on the middle of the 2r box with a radius 5 px short of it: colorFrom holds out
        // to 60% of that radius and blends into colorTo by 95%. Every call from onDraw passes the
        // same color twice, so the segments come out as flat fills.
        Shader segmentColor = new RadialGradient(radius, radius, radius - 5, new int[]{colorFrom, colorTo}, new float[]{0.6f, 0.95f}, Shader.TileMode.CLAMP);
        arcPaint.setShader(segmentColor);
    }

    public void drawArc(Canvas canvas, Paint paint, float startAngle, float sweep) {
        arcPath.reset();
        // The outer arc runs forward and the inner arc runs back over the same angles; the second
        // arcTo joins them with a straight edge and close adds the other edge, giving one ring
        // segment.
        arcPath.arcTo(outerBounds, startAngle, sweep, false);
        arcPath.arcTo(innerBounds, startAngle + sweep, -sweep, false);

        arcPath.close();

        canvas.drawPath(arcPath, paint);
    }

    public float getRadious() {
        // Returns the radius in pixels, not the dp value that was passed in.
        return radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a summary only a gray ring of 359 degrees is drawn, with no center text.
        if (summary == null) {
            drawSegment(canvas, ContextCompat.getColor(getContext(), R.color.gray_500), ContextCompat.getColor(getContext(), R.color.gray_500), 0.0f, 359.0f);
            return;
        }

        int votes = 0;
        float avg = 0;
        // Index 0 of the groups is skipped; each group i adds its count to votes and i times its
        // count to the weighted sum, so avg becomes the mean group index. The groups must reach
        // index 10, which is read below.
        for (int i = 1; i < summary.getGroups().size(); i++){
            votes+=summary.getGroups().get(i);
            avg += summary.getGroups().get(i) * (i );
        }
        avg /= votes;

        int[] graph = new int[5];

        // Adjacent groups pair into five bands from highest to lowest: 9 and 10 green, 7 and 8
        // lime, 5 and 6 orange, 3 and 4 yellow, 1 and 2 red.
        graph[0] = summary.getGroups().get(9) +  summary.getGroups().get(10);
        graph[1] = summary.getGroups().get(7) +  summary.getGroups().get(8);
        graph[2] =  summary.getGroups().get(5) +  summary.getGroups().get(6);
        graph[3] =  summary.getGroups().get(3) +  summary.getGroups().get(4);
        graph[4] =  summary.getGroups().get(1) +  summary.getGroups().get(2);

        float pos = 0.0f;
        float seg0 = 0;
        float seg1 = 0;
        float seg2 = 0;
        float seg3 = 0;
        // integer division; without votes it throws and the segment stays 0
        try {
            // 360 * graph[0] / votes is computed in int and truncated: with 2 of 7 votes the
            // segment gets 102 degrees, not 102.86.
            seg0 = 360 * graph[0] / votes;
        } catch (Exception e) {
        }
        try {
            seg1 = 360 * graph[1] / votes;
        } catch (Exception e) {
        }
        try {
            seg2 = 360 * graph[2] / votes;

        } catch (Exception e) {
        }
        try {
            seg3 = 360 * graph[3] / votes;
        } catch (Exception e) {
        }
        
        // Each segment starts where the sum of the earlier ones ends; a band that holds all votes
        // gets 360, and the next start falls back to 0. With no votes green gets the full circle.
        drawSegment(canvas, ContextCompat.getColor(getContext(), R.color.rating_green), ContextCompat.getColor(getContext(), R.color.rating_green), pos, votes == 0 ? 360 : seg0);
        pos = seg0 < 360.0f ? seg0 : 0;
        drawSegment(canvas, ContextCompat.getColor(getContext(), R.color.rating_lime), ContextCompat.getColor(getContext(), R.color.rating_lime), pos, seg1);
        pos = seg1 < 360.0f ? seg0 + seg1 : 0;
        drawSegment(canvas, ContextCompat.getColor(getContext(), R.color.rating_orange), ContextCompat.getColor(getContext(), R.color.rating_orange), pos, seg2);
        pos = seg2 < 360.0f ? seg0 + seg1 + seg2 : 0;
        drawSegment(canvas, ContextCompat.getColor(getContext(), R.color.rating_yellow), ContextCompat.getColor(getContext(), R.color.rating_yellow), pos, seg3);
        // Red takes whatever is left of 360, so the fractions lost to truncation end up in red:
        // with 7 votes split 2, 2, 1, 1, 1 the other bands get 102, 102, 51 and 51, and red gets
        // 54.
        pos = seg3 < 360.0f ? seg0 + seg1 + seg2 + seg3 : 360;
        // Without votes the green circle stays whole.
        drawSegment(canvas, ContextCompat.getColor(getContext(), R.color.rating_red), ContextCompat.getColor(getContext(), R.color.rating_red), pos, votes == 0 ? 0 : 360 - pos );

        // The mean group index is halved for display, so all votes in group 10 show 5.0 and all
        // votes in group 1 show 0.5.
        drawCenterText(canvas, votes, avg/ 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // calculate width due to calculation mode
        int desiredWidth = (int) radius * 2;
        // The cast binds before the doubling, so a radius of 100.6 px asks for 200 px in each
        // direction.
        int desiredHeight = (int) radius * 2;

        // Measure Width
        int width;

        // Measure Height
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);



        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            // Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Takes dp like the constructor and only replaces the radius field; the ring bounds and
        // paints stay as initPaints built them.
        this.radius = ViewUtils.dpToPx((int) radius);
    }

    public void setSummary(SonCommentSummary summary) {
        // No redraw is requested here; the new summary appears on the next onDraw.
        this.summary = summary;
    }
}
