/*
 * Lays out and draws one paragraph, placing words right to left. layout builds a Paint from the
 * style options and wraps words greedily into lines no wider than "w" percent of the cell width.
 * It then positions each line by "a" and "t-a", pushes lines that would cross a cell boundary into
 * the next cell, and stores one Glyph per word. draw paints those glyphs offset by top and scroll.
 */
package net.melsafen.jhub.markup.block;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;
import java.util.Vector;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.markup.FontCache;
import net.melsafen.jhub.markup.layout.DrawContext;
import net.melsafen.jhub.markup.layout.Glyph;
import net.melsafen.jhub.markup.layout.LayoutNode;
import lib.common.text.TextFormatter;

public class TextBlock extends Block {
    private String text;
    private Vector<Glyph> glyphs;

    private float measureWidth(Paint paint, String text) {
        return paint.measureText(TextFormatter.normalize(text));
    }

    @Override
    public List<Integer> collectPath(float y, int pageOffset, List<Integer> path) {
        return path;
    }

    @Override
    public LayoutNode childAt(List<Integer> path) {
        return this;
    }

    @Override
    public void layout(float top) {
        this.top = top;
        glyphs = new Vector<Glyph>();
        Vector<String> preLines = new Vector<String>();
        // text must be set through setData before layout; it is split on single spaces, as the
        // parser leaves it.
        String[] words = text.split(" ");

        Float cellWidth = (Float) getStyle("cell_width", null);
        Float cellHeight = (Float) getStyle("cell_height", null);
        Float widthPercent = (Float) getStyle("w", 100f);
        // Column width, e.g. cell_width 1000 with "w" 80 gives 800.
        Float width = (cellWidth * widthPercent / 100);
        String align = ((String) getStyle("a", "r"));
        // Column placement in the cell is "l" → 0, "c" → 2, else 1 (right edge). Line alignment
        // below is "l" 0, "r" 1, "c" 2, "fj" 4, else 3.
        int alignCode = align.equalsIgnoreCase("l") ? 0 : align.equalsIgnoreCase("c") ? 2 : 1;
        String tAlign = (String) getStyle("t-a", "j");
        int tAlignCode = tAlign.equalsIgnoreCase("l") ? 0 : tAlign.equalsIgnoreCase("c") ? 2 : tAlign
                .equalsIgnoreCase("r") ? 1 : tAlign.equalsIgnoreCase("fj") ? 4 : 3;
        Float lineSpacing = (Float) getStyle("l-s", null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Typeface typeface = FontCache.getTypeface((String) getStyle("f", "BZar"));
        if ("b".equals(getStyle("t-fs", "n"))) {
            typeface = Typeface.create(typeface, Typeface.BOLD);
        } else if ("i".equals(getStyle("t-fs", "n"))) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        }
        paint.setTypeface(typeface);

        // With "rc" true, the RGB bits of "c" are inverted and alpha is kept, e.g. 0xFF000000
        // becomes 0xFFFFFFFF.
        paint.setColor(((Boolean) getStyle("rc", false)) ? (Integer) getStyle("c", 0xFF000000) ^ 0x00FFFFFF
                : (Integer) getStyle("c", 0xFF000000));
        // Size = ("t-s" + "t-sm") × "t-ss" × font_scale / font_scale_frac; with the defaults that
        // is 32 times the resource ratio.
        paint.setTextSize(((Float) getStyle("t-s", 32f) + (Float) getStyle("t-sm", 0f))
                * (Float) getStyle("t-ss", 1f) * ((float) JHubApp.me.getResources().getInteger(R.integer.font_scale)
                / (float) JHubApp.me.getResources().getInteger(R.integer.font_scale_frac)));

        StringBuffer line = new StringBuffer();
        // The word gap is 0.8 of a measured space, used both for wrapping and for glyph advances.
        float fs = measureWidth(paint, " ") * 0.8f;
        float ws = 0;
        for (String s : words) {
            float tms = measureWidth(paint, s);
            // Greedy wrap: when the next word would pass the column width, the current line is
            // stored and the word starts a new line.
            if (ws + tms > width) {
                preLines.addElement(line.toString().trim());
                line = new StringBuffer();
                line.append(s + " ");
                ws = tms + fs;
            } else {
                line.append(s + " ");
                ws += tms + fs;
            }
        }
        preLines.addElement(line.toString().trim());
        float roughlyLineHeight = -paint.getFontMetrics().top + paint.getFontMetrics().bottom;
        float ycurrent = 0;
        for (int j = 0; j < preLines.size(); j++) {
            if ((top + ycurrent) % cellHeight + roughlyLineHeight > cellHeight)
                ycurrent += roughlyLineHeight - ((top + ycurrent) % cellHeight + roughlyLineHeight - cellHeight);

            String s = preLines.elementAt(j);
            String[] ww = s.split(" ");
            float x = -1;
            switch (alignCode) {
            case 0:
                switch (tAlignCode) {
                case 0:
                    x = measureWidth(paint, s);
                    break;
                case 1:
                    x = width;
                    break;
                case 2:
                    x = (width + measureWidth(paint, s)) / 2f;
                    break;
                case 3:
                case 4:
                    x = width;
                    break;
                }
                break;
            case 1:
                switch (tAlignCode) {
                case 0:
                    x = (cellWidth - width) + measureWidth(paint, s);
                    break;
                case 1:
                    x = cellWidth;
                    break;
                case 2:
                    x = (cellWidth - width) + (width + measureWidth(paint, s)) / 2f;
                    break;
                case 3:
                case 4:
                    x = cellWidth;
                    break;
                }
                break;
            case 2:
                switch (tAlignCode) {
                case 0:
                    x = ((cellWidth - width) / 2) + measureWidth(paint, s);
                    break;
                case 1:
                    x = ((cellWidth - width) / 2) + width;
                    break;
                case 2:
                    x = ((cellWidth - width) / 2) + (width + measureWidth(paint, s)) / 2f;
                    break;
                case 3:
                case 4:
                    x = ((cellWidth - width) / 2) + width;
                    break;
                }
                break;
            }

            float tsg = 0;
            // Justified lines spread the spare column width over the gaps between words; a
            // one-word line gets nothing extra.
            if ((tAlignCode == 3 || tAlignCode == 4) && ww.length > 1) {
                tsg = (width - measureWidth(paint, s)) / (float) (ww.length - 1);
            }

            for (int ti = 0; ti < ww.length; ti++) {
                Glyph g = newGlyph();
                g.text = ww[ti];
                g.paint = paint;
                g.width = g.advance = Math.round(measureWidth(paint, g.text));
                // Code 3 leaves the paragraph's last line unstretched, while code 4 ("fj")
                // stretches every multi-word line.
                if (tAlignCode == 3 && ww.length > 1 && j != preLines.size() - 1) {
                    g.advance += fs + tsg;
                } else
                    g.advance += tAlignCode == 4 && ww.length > 1 ? fs + tsg : fs;
                // Each glyph ends at x, then x moves left by its advance.
                g.x = x - g.width;
                g.y = ycurrent;
                glyphs.addElement(g);
                x -= g.advance;
            }

            // The line step is the font spacing, scaled by "l-s" when that is set, and differs
            // from the height used for the cell-crossing test.
            float height = paint.getFontSpacing();
            if (lineSpacing != null)
                height *= lineSpacing;

            ycurrent += height;
        }
        layoutHeight = ycurrent;
    }

