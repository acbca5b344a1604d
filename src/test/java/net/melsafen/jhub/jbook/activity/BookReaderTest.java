/*
 * Exercises the book and magazine screens on local files. book() writes a jbook jar under
 * FileStorage with a jbook.xml table of contents and HTML chapters, then saves its Content and
 * Author rows; bought() imports a key record so the reader can open the book. The tests build the
 * list, reader, table of contents, settings and PDF activities with Robolectric, pass the recorded
 * intents from one screen to the next by hand, and use Wait with the finders here to step the
 * looper until views, lists or dialogs appear. @Before starts the stub server and grants external
 * storage writing before every test.
 */
package net.melsafen.jhub.jbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.types.AuthorCatalog;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.BookImporter;
import net.melsafen.jhub.views.BookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The book library lists the local books and opens the reader; the reader lays a jbook's chapters out into pages. */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {

    @Before
    public void server() throws Exception {
        // Every test starts the stub server and creates the manifest's providers before it writes
        // any files.
        StartApp.serve(RuntimeEnvironment.getApplication());
        // Grants WRITE_EXTERNAL_STORAGE so that screens checking it see it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Takes a text view's text whenever the view is shown, without Screen.seen's on-screen check;
     * children of a hidden group fail isShown as well, so they add nothing.
     */
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown())
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    /**
     * Depth first, with the view itself before its children in order; it returns the first match,
     * or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Opens a new jar entry and writes the text as UTF-8; the next put or close ends the entry.
     */
    static void put(JarOutputStream jar, String name, String text) throws Exception {
        jar.putNextEntry(new JarEntry(name));
        jar.write(text.getBytes("UTF-8"));
    }

    /**
     * Each paragraph is a div with p-t="60" around a p holding the word 50 times, each followed by
     * a space. For example, chapter("beta", 2) gives two such divs, 100 words in all; chapter
     * one's 30 paragraphs run past one page.
     */
    static String chapter(String word, int paragraphs) {
        StringBuilder body = new StringBuilder("<html><body>");
        for (int i = 0; i < paragraphs; i++)
            body.append("<div p-t=\"60\"><p>").append(new String(new char[50]).replace("\0", word + " ")).append("</p></div>");
        return body.append("</body></html>").toString();
    }

    /** A local book: its jbook archive (written as the download leaves it), its row and author. */
    static Content book(long uuid, String title) throws Exception {
        // The jar's path comes from FileStorage for the uuid, which is how the reader finds it
        // from the content.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(FileStorage.getBookFile(uuid)));
        // The table of contents holds "One" at c1.html and a "Part" entry with no path that nests
        // "Two" at c2.html; read flat this is One, Part, Two, which is why the contents test waits
        // for three rows and picks position 2.
        put(jar, "jbook.xml", "<jbook version=\"1\"><identification uuid=\"" + uuid + "\" type=\"book\"><title>" + title
                + "</title><author><name post=\"write\">Ann Writer</name></author></identification><toc>"
                + "<chapter title=\"One\" path=\"c1.html\"/><chapter title=\"Part\"><chapter title=\"Two\" path=\"c2.html\"/></chapter></toc></jbook>");
        put(jar, "c1.html", chapter("alpha", 30));
        put(jar, "c2.html", chapter("beta", 2));
        jar.close();
        Content content = new Content();
        content.setUuid(uuid);
        content.setType("BOOK");
        content.setName(title);
        content.setInstallDate(System.currentTimeMillis());
        content.setPublishDate(System.currentTimeMillis());
        // Saved as a BOOK with install and publish dates, so the book library lists it.
        new ContentCatalog().save(content);
        Author author = new Author();
        author.setName("Ann Writer");
        author.setTitle("write");
        author.setContent(content);
        // The author's title matches the post attribute in jbook.xml.
        new AuthorCatalog().create3(author);
        return content;
    }

    /** The key record a bought book gets from the server's answer (limit date, plays, forwards, key). */
    static void bought(long uuid) throws Exception {
        // DataOutputStream writes the record big-endian, in the order BookImporter reads it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The limit date is one hour after now, so the book stays open for the whole test.
        out.writeLong(System.currentTimeMillis() + 3600_000L);
        out.writeInt(0);
        out.writeInt(0);
        // The key's length, followed by that many key bytes.
        out.writeShort(16);
        out.write(new byte[16]);
        new BookImporter(RuntimeEnvironment.getApplication().getAssets()).importDrm(uuid, bytes.toByteArray());
    }

    static BookView open(ReaderActivity activity) {
        Wait.until(() -> {
            BookView view = find(activity.getWindow().getDecorView(), BookView.class);
            // The view is drawn as the screen draws it: a page turn runs as it is drawn.
            if (view != null && view.getWidth() > 0)
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            // Ready once the view has a reader, no page animation is running (animState 0), and
            // the latest dialog, the loading one, is no longer showing.
            return view != null && view.reader != null && view.animState == 0 && !ShadowDialog.getLatestDialog().isShowing();
        });
        // Looked up again, since the view found inside the lambda stays there.
        return find(activity.getWindow().getDecorView(), BookView.class);
    }

    /** The activity's list once it shows the rows. */
    static RecyclerView list(Activity activity, int rows) {
        // Waits until the RecyclerView exists and has at least rows children; the tests pass 2 and
        // then use the row at position 1.
        Wait.until(() -> find(activity.getWindow().getDecorView(), RecyclerView.class) != null
                && find(activity.getWindow().getDecorView(), RecyclerView.class).getChildCount() >= rows);
        return find(activity.getWindow().getDecorView(), RecyclerView.class);
    }

    /** The text of the latest dialog once one shows the text. */
    static String dialogShows(String text) {
        // Returns every text in the latest dialog's window, one per line, once they contain the
        // given text.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void libraryListsBooksAndOpensTheReader() throws Exception {
        book(9101L, "Library Book");
        Activity shop = Robolectric.buildActivity(BookListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookListActivity.class).putExtra("PARAM_THEME", "BOOK")).setup().get();
        RecyclerView list = list(shop, 2);
        Wait.until(() -> texts(list).contains("Library Book") && texts(list).contains("Ann Writer"));
        String shown = texts(list);
        assertTrue(shown, shown.contains("Library Book") && shown.contains("Ann Writer"));

        // Taps the card of the row at adapter position 1, the one holding the book; the launch is
        // only recorded, so the intent is read from the shadow.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(net.melsafen.jhub.charkhune.R.id.cardSelector).performClick();
        Intent started = shadowOf(shop).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        // The content travels as a serializable extra carrying the uuid that was given to book().
        assertEquals(Long.valueOf(9101L), ((Content) started.getSerializableExtra("content")).getUuid());
    }

    /** The latest dialog's list, its row with the text tapped. */
    static void pickInDialog(String text) {
        // Expects the latest dialog to be an AlertDialog with a list, waits until a shown row's
        // text starts with text, and clicks that row through the list's item click.
        android.widget.ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Wait.until(() -> net.melsafen.jhub.host.Screen.shown(options, text) != null);
        net.melsafen.jhub.host.Screen.pick(options, net.melsafen.jhub.host.Screen.shown(options, text));
    }

    @Test
    public void libraryOrdersByTheFieldPicked() throws Exception {
        book(9108L, "Sorted Book");
        Activity shop = Robolectric.buildActivity(BookListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookListActivity.class).putExtra("PARAM_THEME", "BOOK")).setup().get();
        RecyclerView list = list(shop, 2);
        TextView order = shop.findViewById(net.melsafen.jhub.charkhune.R.id.order_btn);
        // For each field, the order button opens a dialog and the field is picked; the button must
        // then read the order_by string, a space and the field, and the list must still show the
        // book.
        for (String field : new String[]{"Author", "Title"}) {
            net.melsafen.jhub.host.Screen.tap(order);
            pickInDialog(field);
            assertEquals(shop.getString(net.melsafen.jhub.charkhune.R.string.order_by) + " " + field, order.getText().toString().trim());
            Wait.until(() -> texts(list(shop, 2)).contains("Sorted Book"));
        }
    }

    @Test
    public void aPrintedBookListOffersItsOptions() throws Exception {
        Content content = book(9109L, "Printed Book");
        // Saved again as PBOOK, so the list opened with the PBOOK theme shows it.
        content.setType("PBOOK");
        new ContentCatalog().save(content);
        Activity shop = Robolectric.buildActivity(BookListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookListActivity.class).putExtra("PARAM_THEME", "PBOOK")).setup().get();
        RecyclerView list = list(shop, 2);
        // A long press opens the row's options dialog.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(net.melsafen.jhub.charkhune.R.id.cardSelector).performLongClick();
        dialogShows("Delete bookmarks");
        pickInDialog("Delete bookmarks");
        // Picking "Delete bookmarks" confirms with the bookmarks_deleted toast.
        assertEquals(shop.getString(net.melsafen.jhub.charkhune.R.string.bookmarks_deleted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boughtBookOpensPagedAndResumesWhereLeft() throws Exception {
        Content content = book(9102L, "Paged Book");
        bought(9102L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("content", content);
        org.robolectric.android.controller.ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        BookView view = open(controller.get());
        assertNotNull(view.reader);
        assertEquals("One", view.book.getChapterTitle());
        // The reader opens at chapter One's first page: there is no page before it, and the 30
        // paragraphs leave a page after it.
        assertFalse(view.reader.hasPreviousPage());
        assertTrue(view.reader.hasNextPage());
        view.reader.nextPage();
        // The pages after one turn are kept to compare with those of the reopened reader.
        java.util.List<Integer> page2 = view.reader.getPages();
        // The activity is ended fully; a new reader on the same intent must lay out the same
        // pages, so the position has to outlast the activity.
        controller.pause().stop().destroy();

        BookView again = open(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
        assertEquals(page2, again.reader.getPages());
    }

    @Test
    public void bookmarkAndTableOfContentsOpenTheirChapter() throws Exception {
        Content content = book(9104L, "Marked Book");
        bought(9104L);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("content", content)).setup().get();
        BookView view = open(reader);
        // One page is turned before the bookmark is added.
        view.reader.nextPage();
        reader.findViewById(net.melsafen.jhub.charkhune.R.id.btnAddBookmark).performClick();
        // The dialog's OK reads its focused input.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getCurrentFocus() != null);
        // The bookmark dialog's title field is filled and OK is tapped; the bookmark is saved off
        // the main thread, so its row is awaited.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(net.melsafen.jhub.charkhune.R.id.bookmark)).setText("my mark");
        dialog.findViewById(net.melsafen.jhub.charkhune.R.id.button_ok).performClick();
        Wait.until(() -> !ContentService.getInstance().getVisibleBookmarks(content.getId()).isEmpty());
        java.util.List<net.melsafen.jhub.content.model.Bookmark> marks = ContentService.getInstance().getVisibleBookmarks(content.getId());
        assertEquals(1, marks.size());
        assertEquals("my mark", marks.get(0).getTitle());

        // The contents button only records the start of the tabs screen, which the test builds
        // from that intent.
        reader.findViewById(net.melsafen.jhub.charkhune.R.id.btnTocAndBookmark).performClick();
        Intent toc = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookTocSlidingTabsActivity.class.getName(), toc.getComponent().getClassName());
        BookTocSlidingTabsActivity tabs = Robolectric.buildActivity(BookTocSlidingTabsActivity.class, toc).setup().get();
        // Both tabs load on their own: the bookmark's row and the chapters.
        Wait.until(() -> chapters(tabs) != null && chapters(tabs).getCount() >= 3
                && texts(tabs.getWindow().getDecorView()).contains("my mark") && texts(tabs.getWindow().getDecorView()).contains("Part"));
        android.widget.ListView chapters = chapters(tabs);
        String shown = texts(tabs.getWindow().getDecorView());
        assertTrue(shown, shown.contains("my mark") && shown.contains("Part"));
        // Position 2 in the flat contents list is "Two" (One, Part, Two); no row view is passed.
        chapters.performItemClick(null, 2, 2);
        assertTrue(tabs.isFinishing());
        // The tabs screen finishes with a result, which is handed back to the reader as the system
        // would; the reopened view must show chapter Two.
        shadowOf(reader).receiveResult(toc, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        view = open(reader);
        assertEquals("Two", view.book.getChapterTitle());
    }

    /**
     * Returns the contents tab's ListView once its fragment has a view, or null, which the waits
     * treat as not ready.
     */
    static android.widget.ListView chapters(BookTocSlidingTabsActivity tabs) {
        for (androidx.fragment.app.Fragment page : tabs.getSupportFragmentManager().getFragments())
            if (page instanceof net.melsafen.jhub.toc.TableOfContentsFragment && page.getView() != null)
                return page.getView().findViewById(net.melsafen.jhub.charkhune.R.id.album_list);
        return null;
    }

    @Test
    public void settingsChosenApplyToTheOpenBook() throws Exception {
        Content content = book(9105L, "Night Book");
        bought(9105L);
        org.robolectric.android.controller.ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("content", content)).setup();
        BookView view = open(controller.get());
        // Keeps the current reader so a rebuild can be told apart from reuse.
        net.melsafen.jhub.markup.reader.PageReader before = view.reader;
        controller.get().findViewById(net.melsafen.jhub.charkhune.R.id.btnSetting).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ReaderPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        // The reader is paused while the settings screen covers it.
        controller.pause();
        ReaderPreferenceActivity settings = Robolectric.buildActivity(ReaderPreferenceActivity.class, intent).setup().get();
        android.widget.ListView rows = settings.findViewById(net.melsafen.jhub.charkhune.R.id.album_list);
        Wait.until(() -> rows.getCount() > 0);
        // The settings list has three rows; row 1 opens a choice dialog, and that dialog's row 1
        // must store readtheme as NIGHT.
        assertEquals(3, rows.getCount());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Wait.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        Wait.until(() -> "NIGHT".equals(net.melsafen.jhub.util.PreferenceStore.getStringPref(settings, "readtheme")));
        assertEquals("NIGHT", net.melsafen.jhub.util.PreferenceStore.getStringPref(settings, "readtheme"));

        // On resume the reader must be rebuilt for the new theme, which gives a different
        // PageReader instance.
        controller.resume();
        view = open(controller.get());
        assertTrue(view.reader != before);
    }

    @Test
    public void magazineListsItsPagesAndOpensADownloadedOne() throws Exception {
        // A magazine jar with two external PDF chapters; only p1.pdf is written next to it.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(FileStorage.getBookFile(9106L)));
        put(jar, "jbook.xml", "<jbook><identification uuid=\"9106\" type=\"magazine\"><title>Weekly</title></identification><toc>"
                + "<chapter title=\"1\" path=\"p1.pdf\" external=\"true\"/><chapter title=\"2\" path=\"p2.pdf\" external=\"true\"/></toc></jbook>");
        jar.close();
        FileOutputStream page = new FileOutputStream(FileStorage.getContentFile(9106L, "p1.pdf"));
        page.write("%PDF-1.4 page one".getBytes("UTF-8"));
        page.close();
        Content content = new Content();
        content.setUuid(9106L);
        content.setType("MAGAZINE");
        content.setName("Weekly");
        content.setPublishDate(System.currentTimeMillis());
        new ContentCatalog().save(content);
        // The magazine's key record, as for a bought book.
        bought(9106L);

        Activity library = Robolectric.buildActivity(MagazineListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MagazineListActivity.class).putExtra("PARAM_THEME", "MAGAZINE")).setup().get();
        RecyclerView list = list(library, 2);
        // Here the row is taken by child index 1 rather than by adapter position.
        list.getChildAt(1).findViewById(net.melsafen.jhub.charkhune.R.id.cardSelector).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(NewsPaperThumbActivity.class.getName(), intent.getComponent().getClassName());
        NewsPaperThumbActivity thumbs = Robolectric.buildActivity(NewsPaperThumbActivity.class, intent).setup().get();
        RecyclerView grid = list(thumbs, 2);
        // There is one cell per table of contents chapter, even though only the first has a file.
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(0).findViewById(net.melsafen.jhub.charkhune.R.id.cardSelector).performClick();
        Intent paper = shadowOf(thumbs).getNextStartedActivity();
        assertEquals(PDFPaperActivity.class.getName(), paper.getComponent().getClassName());
        // The page intent's data is a file path whose bytes are the page written above.
        assertEquals("%PDF-1.4 page one", new String(java.nio.file.Files.readAllBytes(new java.io.File(paper.getData().getPath()).toPath()), "UTF-8"));

        // The PDF engine's stand-in opens no document: the page reader says so.
        PDFPaperActivity reader = Robolectric.buildActivity(PDFPaperActivity.class, paper).setup().get();
        String shown = dialogShows(reader.getString(net.melsafen.jhub.charkhune.R.string.error_opening_pdf));
        assertTrue(shown, shown.contains(reader.getString(net.melsafen.jhub.charkhune.R.string.error_opening_pdf)));
    }

    @Test
    public void bookWithoutKeyIsRefused() throws Exception {
        // No bought() call here, so the reader finds no key and shows error_loading_file.
        Content content = book(9103L, "Locked Book");
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("content", content)).setup().get();
        String shown = dialogShows(activity.getString(net.melsafen.jhub.charkhune.R.string.error_loading_file));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shown, shown.contains(activity.getString(net.melsafen.jhub.charkhune.R.string.error_loading_file)));
        // button1 is the dialog's positive button; it must finish the reader.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(activity.isFinishing());

        // A PDF book likewise: its file is there, its key is not.
        java.nio.file.Files.write(FileStorage.getFile(9107L).toPath(), "%PDF-1.4".getBytes("UTF-8"));
        // The same Content is reused with a new uuid and the PBOOK type; only a file starting with
        // the PDF header was written for it.
        content.setUuid(9107L);
        content.setType("PBOOK");
        PDFBookActivity pdf = Robolectric.buildActivity(PDFBookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PDFBookActivity.class).putExtra("content", content)).setup().get();
        shown = dialogShows(pdf.getString(net.melsafen.jhub.charkhune.R.string.error_opening_pdf));
        assertTrue(shown, shown.contains(pdf.getString(net.melsafen.jhub.charkhune.R.string.error_opening_pdf)));
    }
}
