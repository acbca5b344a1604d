// Stand-in for the EPUB engine's application object (engine.*): the one instance is an idle
// reader with no book open.
package engine.lib.base.core.app;

public class ReaderApp {
    private static final ReaderApp instance = new org.geometerplus.fbreader.fbreader.EpubReader();

    public static ReaderApp getInstance() {
        return instance;
    }
}
