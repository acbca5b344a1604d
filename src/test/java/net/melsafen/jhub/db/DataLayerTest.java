/*
 * Checks the jstore.db schema two ways: by opening a fresh database, and by opening one hand-built
 * in the version-1 layout. In both cases it expects version 26 with all thirteen tables and the
 * newer bookmark columns. The other tests write through each catalog and read back through a
 * different query on it. They then use DownloadManager to queue, reload and cancel a download
 * whose state is checked in the table. Each test starts without a database file, so the upgrade
 * test's old file and rows written elsewhere do not carry into other tests.
 */
package net.melsafen.jhub.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.catalog.CloudMessageDataCatalog;
import net.melsafen.jhub.catalog.DwnCatalog;
import net.melsafen.jhub.catalog.FavCatalog;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.types.BookmarkCatalog;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.model.Fav;
import net.melsafen.jhub.jstore.service.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/** jstore.db from scratch and from version 1, the catalogs the download, bookmark, favourite and message jobs use, and the download queue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataLayerTest.App.class)
public class DataLayerTest {

    /**
     * Only sets JHubApp.me, which the tests hand to DbHelper and use for the database path,
     * without running the rest of JHubApp's start-up.
     */
    public static class App extends JHubApp {
        @Override
        public void onCreate() {
            me = this;
        }
    }

    static final String[] TABLES = {"TBL_CONTENT", "TBL_TRACK", "TBL_AUTHOR", "TBL_BOOKMARK", "TBL_COVER", "TBL_DRM",
            "TBL_FAV", "TBL_UPDATE_DATA", "TBL_DWN", "TBL_OBB_DATA", "TBL_CLOUD_MESSAGE_DATA", "TBL_PLAYER_MDATA", "TBL_SPLIT_DATA"};

    static void assertSchema() {
        // Opening the database for writing makes DbHelper create it, or upgrade an older one,
        // before the checks.
        SQLiteDatabase db = new DbHelper(JHubApp.me).getWritableDatabase();
        assertEquals(26, db.getVersion());
        for (String table : TABLES) {
            Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            c.moveToFirst();
            // The table name is the assertion message, so a failure names the missing table.
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
        Cursor c = db.rawQuery("SELECT * FROM TBL_BOOKMARK", null);
        // getColumnIndex works on an empty result too, since a cursor knows its columns without
        // any rows.
        assertTrue(c.getColumnIndex("BMK_START_CHAR_INDEX") >= 0 && c.getColumnIndex("BMK_HIGHLIGHT") >= 0);
        c.close();
        db.close();
    }

    @Test
    public void opensFromScratch() {
        assertSchema();
    }

    @Test
    public void upgradesFromVersion1() {
        // Builds the version-1 file at the path the app's database uses, so DbHelper finds it and
        // upgrades it instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(JHubApp.me.getDatabasePath("jstore.db"), null);
        old.execSQL("CREATE TABLE TBL_CONTENT (CON_ID INTEGER PRIMARY KEY AUTOINCREMENT, CON_UUID BIGINT, CON_TYPE VARCHAR, CON_NAME VARCHAR, CON_INSTALL_DATE BIGINT)");
        old.execSQL("CREATE TABLE TBL_TRACK (TRK_ID INTEGER PRIMARY KEY AUTOINCREMENT, TRK_UUID BIGINT, TRK_TYPE VARCHAR, TRK_TITLE VARCHAR, TRK_DATA VARCHAR, CON_ID BIGINT)");
        old.execSQL("CREATE TABLE TBL_AUTHOR (AUT_ID INTEGER PRIMARY KEY AUTOINCREMENT, AUT_NAME VARCHAR, CON_ID BIGINT)");
        old.execSQL("CREATE TABLE TBL_BOOKMARK (BMK_ID INTEGER PRIMARY KEY AUTOINCREMENT, BMK_TITLE VARCHAR, BMK_TYPE VARCHAR, BMK_CHAPTER INTEGER, BMK_PATH VARCHAR, BMK_INSERT_DATE BIGINT, BMK_VISIBLE BOOLEAN, CON_ID BIGINT)");
        old.execSQL("CREATE TABLE TBL_COVER (COV_ID INTEGER PRIMARY KEY AUTOINCREMENT, COV_ICON_DATA BLOB, CON_ID BIGINT)");
        old.execSQL("CREATE TABLE TBL_DRM (DRM_ID INTEGER PRIMARY KEY AUTOINCREMENT, DRM_UUID BIGINT, DRM_KEY BLOB, DRM_LIMIT_DATE BIGINT)");
        old.execSQL("INSERT INTO TBL_CONTENT (CON_UUID, CON_TYPE, CON_NAME) VALUES (?, ?, ?)", new Object[]{7L, "BOOK", "old book"});
        // Version 1 is what makes the helper's upgrade path run from 1 up to 26.
        old.setVersion(1);
        old.close();

        assertSchema();
        List<Content> books = new ContentCatalog().findByUuidAndTypes(7L, ContentCatalog.getBookTypes());
        assertEquals("old book", books.get(0).getName());
        // The row written under version 1 survives, and a field with no column in that layout
        // reads null.
        assertNull(books.get(0).getPublishDate());
    }

    @Test
    public void catalogsRoundTrip() {
        DwnCatalog dwns = new DwnCatalog();
        Dwn dwn = new Dwn();
        dwn.setType("APP");
        dwn.setPackageName("a.b");
        dwn.setVersionCode(3L);
        dwn.setStatus(DownloadStatus.QUEUED);
        dwn.setAddedTime(1L);
        // create3 sets the new row's id on the object, and the later lookups use that id.
        dwns.create3(dwn);
        DownloadStatus[] queued = {DownloadStatus.QUEUED};
        assertEquals(1, dwns.findByStatus(queued, true).size());
        dwns.changeDownloadStatus(dwn.getId(), DownloadStatus.DONE);
        // Matches the row by package name and version code and reports one changed row.
        assertEquals(1, dwns.changePropInstallStatus("a.b", 3L, true));
        assertEquals("a.b", dwns.findPropInstall().get(0).getPackageName());
        assertEquals(DownloadStatus.DONE, dwns.findById(dwn.getId()).getStatus());
        assertEquals(1, dwns.deleteByIds(Arrays.asList(dwn.getId())));

        Content book = new Content();
        book.setUuid(9L);
        book.setType("BOOK");
        // The book is saved first so the bookmark refers to a stored content id.
        new ContentCatalog().create3(book);
        BookmarkCatalog bookmarks = new BookmarkCatalog();
        Bookmark bookmark = new Bookmark();
        bookmark.setType("GENERAL");
        bookmark.setPath("3.12.1");
        bookmark.setVisible(true);
        bookmark.setInsertDate(2L);
        bookmark.setContent(book);
        bookmarks.create3(bookmark);
        Bookmark read = bookmarks.getGeneralBookmarks(book.getId(), true, 0, 10).get(0);
        // The dotted path is read back as its numbers, in order.
        assertEquals(Arrays.asList(3, 12, 1), bookmarks.parsePath(read));
        bookmarks.delete3(read);
        assertTrue(bookmarks.getVisibleBookmarks(book.getId()).isEmpty());

        FavCatalog favs = new FavCatalog();
        favs.create3(new Fav(5L, "MUSIC"));
        // A null field in the example does not filter, so the MUSIC row is found by uuid alone.
        assertEquals(Long.valueOf(5), favs.findByExample(new Fav(5L, null)).get(0).getUuid());
        assertEquals(1, favs.deleteAll());

        CloudMessageDataCatalog messages = new CloudMessageDataCatalog();
        CloudMessageData message = new CloudMessageData();
        message.setMessageId("m1");
        message.setRead(false);
        messages.create3(message);
        message.setRead(true);
        // update3 stores the changed read flag rather than adding a row, since deleteAll then
        // removes exactly one.
        messages.update3(message);
        assertEquals(Boolean.TRUE, messages.findAllOrderedByTime().get(0).getRead());
        assertEquals(1, messages.deleteAll());
    }

    @Test
    public void downloadQueue() {
        Dwn dwn = new Dwn();
        dwn.setType("APP");
        dwn.setUuid(11L);
        dwn.setVersionCode(2L);
        // Enqueuing an APP download stores it as QUEUED, gives it an id and starts
        // AppDownloadService.
        DownloadManager.getInstance().enqueue(JHubApp.me, dwn);
        assertEquals("net.melsafen.jhub.jstore.service.AppDownloadService",
                Shadows.shadowOf(JHubApp.me).getNextStartedService().getComponent().getClassName());
        assertEquals(DownloadStatus.QUEUED, new DwnCatalog().findById(dwn.getId()).getStatus());
        // loadPending reads queued rows back into the manager, where findDownload matches them by
        // uuid and version code.
        DownloadManager.getInstance().loadPending();
        assertEquals(dwn.getId(), DownloadManager.getInstance().findDownload(11L, 2L).getId());
        // Cancelling by uuid drops the download from the manager and marks its row CANCELLED.
        DownloadManager.getInstance().cancelDownload(11L);
        assertNull(DownloadManager.getInstance().findDownload(11L));
        assertEquals(DownloadStatus.CANCELLED, new DwnCatalog().findById(dwn.getId()).getStatus());
    }
}
