/*
 * Places and draws one bitmap inside a cell-sized area. layout picks the drawn size from
 * scaleMode, moves the image to the next cell when it would cross a cell boundary, and centres it
 * horizontally. draw renders it from the BookProxy stored under the "jarfile" option.
 */
package net.melsafen.jhub.markup.block;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import net.melsafen.jhub.markup.layout.DrawContext;
import net.melsafen.jhub.markup.layout.LayoutNode;
import net.melsafen.jhub.util.BookProxy;

public class ImageBlock extends Block {
    private int width;
    private int height;
    /**
     * Drawn size divided by source size; set only in FIT and FITXY modes.
     */
    private float scaleX;
    private float scaleY;
    private float x;
    private float y;

    private String source;
    private String scaleMode = "NONE";

    /**
     * The bitmap is requested afresh on every draw; nothing here keeps it.
     */
    private Bitmap loadBitmap(String source) {
        BookProxy jarFile = (BookProxy) getStyle("jarfile", null);

        return jarFile.loadImage(source);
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

        Float pt = (Float) getStyle("p-t", 0f);
        // cell_width and cell_height must be in the options, because both are unboxed below in
        // every mode.
        Float cellWidth = (Float) getStyle("cell_width", null);
        Float cellHeight = (Float) getStyle("cell_height", null);

        Float topPadding = (Float) getStyle("p-t", 0f);
        Float pd = (Float) getStyle("p-d", 0f);

        float imgHeight = 0;
        float imgWidth = 0;
        if ("NONE".equals(scaleMode)) {
            imgHeight = height;
            imgWidth = width;
        } else if ("FITXY".equals(scaleMode)) {
            imgHeight = cellHeight - pt - pd - 1;
            imgWidth = cellWidth;
            scaleX = imgWidth / (float) width;
            scaleY = imgHeight / (float) height;
        } else if ("FIT".equals(scaleMode)) {
            // Fits to cell width, then shrinks if too tall. For example, 400×800 in an 800×1000
            // cell with no padding first scales to 800×1600. That exceeds 1000, so height becomes
            // 999 and width becomes 400·999/800 = 499.5.
            float scale = cellWidth / width;
            imgWidth = cellWidth;
            imgHeight = height * scale;
            if (imgHeight > cellHeight - pt - pd) {
                imgHeight = cellHeight - pt - pd - 1;
                imgWidth = width * imgHeight / height;
            }
            scaleX = imgWidth / (float) width;
            scaleY = imgHeight / (float) height;
        }

        // push the image to the next cell when it would cross a cell boundary
        float ptwhit = top + pt;
        if (ptwhit % cellHeight + imgHeight > cellHeight) {
            // Net effect: pt grows by cellHeight minus the remainder, reaching the next cell
            // start, and then "p-t" is added again. For example, cell 1000, top 900, pt 10 and
            // image 200 give 910+200 > 1000, so pt becomes 10+90+10 = 110.
            pt += imgHeight - (ptwhit % cellHeight + imgHeight - cellHeight);
            pt += topPadding;
        }
        x = cellWidth / 2 - imgWidth / 2;
        y = pt;

        layoutHeight = pt + imgHeight + pd;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas, DrawContext drawContext, float scroll) {
        // Skips drawing when the block lies wholly above scroll or starts beyond scroll plus
        // pageOffset.
        if (scroll > layoutHeight + top)
            return;

        if (drawContext.pageOffset + scroll < top)
            return;


        if ("NONE".equals(scaleMode)) {
            Bitmap bitmap = loadBitmap(source);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, x, top - scroll + y, paint);
        } else if ("FIT".equals(scaleMode) || "FITXY".equals(scaleMode)) {
            Bitmap bitmap = loadBitmap(source);
            RectF dest = new RectF(x, top - scroll + y, x + width * scaleX, top - scroll + y + height * scaleY);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, null, dest, paint);
        }
    }

    public void setScaleMode(String scaleMode) {
        this.scaleMode = scaleMode;
    }

    @Override
    public void addChild(Block block) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
