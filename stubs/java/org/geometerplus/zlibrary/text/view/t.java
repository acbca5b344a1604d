// Stand-in for the EPUB engine's text position (org.geometerplus.*, under the name the callers use).
package org.geometerplus.zlibrary.text.view;

public abstract class t {
    /** Paragraph index. */
    public abstract int j();

    /** Element index. */
    public abstract int h();

    /** Char index. */
    public abstract int b();
}
