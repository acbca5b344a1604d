/*
 * Generic base for entity data access over OrmLite. Each operation takes the helper from
 * getHelper, builds a Dao for the given class, makes one Dao call, and calls
 * OpenHelperManager.releaseHelper in a finally block. Failures are logged and swallowed, so
 * queries return null and writes do nothing, except delete, which rethrows SQLite errors. The
 * public create3, delete3, update3, findByExample and save forms take the class from the entity's
 * runtime type.
 */
package app.db;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.db.entity.Entity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

public abstract class DaoCatalog<T extends Entity> {

    /**
     * Called once per operation and released right after it; a null helper makes
     * getConnectionSource throw, which the catch blocks log as a failed operation.
     */
    protected abstract OrmLiteSqliteOpenHelper getHelper();

    /**
     * Find an entity by its ID
     *
     * @param id the unique identifier
     * @param clazz the class to create
     * @return the entity if found, null if not
     */
    @SuppressWarnings("unchecked")
    protected T findById(Long id, Class clazz) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                // The raw Class lets one method serve every entity type, at the cost of an
                // unchecked cast on the result.
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                // A missing id gives null, which callers cannot tell apart from a logged failure.
                return (T) entityDao.queryForId(id);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to find", oops);
            return null;
        }
    }

    protected List<T> findAll(Class clazz) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                // An empty table gives an empty list, while a failure gives null.
                return (List) entityDao.queryForAll();
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to findAll", oops);
            return null;
        }
    }

    public void create3(T data) {
        // Uses the runtime class, so a subclass instance goes through the subclass's Dao and table
        // mapping.
        create(data, data.getClass());
    }

    protected void create(Entity data, Class clazz) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                entityDao.create(data);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to create", oops);
        }
    }

    public void delete3(T data) {
        delete(data, data.getClass());
    }
    /**
     * Unlike the other writes, SQLite failures reach the caller here, whether thrown directly or
     * wrapped in SQLException.
     */
    protected void delete(Entity data, Class clazz) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                entityDao.delete(data);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (SQLiteException oops) {
            throw oops;
        } catch (SQLException oops) {
            // surface a wrapped SQLite failure to the caller
            if (oops.getCause() != null & oops.getCause() instanceof SQLiteException) {
                throw (RuntimeException) oops.getCause();
            } else if(oops.getCause() != null && oops.getCause().getCause() != null && oops.getCause().getCause() instanceof SQLiteException)
                throw (RuntimeException) oops.getCause().getCause();
            else
                Log.e("OrmLiteCatalog", "unable to delete", oops);
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to delete", oops);
        }
    }
    public List<T> findByExample(T data) {
        return findByExample(data, data.getClass());
    }
    protected List<T> findByExample(Entity data, Class clazz) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                // Fields left at their default values (null, 0, false) are ignored and the rest
                // are combined with AND, passed as query arguments.
                return (List) entityDao.queryForMatchingArgs(data);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to findByExample", oops);
            return null;
        }
    }

    public void update3(T data) {
        update(data, data.getClass());
    }

    /** Creates the row when its id is new, else updates it. */
    public void save(T data) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), (Class) data.getClass());
                // createOrUpdate looks up the entity's id to choose between insert and update, and
                // a failure in either is only logged.
                entityDao.createOrUpdate(data);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to save", oops);
        }
    }

    protected void update(Entity data, Class clazz) {
        OrmLiteSqliteOpenHelper dbHelper = getHelper();
        try {
            try {
                Dao<Entity, Long> entityDao = DaoManager.createDao(dbHelper.getConnectionSource(), clazz);
                // Matches the row by the entity's id; if no row has that id, nothing changes and
                // nothing is logged.
                entityDao.update(data);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception oops) {
            Log.e("OrmLiteCatalog", "unable to update", oops);
        }
    }
}
