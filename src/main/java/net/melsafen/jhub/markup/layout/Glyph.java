package net.melsafen.jhub.markup.layout;

import android.graphics.Paint;

/** One word placed on a line: drawn at (x, y) with paint, followed by advance to the next word. */
public class Glyph {
    public String text;
    public Paint paint;
    public float width;
    public float advance;
    public float x;
    public float y;
}
