/*
 * Reads and updates Dwn rows in the app's ORMLite database: filters by status and type, lookups by
 * UUID and version, bulk status changes, and queries over rows flagged with DWN_PROP_INSTALL.
 * Apart from findById, each method takes the DbHelper via getHelper, creates a DAO on its
 * connection source, builds a where clause, and releases the helper in finally to keep the
 * OpenHelperManager usage count balanced. Caught failures are logged and become a neutral result
 * (0, an empty list, null or nothing) instead of being thrown.
 */
package net.melsafen.jhub.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;

public class DwnCatalog extends DaoCatalog<Dwn> {
	static Logger log = LoggerFactory.getInstance().getLogger("DwnCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Sets DWN_PROP_INSTALL on rows that match both the package name and the version code, writing
	 * the literal '1' for true or '0' for false as a raw SQL expression. It returns the number of
	 * rows updated. A null propInstall fails on unboxing, and that NullPointerException, like any
	 * other exception, is caught and reported as 0.
	 */
	public int changePropInstallStatus(String packageName, Long versionCode, Boolean propInstall) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			UpdateBuilder<Dwn, Long> updateBuilder = dwnDao.updateBuilder();
			updateBuilder.where().eq("DWN_PACKAGE_NAME", packageName).and()
									.eq("DWN_VERSION_CODE", versionCode);
			updateBuilder.updateColumnExpression("DWN_PROP_INSTALL",
					"'" + (propInstall ? 1 : 0) + "'");
			return updateBuilder.update();
		} catch (Exception e) {
			log.error("failed changePropInstallStatus", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	/**
	 * Removes all rows whose DWN_ID is in ids with a single IN clause and returns the count. Only
	 * a SQLException is caught and turned into 0.
	 */
	public int deleteByIds(List<Long> ids) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			DeleteBuilder<Dwn, Long> deleteBuilder = dwnDao.deleteBuilder();
			deleteBuilder.where().in("DWN_ID", ids);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("failed deleteing downloads", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Status is always filtered, while the UUID and the version code are added only when non-null.
	 * For example, uuid 7, versionCode null and status {QUEUED, DONE} give DWN_UUID = 7 AND
	 * DWN_STATUS IN (QUEUED, DONE), with no ordering.
	 */
	public List<Dwn> findByUuidAndStatus(Long uuid, Long versionCode, DownloadStatus[] status) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			QueryBuilder<Dwn, Long> queryBuilder = dwnDao.queryBuilder();
			Where<Dwn, Long> where = queryBuilder.where();
			if (uuid == null) {
				where.in("DWN_STATUS", (Object[]) status);
			} else {
				where.eq("DWN_UUID", uuid).and().in("DWN_STATUS", (Object[]) status);
			}

			if (versionCode != null) {
				where.and().eq("DWN_VERSION_CODE", versionCode);
			}
			return where.query();
		} catch (SQLException e) {
			log.error("failed find downloads", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// Reached only after a SQLException, so callers get an empty list and never null.
		return new ArrayList<Dwn>();
	}

	/**
	 * Filters the same way as findByUuidAndStatus, but sorts by DWN_ADDED_TIME: oldest first when
	 * order is true, newest first when false.
	 */
	public List<Dwn> findByUuidAndStatusOrdered(Long uuid, Long versionCode, DownloadStatus[] status,
			boolean order) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			QueryBuilder<Dwn, Long> queryBuilder = dwnDao.queryBuilder();
			queryBuilder.orderBy("DWN_ADDED_TIME", order);
			Where<Dwn, Long> where = queryBuilder.where();
			if (uuid != null) {
				where.eq("DWN_UUID", uuid).and().in("DWN_STATUS", (Object[]) status);
			} else {
				where.in("DWN_STATUS", (Object[]) status);
			}

			if (versionCode != null) {
				where.and().eq("DWN_VERSION_CODE", versionCode);
			}
			return where.query();
		} catch (SQLException e) {
			log.warn("failed findByUuidAndStatus!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return new ArrayList<Dwn>();
	}

	/**
	 * A null type array drops the DWN_TYPE filter, leaving only the status match. Results are
	 * always sorted oldest first.
	 */
	public List<Dwn> findByTypeAndStatus(String[] type, DownloadStatus[] status) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			QueryBuilder<Dwn, Long> queryBuilder = dwnDao.queryBuilder();
			queryBuilder.orderBy("DWN_ADDED_TIME", true);
			Where<Dwn, Long> where;
			if (type != null) {
				where = queryBuilder.where().in("DWN_TYPE", (Object[]) type).and().in("DWN_STATUS",
						(Object[]) status);
			} else {
				where = queryBuilder.where().in("DWN_STATUS", (Object[]) status);
			}
			return where.query();
		} catch (SQLException e) {
			log.warn("failed findByUuidAndStatus!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return new ArrayList<Dwn>();
	}

	/**
	 * Matches any of the given statuses, sorted by DWN_ADDED_TIME ascending when order is true and
	 * descending otherwise.
	 */
	public List<Dwn> findByStatus(DownloadStatus[] status, boolean order) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			QueryBuilder<Dwn, Long> queryBuilder = dwnDao.queryBuilder();
			queryBuilder.orderBy("DWN_ADDED_TIME", order);
			Where<Dwn, Long> where;
			where = queryBuilder.where();
			where.in("DWN_STATUS", (Object[]) status);
			return where.query();
		} catch (SQLException e) {
			log.warn("failed findByUuidAndStatus!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return new ArrayList<Dwn>();
	}

	/**
	 * Delegates to the inherited findById with the Dwn class.
	 */
	public Dwn findById(long id) {
		return findById(id, Dwn.class);
	}

	/**
	 * Writes status.name() in quotes as a raw expression, so CANCELLED becomes 'CANCELLED'. The
	 * method returns nothing, so a failure, including a NullPointerException from a null status,
	 * shows only in the log.
	 */
	public void changeDownloadStatus(long id, DownloadStatus status) {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			UpdateBuilder<Dwn, Long> updateBuilder = dwnDao.updateBuilder();
			updateBuilder.where().eq("DWN_ID", id);
			updateBuilder.updateColumnExpression("DWN_STATUS", "'" + status.name() + "'");
			updateBuilder.update();
		} catch (Exception e) {
			log.error("failed changeDownloadStatus downloads", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Moves every QUEUED row to CANCELLED in one UPDATE and returns how many changed. Any
	 * exception falls through to the 0 returned after finally.
	 */
	public int cancelAllInQueue() {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			UpdateBuilder<Dwn, Long> updateBuilder = dwnDao.updateBuilder();
			updateBuilder.where().eq("DWN_STATUS", DownloadStatus.QUEUED);
			updateBuilder.updateColumnExpression("DWN_STATUS", "'" + DownloadStatus.CANCELLED.name() + "'");
			return updateBuilder.update();
		} catch (Exception e) {
			log.error("failed cancelAllInQ downloads", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return 0;
	}

	/**
	 * Returns rows flagged for prop install that are of type APP or GAME and already DONE, oldest
	 * first. It returns an empty list on a SQLException.
	 */
	public List<Dwn> findPropInstall() {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			Where<Dwn, Long> where = dwnDao.queryBuilder().orderBy("DWN_ADDED_TIME", true).where();
			return where.eq("DWN_PROP_INSTALL", true).and().in("DWN_TYPE", "APP", "GAME").and()
					.in("DWN_STATUS", DownloadStatus.DONE).query();
		} catch (SQLException e) {
			log.warn("failed findPropInstall!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return new ArrayList<Dwn>();
	}

	/**
	 * Fetches every flagged APP or GAME row and returns the list size. Unlike findPropInstall,
	 * there is no DONE filter, so rows in any status are counted.
	 */
	public Integer getNumberOfAppsToPropInstall() {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			Where<Dwn, Long> where = dwnDao.queryBuilder().orderBy("DWN_ADDED_TIME", true).where();
			return where.eq("DWN_PROP_INSTALL", true).and().in("DWN_TYPE", "APP", "GAME").query().size();
		} catch (SQLException e) {
			log.warn("failed getNumberOfAppsToPropInstall!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return 0;
	}

	/**
	 * Adds DWN_SPLIT = true to the findPropInstall filter and returns the earliest-added match. It
	 * returns null when nothing matches or when the query fails.
	 */
	public Dwn findFirstSplitToPropInstall() {
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Dwn.class);
			Where<Dwn, Long> where = dwnDao.queryBuilder().orderBy("DWN_ADDED_TIME", true).where();
			List<Dwn> result = where.eq("DWN_PROP_INSTALL", true).and()
					.eq("DWN_SPLIT", true).and().in("DWN_TYPE", "APP", "GAME").and()
					.in("DWN_STATUS", DownloadStatus.DONE).query();
			if (result != null && result.size() > 0) {
				return result.get(0);
			}
			return null;
		} catch (SQLException e) {
			log.warn("failed findPropInstall!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return null;
	}
}