    @Override
    public void draw(Canvas canvas, DrawContext drawContext, float scroll) {
        if (!isInRange(scroll, drawContext.pageOffset))
            return;

        Float lineSpacing = (Float) getStyle("l-s", null);

        float roughlyLineHeight = 0;
        if (glyphs.size() > 0) {
            Glyph glyph = glyphs.get(0);
            Paint paint = glyph.paint;
            roughlyLineHeight = paint.getFontSpacing();
            if (lineSpacing == null)
                lineSpacing = roughlyLineHeight;
        } else
            roughlyLineHeight = 10;

        for (int i = 0; i < glyphs.size(); i++) {
            Glyph glyph = glyphs.elementAt(i);
            float x = glyph.x;
            float y = glyph.y;

            if (y < 0)
                continue;

            if (!(y > -lineSpacing))
                break;

            // Glyph y marks the line top, so subtracting the negative font-metrics top puts the
            // baseline one ascent lower.
            canvas.drawText(glyph.text, x, top - scroll + y - glyph.paint.getFontMetrics().top, glyph.paint);
        }
    }

    @Override
    public void setData(Object data) {
        if (data instanceof String) this.text = (String) data; else super.setData(data);
    }

    @Override
    public void addChild(Block block) {
    }

    public Glyph newGlyph() {
        return new Glyph();
    }
}
