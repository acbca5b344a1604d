/*
 * Stacks child blocks vertically and passes layout, drawing and index-path lookups down to them.
 */
package net.melsafen.jhub.markup.block;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.markup.layout.DrawContext;
import net.melsafen.jhub.markup.layout.LayoutNode;

public class ContainerBlock extends Block {
    private List<Block> children = new ArrayList<Block>();

    @Override
    public List<Integer> collectPath(float y, int pageOffset, List<Integer> path) {
        int i = 0;
        for (LayoutNode layoutNode : children) {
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
            return children.get(i).childAt(path);
        } else
            return this;
    }

    @Override
    public void layout(float top) {
        this.top = top;
        // Height starts with "p-t", each child is placed directly below the previous one, and
        // "p-d" is added after the last.
        layoutHeight = (Float) getStyle("p-t", 0f);
        for (LayoutNode layoutNode : children) {
            layoutNode.layout(top + layoutHeight);
            layoutHeight += layoutNode.layoutHeight;
        }
        layoutHeight += (Float) getStyle("p-d", 0f);
    }

    @Override
    public void draw(Canvas canvas, DrawContext drawContext, float scroll) {
        if (!isInRange(scroll, drawContext.pageOffset))
            return;
        for (LayoutNode layoutNode : children) {
            layoutNode.draw(canvas, drawContext, scroll);
        }
    }

    @Override
    public void addChild(Block block) {
        children.add(block);
        block.setParent(this);
    }
}
