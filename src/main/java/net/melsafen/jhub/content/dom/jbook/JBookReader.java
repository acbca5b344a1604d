/*
 * Parses jbook.xml with a SAX parser, this class acting as its own handler. startElement builds
 * the DOMJBook and fills identification and chapter fields from attributes. characters gathers
 * element text, and endElement stores the text of title and name and closes chapter levels. A
 * stack of chapter lists (levels) tracks where each new chapter belongs. read surfaces any parsing
 * or value error as an IOException, and getBook gives the result afterwards.
 */
package net.melsafen.jhub.content.dom.jbook;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import net.melsafen.jhub.content.dom.DOMIdentification;
import net.melsafen.jhub.content.dom.DOMName;

/**
 * Reads a book's jbook.xml into a DOMJBook:
 * {@code <jbook version><identification uuid type><title/><author><name post/></author>
 * <publish publisher year month day/></identification><toc><chapter title path icon external>
 * (sub-chapters)</chapter></toc></jbook>}.
 */
public class JBookReader extends DefaultHandler {
    private DOMJBook book;
    /**
     * Stack of open child lists; the list on top is the one a new chapter joins.
     */
    private List<List<DOMChapter>> levels = new ArrayList<List<DOMChapter>>();
    /**
     * Reset at each start tag, so it holds only the text read since the most recent start tag.
     */
    private StringBuilder text = new StringBuilder();

    public void read(InputStream is) throws IOException {
        try {
            // Namespace-aware, so that localName holds the element name on every parser.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(is, this);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Runtime errors thrown from the handler, such as a missing or non-numeric uuid or
            // version, land here along with SAX and configuration errors, and all are wrapped the
            // same way.
            throw new IOException("Invalid jbook.xml", e);
        }
    }

    public DOMJBook getBook() {
        // Null until a jbook element has been read.
        return book;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        text.setLength(0);
        // Null before the jbook element; the identification branches below rely on jbook being
        // seen first, as the root.
        DOMIdentification id = book == null ? null : book.domIdentification;
        if ("jbook".equals(localName)) {
            book = new DOMJBook();
            if (a.getValue("version") != null)
                book.version = Integer.valueOf(a.getValue("version"));
        } else if ("identification".equals(localName)) {
            // parseLong throws on a missing or non-numeric uuid, which read then reports as an
            // invalid file.
            id.uuid = Long.parseLong(a.getValue("uuid"));
            id.type = a.getValue("type");
        } else if ("name".equals(localName)) {
            DOMName name = new DOMName();
            // The name's text arrives later, and endElement sets it on this last-added entry.
            name.post = a.getValue("post");
            id.domAuthor.domNames.add(name);
        } else if ("publish".equals(localName)) {
            id.domPublish.publisher = a.getValue("publisher");
            id.domPublish.year = a.getValue("year");
            id.domPublish.month = a.getValue("month");
            id.domPublish.day = a.getValue("day");
        } else if ("toc".equals(localName)) {
            // Opens the top level, so chapters directly under toc join domTOC.domChapters.
            levels.add(book.domTOC.domChapters);
        } else if ("chapter".equals(localName)) {
            DOMChapter chapter = new DOMChapter();
            chapter.title = a.getValue("title");
            chapter.path = a.getValue("path");
            chapter.icon = a.getValue("icon");
            // Only the exact string "true" marks a chapter external; any other value, or none,
            // leaves it false.
            chapter.external = "true".equals(a.getValue("external"));
            // Example, toc > A > B: levels becomes [toc list]. A joins that list and pushes A's
            // children; B joins A's children and pushes B's. Each end tag then pops once, leaving
            // levels empty after toc closes.
            levels.get(levels.size() - 1).add(chapter);
            levels.add(chapter.domChapters);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Assumes book exists, that is, the end tag lies inside a jbook element.
        List<DOMName> names = book.domIdentification.domAuthor.domNames;
        // Text is trimmed, so the indentation and line breaks around a title or name are dropped.
        if ("title".equals(localName))
            book.domIdentification.domTitle.value = text.toString().trim();
        else if ("name".equals(localName))
            names.get(names.size() - 1).value = text.toString().trim();
        else if ("chapter".equals(localName) || "toc".equals(localName))
            levels.remove(levels.size() - 1);
    }
}
