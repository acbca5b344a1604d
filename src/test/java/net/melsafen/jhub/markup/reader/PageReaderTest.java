package net.melsafen.jhub.markup.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.markup.DocumentParser;
import net.melsafen.jhub.markup.block.Document;
import net.melsafen.jhub.markup.layout.DrawContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A jbook chapter is parsed, laid out into pages of the view's size, paged and drawn (paragraph paddings give it height where the host's fonts have no metrics). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageReaderTest {

    private PageReader read(String body, int width, int height) throws Exception {
        // TextBlock takes the fonts and scale through JHubApp.me; its start is not needed here.
        JHubApp app = new JHubApp();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        JHubApp.me = app;

        DocumentParser parser = new DocumentParser();
        parser.parse(new ByteArrayInputStream(("<html><body p-t=\"4\">" + body + "</body></html>").getBytes("UTF-8")), null);
        Document document = parser.getDocument();
        document.getOptions().put("cell_width", (float) width);
        document.getOptions().put("cell_height", (float) height);
        document.getOptions().put("f", "BZar");
        return new PageReader(new DrawContext(0, 0, width, height), document);
    }

    @Test
    public void longChapterSpansPagesThatTurnBothWays() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 30; i++)
            body.append("<div p-t=\"60\"><p t-a=\"r\">").append(new String(new char[60]).replace("\0", "word ")).append("</p></div>");
        PageReader reader = read(body.toString(), 300, 400);

        assertFalse(reader.hasPreviousPage());
        int pages = 1;
        while (reader.hasNextPage()) {
            reader.nextPage();
            pages++;
        }
        assertTrue(pages > 3);

        // Back one page, then to the start; a page past the end opens the last one.
        reader.previousPage();
        assertTrue(reader.hasNextPage());
        reader.setPage(0);
        assertFalse(reader.hasPreviousPage());
        reader.setPage(1000);
        assertFalse(reader.hasNextPage());

        // The position (path to the first paragraph on the page) reopens the same page.
        for (int page = 1; page < pages; page++) {
            reader.setPage(page);
            List<Integer> path = reader.getPages();
            reader.setPage(0);
            reader.setPages(path);
            assertEquals(path, reader.getPages());
        }

        reader.drawPage(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)), 0, 0);
    }

    @Test
    public void shortChapterIsOnePage() throws Exception {
        PageReader reader = read("<p>a few words</p>", 300, 400);
        assertFalse(reader.hasNextPage());
        assertFalse(reader.hasPreviousPage());
    }
}
