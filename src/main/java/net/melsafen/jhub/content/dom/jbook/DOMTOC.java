package net.melsafen.jhub.content.dom.jbook;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents: domChapters is the top level as written. flatternChpters lists the whole
 * tree in reading order into flaternChapters, and the chapters with a path (those that can be
 * opened) into flaternPathChapters.
 */
public class DOMTOC {
    public List<DOMChapter> domChapters = new ArrayList<DOMChapter>();
    public List<DOMChapter> flaternChapters = new ArrayList<DOMChapter>();
    public List<DOMChapter> flaternPathChapters = new ArrayList<DOMChapter>();

    public void flatternChpters(List<DOMChapter> chapters, int indent) {
        for (DOMChapter chapter : chapters) {
            chapter.indent = indent;
            flaternChapters.add(chapter);
            if (chapter.path != null)
                flaternPathChapters.add(chapter);
            flatternChpters(chapter.domChapters, indent + 1);
        }
    }
}
