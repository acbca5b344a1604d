// Stand-in for the EPUB engine's tree node (engine.*).
package engine.lib.base.core.tree;

public class Tree<T extends Tree<T>> {
}
