/*
 * Reads, pages and deletes Bookmark rows keyed by a content id, and turns a bookmark's stored path
 * into integers. Each query method creates a DAO from the helper, runs one ORMLite statement and
 * releases the helper in finally, so every getHelper is balanced by one releaseHelper. SQL
 * failures are logged and swallowed: the list queries then return null and deletion does nothing.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.db.DbHelper;

public class BookmarkCatalog extends DaoCatalog<Bookmark> {

    static Logger logger = LoggerFactory.getInstance().getLogger("BookmarkCatalog");

    @Override
    protected OrmLiteSqliteOpenHelper getHelper() {
        return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
    }

    /**
     * Returns the GENERAL bookmarks of one content item whose visibility matches the flag,
     * skipping offset matches and returning at most limit; for example offset 20 and limit 10 give
     * matches 21 to 30.
     */
    public List<Bookmark> getGeneralBookmarks(long contentId, boolean visible, int offset, int limit) {

        List<Bookmark> bookmarks = null;

        try {
            Dao<Bookmark, String> dao = DaoManager.createDao(getHelper().getConnectionSource(), Bookmark.class);

            bookmarks = dao.queryBuilder().offset(Long.valueOf(offset)).limit(Long.valueOf(limit)).where().eq("CON_ID", contentId).and()
                    .eq("BMK_TYPE", "GENERAL").and().eq("BMK_VISIBLE", visible).query();

        } catch (SQLException e) {
            logger.error("failed getBookmarks,", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return bookmarks;
    }

    // path is stored as dot-separated integers
    public List<Integer> parsePath(Bookmark bookmark) {

        List<Integer> path = null;
        String pathStr = bookmark.getPath();

        if (pathStr != null) {

            path = new ArrayList<Integer>();

            // The dot sits in a character class because split takes a regular expression, and a
            // bare "." would match every character.
            String[] pathParts = pathStr.split("[.]");

            for (String part : pathParts) {
                path.add(Integer.parseInt(part));
            }

        }

        return path;
    }

    public void deleteByBook(long contentId) {

        try {
            Dao<Bookmark, String> dao = DaoManager.createDao(getHelper().getConnectionSource(), Bookmark.class);

            DeleteBuilder<Bookmark, String> db = dao.deleteBuilder();

            // Matches on content id alone, so bookmarks of every type and visibility for that item
            // are removed.
            db.where().eq("CON_ID", Long.valueOf(contentId));

            db.delete();

        } catch (SQLException e) {
            logger.error("failed delete bookmark by book!", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public List<Bookmark> getVisibleBookmarks(long contentId) {

        List<Bookmark> bookmarks = null;

        try {
            // Passing false to orderBy sorts by insert date descending, so the newest visible
            // bookmark comes first.
            bookmarks = DaoManager.createDao(getHelper().getConnectionSource(), Bookmark.class).queryBuilder().orderBy("BMK_INSERT_DATE", false).where()
                    .eq("CON_ID", contentId).and().eq("BMK_VISIBLE", true).query();

        } catch (SQLException e) {
            logger.error("failed getBookmarks,", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return bookmarks;
    }

}
