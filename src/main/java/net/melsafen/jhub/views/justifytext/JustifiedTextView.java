/*
 * Keeps the text justified by rerunning JustifyTextHelper.justify whenever the measured width or
 * the text changes, passing it the three reusable buffers held here. The buffers are sized once,
 * so at most 512 spaces per line get offsets and at most 512 spans are placed over the whole text.
 * Spaces past those limits keep their normal width.
 */
package net.melsafen.jhub.views.justifytext;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import net.melsafen.jhub.views.CustomTextView;

/** The app's text view with justified lines and clickable links. */
public class JustifiedTextView extends CustomTextView implements JustifyTextHelper.Justifiable {

    private final int[] glyphWidths = new int[512];
    private final int[] glyphOffsets = new int[512];
    private final JustifyTextHelper.JustifySpan[] justifySpans = new JustifyTextHelper.JustifySpan[512];
    private boolean measuring;
    private int lastWidth;

    public JustifiedTextView(Context context) {
        super(context);
        setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Sets a LinkMovementMethod only when the attributes or the parent class did not already give
     * one.
     */
    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getMovementMethod() == null)
            setMovementMethod(new LinkMovementMethod());
    }

    @Override
    public float getMaxProportion() {
        // With a space 8 pixels wide, a line with 4 spaces may be short by up to 320 pixels (80
        // per space) and still be justified; at 321 it is left ragged.
        return 10;
    }

    @Override
    public TextView getTextView() {
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Justifying changes spans, which measures again; the flag stops that from recursing.
        if (measuring || width <= 0 || width == lastWidth)
            return;
        lastWidth = width;
        measuring = true;
        try {
            JustifyTextHelper.justify(this, glyphWidths, glyphOffsets, justifySpans);
        } finally {
            measuring = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The buffers are still null while the super constructor sets the first text.
        if (getLayout() != null && glyphWidths != null)
            JustifyTextHelper.justify(this, glyphWidths, glyphOffsets, justifySpans);
    }
}
