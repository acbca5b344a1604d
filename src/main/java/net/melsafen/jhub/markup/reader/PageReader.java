package net.melsafen.jhub.markup.reader;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.markup.block.Document;
import net.melsafen.jhub.markup.layout.DrawContext;
import net.melsafen.jhub.markup.layout.LayoutNode;

/**
 * Lays a document out into pages of the draw context's cell height (the blocks move a line or an
 * image that would cross a cell boundary to the next cell, so page n spans n * height to
 * (n + 1) * height) and keeps the page being read. A position that outlives a re-layout (another
 * font size or page size) is the path of child indexes to the block at the top of the page.
 */
public class PageReader {
    private final DrawContext drawContext;
    private final Document document;
    private final int pageCount;
    private int page;

    /** Lays the document out on the calling thread, with the styles already set in its options. */
    public PageReader(DrawContext drawContext, Document document) {
        this.drawContext = drawContext;
        this.document = document;
        document.layout(0);
        pageCount = Math.max(1, (int) Math.ceil(document.layoutHeight / drawContext.height));
    }

    /** The layout is done in the constructor, so the listener is told at once. */
    public void setListener(PageReaderListener listener) {
        listener.onPrepared();
    }

    /** A page past either end opens the first or the last page (BookView asks for page 1000 to open a chapter at its end). */
    public void setPage(int page) {
        this.page = Math.max(0, Math.min(page, pageCount - 1));
    }

    /** Opens the page that holds the start of the block the path leads to. */
    public void setPages(List<Integer> pages) {
        try {
            setPage((int) (document.childAt(new ArrayList<Integer>(pages)).top / drawContext.height));
        } catch (IndexOutOfBoundsException e) {
            setPage(0);
        }
    }

    /**
     * The path to the first block on the page. A block carried over from the page before is passed
     * over when the next one starts on this page, so that setPages comes back to this page.
     */
    public List<Integer> getPages() {
        int y = page * drawContext.height;
        List<Integer> path = document.collectPath(y + 1, drawContext.pageOffset, new ArrayList<Integer>());
        LayoutNode node = document.childAt(new ArrayList<Integer>(path));
        float end = node.top + node.layoutHeight;
        if (node.top < y && end + 1 < y + drawContext.height) {
            List<Integer> next = document.collectPath(end + 1, drawContext.pageOffset, new ArrayList<Integer>());
            if (!next.isEmpty())
                return next;
        }
        return path;
    }

    public List<Integer> getPath() {
        return getPages();
    }

    public boolean hasNextPage() {
        return page < pageCount - 1;
    }

    public boolean hasPreviousPage() {
        return page > 0;
    }

    public void nextPage() {
        setPage(page + 1);
    }

    public void previousPage() {
        setPage(page - 1);
    }

    /**
     * Draws the page with its top left corner at (x, y) plus the margins: the first of the context
     * is the horizontal one and the second the vertical one, as BookView subtracts them from the
     * width and the height. What lies outside the page's cell is clipped.
     */
    public void drawPage(Canvas canvas, int x, int y) {
        int saved = canvas.save();
        canvas.translate(x + drawContext.paddingRight, y + drawContext.paddingLeft);
        canvas.clipRect(0, 0, drawContext.width, drawContext.height);
        document.draw(canvas, drawContext, page * drawContext.height);
        canvas.restoreToCount(saved);
    }
}
