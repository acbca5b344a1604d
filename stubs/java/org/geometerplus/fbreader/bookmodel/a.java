// Stand-in for the EPUB engine's table-of-contents entry (org.geometerplus.*, under the name the
// callers use).
package org.geometerplus.fbreader.bookmodel;

import engine.lib.base.core.tree.Tree;

public class a extends Tree<a> {
    /** Depth in the tree. */
    public int d;

    /** Whether it has children. */
    public boolean f() {
        return false;
    }

    /** Where in the text it points. */
    public a_2 i() {
        return null;
    }

    /** Its title. */
    public String j() {
        return null;
    }

    public static class a_2 {
        /** Paragraph index. */
        public int a;
    }
}
