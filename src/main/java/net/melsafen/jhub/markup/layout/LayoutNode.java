package net.melsafen.jhub.markup.layout;

import android.graphics.Canvas;

import java.util.List;

/**
 * A node of a laid-out document: it spans layoutHeight from top. A style not set on the node is
 * taken from its nearest ancestor that has it.
 */
public abstract class LayoutNode {
    public float top;
    public float layoutHeight;
    private LayoutNode parent;
    private ReaderOptions options;

    public LayoutNode getParent() {
        return parent;
    }

    public void setParent(LayoutNode parent) {
        this.parent = parent;
    }

    public ReaderOptions getOptions() {
        if (options == null)
            options = new ReaderOptions();
        return options;
    }

    public Object getStyle(String key, Object def) {
        for (LayoutNode n = this; n != null; n = n.parent)
            if (n.options != null && n.options.containsKey(key))
                return n.options.get(key);
        return def;
    }

    /** Whether the node reaches into the page that starts at y and is pageOffset high. */
    public boolean isInRange(float y, int pageOffset) {
        return y <= top + layoutHeight && y + pageOffset >= top;
    }

    public abstract List<Integer> collectPath(float y, int pageOffset, List<Integer> path);

    public abstract LayoutNode childAt(List<Integer> path);

    public abstract void layout(float top);

    public abstract void draw(Canvas canvas, DrawContext drawContext, float scroll);
}
