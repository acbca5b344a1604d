package net.melsafen.jhub.markup.block;

import net.melsafen.jhub.markup.layout.LayoutNode;
import net.melsafen.jhub.markup.layout.ReaderOptions;

public abstract class Block extends LayoutNode {
    public abstract void addChild(Block block);

    /**
     * A style (ReaderOptions) is added to the node's options; subclasses that carry text override it.
     */
    public void setData(Object data) {
        if (data instanceof ReaderOptions) getOptions().putAll((ReaderOptions) data);
    }
}
