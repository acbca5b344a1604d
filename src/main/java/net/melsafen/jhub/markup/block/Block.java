package net.melsafen.jhub.markup.block;

import net.melsafen.jhub.markup.layout.LayoutNode;

public abstract class Block extends LayoutNode {
    public abstract void addChild(Block block);

    /**
     * The default ignores data; subclasses that carry text or style override it.
     */
    public void setData(Object data) {
    }
}
