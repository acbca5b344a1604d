/*
 * Classifies content type strings and queries Content rows by type, name and uuid. The static
 * predicates and typesFor need no database; each query method obtains the helper once, builds an
 * ORMLite query and releases the helper in finally. Type arrays such as those from typesFor or
 * getBookTypes feed the IN clauses on CON_TYPE. Most query methods return null on SQLException,
 * while findByUuidAndTypes returns an empty list instead.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.db.DbHelper;

public class ContentCatalog extends DaoCatalog<Content> {

    static Logger logger = LoggerFactory.getInstance().getLogger("ContentCatalog");

    /**
     * Maps one type to the stored types shown alongside it: "PBOOK" and "EBOOK" give {"BOOK",
     * "MAGAZINE"}, "INAPP" gives {"APP", "GAME"}, and a type outside these five groups, such as
     * "POST" or null, throws RuntimeException.
     */
    public static String[] typesFor(String type) {

        if (isBookType(type)) {
            return new String[]{"BOOK", "MAGAZINE"};
        } else if (isAppType(type)) {
            return new String[]{"APP", "GAME"};
        } else if (isMusicType(type)) {
            return new String[]{"MUSIC"};
        } else if (isAudioBookType(type)) {
            return new String[]{"ABOOK"};
        } else if (isMovieType(type)) {
            return new String[]{"MOVIE"};
        }

        throw new RuntimeException("invalid type " + type);
    }

    /**
     * "INAPP" counts as an app type here, though typesFor still maps it to {"APP", "GAME"} only.
     */
    public static boolean isAppType(String type) {
        return "APP".equals(type) || "GAME".equals(type) || "INAPP".equals(type);
    }

    public static String[] getBookTypes() {
        // A fresh array is built on each call, so callers may change the result without affecting
        // other callers.
        return new String[]{"BOOK", "MAGAZINE", "PBOOK", "EBOOK"};
    }

    public static boolean isAudioBookType(String type) {
        return "ABOOK".equals(type);
    }

    public static boolean isAuthorType(String type) {
        return "AUTHOR".equals(type);
    }

    public static boolean isBasketType(String type) {
        return "BASKET".equals(type);
    }

    /**
     * A null type returns false, because equals is called on the array element, not on the
     * argument.
     */
    public static boolean isBookType(String type) {
        String[] types = getBookTypes();

        for (String t : types) {
            if (t.equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isBookType, this set leaves out "MAGAZINE".
     */
    public static boolean isTextBookType(String type) {
        String[] types = new String[]{"BOOK", "PBOOK", "EBOOK"};

        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMagazineType(String type) {
        return "MAGAZINE".equals(type);
    }

    public static boolean isMovieType(String type) {
        return "MOVIE".equals(type);
    }

    public static boolean isMusicType(String type) {
        return "MUSIC".equals(type);
    }

    public static boolean isMusicOrAudioBookType(String type) {
        return ContentCatalog.isMusicType(type) || ContentCatalog.isAudioBookType(type);
    }

    public static boolean isPostType(String type) {
        return "POST".equals(type);
    }

    /** The types whose shop has a library page of downloaded items (see IntroActivity). */
    public static boolean hasLibrary(String type) {
        return isBookType(type) || isMovieType(type) || isMusicOrAudioBookType(type);
    }

    /**
     * Because only the text-book check is used, "MAGAZINE" passes isBookType but is not a known
     * type, while "CLIP" is known without a predicate of its own.
     */
    public static boolean isKnownType(String type) {
        return isAppType(type) || isMovieType(type) || isMusicOrAudioBookType(type) || isTextBookType(type) || isAuthorType(type) || isBasketType(type)
                || isPostType(type) || "CLIP".equals(type);
    }

    @Override
    protected OrmLiteSqliteOpenHelper getHelper() {
        return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
    }

    /**
     * Never returns null: a null query result and an SQLException both become an empty list.
     */
    public List<Content> findByUuidAndTypes(long uuid, String[] types) {

        try {
            List<Content> list = DaoManager.createDao(getHelper().getConnectionSource(), Content.class).queryBuilder().where()
                    .eq("CON_UUID", Long.valueOf(uuid)).and().in("CON_TYPE", types).query();
            if (list == null)
                list = new ArrayList<Content>();

            return list;
        } catch (SQLException e) {
            logger.error("failed searchContentAndSortByAuthor,", e);
            return new ArrayList<Content>();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * name goes to LIKE unchanged, so callers add their own % wildcards; the Content query is
     * joined with an Author query sorted by AUT_NAME ascending, and distinct drops duplicate
     * content rows the join yields. Returns null on SQLException.
     */
    public List<Content> searchByTypeAndNameSortedByAuthor(String[] type, String name) {

        try {

            OrmLiteSqliteOpenHelper helper = getHelper();

            Dao<Author, String> authorDao = DaoManager.createDao(helper.getConnectionSource(), Author.class);
            Dao<Content, String> contentDao = DaoManager.createDao(helper.getConnectionSource(), Content.class);

            QueryBuilder<Author, String> authorQb = authorDao.queryBuilder();
            authorQb.orderBy("AUT_NAME", true);

            QueryBuilder<Content, String> conQb = contentDao.queryBuilder();
            conQb.where().in("CON_TYPE", type).and().like("CON_NAME", name);

            return conQb.join(authorQb).distinct().query();

        } catch (SQLException e) {
            logger.error("failed searchContentAndSortByAuthor,", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return null;
    }

    /**
     * by names the column to sort on and asc its direction; a null by sends no ORDER BY, leaving
     * row order to the database. name is matched with LIKE as given, and the result is null on
     * SQLException.
     */
    public List<Content> findByTypesNamedOrdered(String[] types, String by, String name, boolean asc) {

        try {

            Dao<Content, String> dao = DaoManager.createDao(getHelper().getConnectionSource(), Content.class);

            if (by != null) {
                return dao.queryBuilder().orderBy(by, asc).where().in("CON_TYPE", types).and().like("CON_NAME", name).query();
            } else {
                return dao.queryBuilder().where().in("CON_TYPE", types).and().like("CON_NAME", name).query();
            }

        } catch (SQLException e) {
            logger.error("failed findByTypeOrdered,", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return null;
    }

    /**
     * Works like findByTypesNamedOrdered without the name filter.
     */
    public List<Content> findByTypesOrdered(String[] types, String by, boolean asc) {

        try {

            Dao<Content, String> dao = DaoManager.createDao(getHelper().getConnectionSource(), Content.class);

            if (by != null) {
                return dao.queryBuilder().orderBy(by, asc).where().in("CON_TYPE", types).query();
            } else {
                return dao.queryBuilder().where().in("CON_TYPE", types).query();
            }

        } catch (SQLException e) {
            logger.error("failed findByTypeOrdered,", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return null;
    }

}
