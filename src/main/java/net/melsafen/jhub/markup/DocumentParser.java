/*
 * Turns an XML stream into a tree of layout blocks by acting as its own SAX handler. The
 * constructor builds a non-validating, namespace-aware parser, and parse runs the stream through
 * it. startDocument makes a fresh Document root. Each body, div, p or img start tag appends a new
 * block under the cursor current and moves current to it. The matching end tag moves current back
 * to the parent. Text gathers in a buffer that a p's end tag normalises into its TextBlock, and
 * getDocument returns the resulting root.
 */
package net.melsafen.jhub.markup;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.melsafen.jhub.markup.block.Block;
import net.melsafen.jhub.markup.block.ContainerBlock;
import net.melsafen.jhub.markup.block.Document;
import net.melsafen.jhub.markup.block.ImageBlock;
import net.melsafen.jhub.markup.block.TextBlock;
import net.melsafen.jhub.markup.layout.ReaderOptions;
import net.melsafen.jhub.ui.RefreshListener;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import app.download.logging.LoggerFactory;

public class DocumentParser extends DefaultHandler {
    static LoggerFactory.Logger LOG = LoggerFactory.getInstance().getLogger("MaritaParser");
    private Document document;
    /**
     * Cursor into the tree: new blocks are appended here. It starts at the Document root and is
     * moved back via getParent on each recognised end tag.
     */
    private Block current;
    /**
     * Null until the first p starts, so characters seen before any paragraph are dropped.
     */
    private StringBuffer textBuffer;
    private SAXParser parser;

    public DocumentParser() {
        try {
            SAXParserFactory fac = SAXParserFactory.newInstance();
            fac.setValidating(false);
            // Element names are read from localName, which a parser fills only when namespace-aware.
            fac.setNamespaceAware(true);
            parser = fac.newSAXParser();
        } catch (Exception e) {
            // If this fails, parser stays null; parse then throws inside its try and takes the
            // logged error path.
            LOG.error("MaritaParser", e);
        }
    }

    /**
     * Numeric keys are stored as Float, while "a", "f", "t-fs" and "t-a" are stored as raw
     * strings. An absent attribute adds no key. A malformed number throws NumberFormatException,
     * which leaves the handler and ends the parse in parse's catch.
     */
    private ReaderOptions parseStyle(Attributes attributes) {
        ReaderOptions style = new ReaderOptions();

        String styleStr = attributes.getValue("p-d");
        if (styleStr != null)
            style.put("p-d", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("p-t");
        if (styleStr != null)
            style.put("p-t", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("p-l");
        if (styleStr != null)
            style.put("p-l", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("p-r");
        if (styleStr != null)
            style.put("p-r", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("l-s");
        if (styleStr != null)
            style.put("l-s", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("a");
        if (styleStr != null)
            style.put("a", styleStr);

        styleStr = attributes.getValue("f");
        if (styleStr != null)
            style.put("f", styleStr);

        styleStr = attributes.getValue("t-fs");
        if (styleStr != null)
            style.put("t-fs", styleStr);

        styleStr = attributes.getValue("t-s");
        if (styleStr != null)
            style.put("t-s", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("c");
        if (styleStr != null) {
            // Parsing as a long first accepts eight-digit hex with the top bit set, such as
            // "FF000000", which Integer.parseInt would reject as out of range. The cast keeps the
            // low 32 bits as the ARGB int.
            int intColor = (int) Long.parseLong(styleStr, 16);
            style.put("c", intColor);
        }

        styleStr = attributes.getValue("t-sm");
        if (styleStr != null)
            style.put("t-sm", Float.parseFloat(styleStr));

        styleStr = attributes.getValue("t-a");
        if (styleStr != null)
            style.put("t-a", styleStr);

        styleStr = attributes.getValue("w");
        if (styleStr != null)
            style.put("w", Float.parseFloat(styleStr));

        return style;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Runs synchronously on this handler; refreshListener is told only about failures, not about
     * success.
     */
    public void parse(InputStream is, RefreshListener refreshListener) {
        try {
            parser.parse(is, this);
        } catch (Exception e) {
            LOG.error("pars", e);
            refreshListener.onRefresh();
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (textBuffer != null) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only the four recognised tags move the cursor back, mirroring startElement. Any other
        // element leaves current alone, so its text just joins the enclosing p's buffer.
        if ("body".equalsIgnoreCase(localName) || "div".equalsIgnoreCase(localName))
        {
            current = (Block) current.getParent();
        }
        else if ("p".equalsIgnoreCase(localName))
        {
            if (textBuffer != null)
            {
                // Line breaks become spaces, runs of spaces collapse and the ends are trimmed,
                // e.g. "  a\n  b " becomes "a b".
                current.setData(textBuffer.toString().replace('\n', ' ').replace('\r', ' ').replaceAll("[ ]+",
                        " ").trim());
            }
            current = (Block) current.getParent();
        }
        else if ("img".equalsIgnoreCase(localName)) {
            current = (Block) current.getParent();
        }
    }

    @Override
    public void startDocument() {
        document = new Document();
        document.setData(new ReaderOptions());
        current = document;
         }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("body".equalsIgnoreCase(localName)) {
            Block block = new ContainerBlock();
            current.addChild(block);
            current = block;

            if (attributes.getLength() > 0) {
                current.setData(parseStyle(attributes));
            }
        } else if ("div".equalsIgnoreCase(localName)) {
            Block block = new ContainerBlock();
            current.addChild(block);
            current = block;

            if (attributes.getLength() > 0) {
                current.setData(parseStyle(attributes));
            }
        } else if ("p".equalsIgnoreCase(localName)) {
            Block block = new TextBlock();
            current.addChild(block);
            current = block;
            textBuffer = new StringBuffer();

            if (attributes.getLength() > 0) {
                current.setData(parseStyle(attributes));
            }
        } else if ("img".equalsIgnoreCase(localName)) {
             // An image reads its attributes directly instead of through parseStyle, so its "w" is
             // an integer width, not the Float "w" used for text.
             ImageBlock block = new ImageBlock();
             current.addChild(block);
             current = block;

            String styleStr = attributes.getValue("s");
            if (styleStr != null)
                block.setSource(styleStr);

            styleStr = attributes.getValue("w");
            if (styleStr != null)
                block.setWidth(Integer.parseInt(styleStr));

            styleStr = attributes.getValue("h");
            if (styleStr != null)
                block.setHeight(Integer.parseInt(styleStr));

            // Only "f" and "fxy", in any case, pick a mode. Any other value returns early and
            // keeps ImageBlock's default "NONE", so the image is drawn at its given size.
            styleStr = attributes.getValue("st");
            if (styleStr != null)
                if (styleStr.equalsIgnoreCase("f"))
                    block.setScaleMode("FIT");
                else if (styleStr.equalsIgnoreCase("fxy"))
                    block.setScaleMode("FITXY");
                else
                    return;

        }
    }
}
