// Stand-in for the EPUB engine's reader (org.geometerplus.*, under the names the callers use):
// no book is open, so there is no model and no table of contents, and every action does nothing.
package org.geometerplus.fbreader.fbreader;

import engine.lib.base.core.app.ReaderApp;

public class EpubReader extends ReaderApp {
    public final BookView q = new BookView();

    /** The open book's model, null while no book is open. */
    public BookModel t() {
        return null;
    }

    /** The table-of-contents entry at the reading position. */
    public org.geometerplus.fbreader.bookmodel.a r() {
        return null;
    }

    public void k() {
    }

    public void E() {
    }

    public void G() {
    }

    /** Removes a bookmark of the open book. */
    public void a(Object bookmark) {
    }

    public static class BookModel {
        /** The table of contents. */
        public org.geometerplus.fbreader.bookmodel.a a;
    }

    public static class BookView {
        /** Moves to a paragraph, element and char index. */
        public void b(int paragraph, int element, int charIndex) {
        }
    }
}
