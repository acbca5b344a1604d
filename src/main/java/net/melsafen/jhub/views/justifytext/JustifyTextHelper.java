package net.melsafen.jhub.views.justifytext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

/**
 * Justifies a TextView's text: on every line but the last of a paragraph the spaces are drawn as
 * wider gaps that together fill the line.
 */
public class JustifyTextHelper {

    public interface Justifiable {
        TextView getTextView();

        /** How many times its own width a space may grow; a line needing more stays ragged. */
        float getMaxProportion();
    }

    /** A space drawn as an empty gap of a set width. */
    public static class JustifySpan extends ReplacementSpan {
        private int width;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
        }
    }

    /**
     * The arrays are the caller's working buffers (gap widths, space offsets of one line, and the
     * spans, reused); spaces beyond their length are left as they are. Needs a Spannable text.
     */
    public static void justify(Justifiable justifiable, int[] widths, int[] offsets, JustifySpan[] spans) {
        TextView view = justifiable.getTextView();
        if (!(view.getText() instanceof Spannable))
            return;
        Spannable text = (Spannable) view.getText();
        for (JustifySpan span : text.getSpans(0, text.length(), JustifySpan.class))
            text.removeSpan(span);
        Layout layout = view.getLayout();
        if (layout == null)
            return;
        float space = view.getPaint().measureText(" ");
        int used = 0;
        for (int line = 0; line < layout.getLineCount() - 1 && used < spans.length; line++) {
            int start = layout.getLineStart(line);
            int end = layout.getLineEnd(line);
            if (text.charAt(end - 1) == '\n')
                continue;
            while (end > start && text.charAt(end - 1) == ' ')
                end--;
            int n = 0;
            for (int i = start; i < end && n < offsets.length && n < widths.length; i++)
                if (text.charAt(i) == ' ')
                    offsets[n++] = i;
            float gap = layout.getWidth() - layout.getLineWidth(line);
            if (n == 0 || gap <= 0 || gap / n > space * justifiable.getMaxProportion())
                continue;
            int total = (int) (gap + n * space);
            for (int k = 0; k < n; k++)
                widths[k] = total / n + (k < total % n ? 1 : 0);
            for (int k = 0; k < n && used < spans.length; k++, used++) {
                if (spans[used] == null)
                    spans[used] = new JustifySpan();
                spans[used].width = widths[k];
                text.setSpan(spans[used], offsets[k], offsets[k] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
