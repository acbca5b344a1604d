/*
 * Root of the block tree. It lays its children end to end from the given top with no padding,
 * draws each child without a range check of its own, and resolves index paths the same way as
 * ContainerBlock.
 */
package net.melsafen.jhub.markup.block;

import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.markup.layout.DrawContext;
import net.melsafen.jhub.markup.layout.LayoutNode;

public class Document extends Block {
    private List<LayoutNode> layoutChildren = new ArrayList<LayoutNode>();

    @Override
    public void addChild(Block block) {
        layoutChildren.add(block);
        block.setParent(this);
    }

    @Override
    public void layout(float top) {
        // Reset so that a repeated layout call starts from zero instead of adding to the previous
        // total.
        layoutHeight = 0;
        this.top = top;
        for (LayoutNode layoutNode : layoutChildren) {
            layoutNode.layout(top + layoutHeight);
            layoutHeight += layoutNode.layoutHeight;
        }
        Log.d("MaritaDocument", "Hi: " + layoutHeight);
    }

    @Override
    public void draw(Canvas canvas, DrawContext drawContext, float scroll) {
        for (LayoutNode layoutNode : layoutChildren) {
            layoutNode.draw(canvas, drawContext, scroll);
        }
    }

    @Override
    public List<Integer> collectPath(float y, int pageOffset, List<Integer> path) {
        int i = 0;
        for (LayoutNode layoutNode : layoutChildren) {
            if (layoutNode.isInRange(y, pageOffset)) {
                path.add(i);
                return layoutNode.collectPath(y, pageOffset, path);
            }

            i++;
        }
        return path;
    }

    @Override
    public LayoutNode childAt(List<Integer> path) {
        if (path.size() > 0) {
            int i = path.remove(0);
            return layoutChildren.get(i).childAt(path);
        } else
            return this;
    }
}
