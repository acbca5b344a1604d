package net.melsafen.jhub.markup.layout;

/** The page a document is drawn on: its side paddings and the cell (page) size; pageOffset is the page height. */
public class DrawContext {
    public final int paddingRight;
    public final int paddingLeft;
    public final int width;
    public final int height;
    public final int pageOffset;

    public DrawContext(int paddingRight, int paddingLeft, int width, int height) {
        this.paddingRight = paddingRight;
        this.paddingLeft = paddingLeft;
        this.width = width;
        this.height = height;
        this.pageOffset = height;
    }
}
