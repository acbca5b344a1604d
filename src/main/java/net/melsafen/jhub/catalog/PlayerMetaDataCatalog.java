/*
 * Manages PlayerMetaData rows, each keyed by its own PMD_UUID, linked to a parentUuid through
 * PMD_PRT_UUID, and marked by PMD_CURRENT. The methods delete by either key, look up one row by
 * UUID, find the row marked current under a parentUuid, and rewrite PMD_CURRENT for all rows under
 * one parentUuid. Each call builds a DAO on the shared DbHelper and releases the helper in
 * finally, and failures are logged and returned as 0 or null.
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
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.jstore.model.PlayerMetaData;

public class PlayerMetaDataCatalog extends DaoCatalog<PlayerMetaData> {
	private static Logger log = LoggerFactory.getInstance().getLogger("PlayerMetaDataCatalog");

	/**
	 * Rewrites PMD_CURRENT for every row with this parentUuid in a single UPDATE and returns the
	 * number of rows changed. Any exception, not only a SQLException, is logged and reported as 0.
	 */
	public int clearCurrentStatus(Long parentUuid) {
		try {
			Dao<PlayerMetaData, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(),
					PlayerMetaData.class);
			UpdateBuilder<PlayerMetaData, Long> builder = dwnDao.updateBuilder();
			Where<PlayerMetaData, Long> where = builder.where();
			where.eq("PMD_PRT_UUID", parentUuid);
			builder.updateColumnExpression("PMD_CURRENT", null);
			return builder.update();
		} catch (Exception e) {
			log.error("failed change current status", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Removes every row under this parentUuid and returns the count, or 0 after a logged
	 * SQLException.
	 */
	public int deleteByParentUuid(Long parentUuid) {
		try {
			Dao<PlayerMetaData, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(),
					PlayerMetaData.class);
			DeleteBuilder<PlayerMetaData, Long> deleteBuilder = dwnDao.deleteBuilder();
			deleteBuilder.where().eq("PMD_PRT_UUID", parentUuid);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("failed delete", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Works like deleteByParentUuid, but matches on the row's own PMD_UUID.
	 */
	public int deleteByUuid(Long uuid) {
		try {
			Dao<PlayerMetaData, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(),
					PlayerMetaData.class);
			DeleteBuilder<PlayerMetaData, Long> deleteBuilder = dwnDao.deleteBuilder();
			deleteBuilder.where().eq("PMD_UUID", uuid);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("failed delete", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns the first row with this PMD_UUID. It returns null both when no row exists and when
	 * the query fails, so null alone does not say which happened.
	 */
	public PlayerMetaData findByUuid(Long uuid) {
		try {
			Dao<PlayerMetaData, Long> dao =
					DaoManager.createDao(getHelper().getConnectionSource(), PlayerMetaData.class);
			QueryBuilder<PlayerMetaData, Long> queryBuilder = dao.queryBuilder();
			Where<PlayerMetaData, Long> where = queryBuilder.where();
			List<PlayerMetaData> result = where.eq("PMD_UUID", uuid).query();
			if (result == null || result.size() <= 0) {
				return null;
			}
			return result.get(0);
		} catch (SQLException e) {
			log.warn("failed findByUuid!", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Matches rows under the parentUuid that have PMD_CURRENT true. No ordering is set, so if
	 * several rows are marked, the database decides which one comes first. Null means no match or
	 * a logged SQLException.
	 */
	public PlayerMetaData findCurrentByParentUuid(Long parentUuid) {
		try {
			Dao<PlayerMetaData, Long> dao =
					DaoManager.createDao(getHelper().getConnectionSource(), PlayerMetaData.class);
			QueryBuilder<PlayerMetaData, Long> queryBuilder = dao.queryBuilder();
			Where<PlayerMetaData, Long> where = queryBuilder.where();
			List<PlayerMetaData> result = where.eq("PMD_PRT_UUID", parentUuid).and()
					.eq("PMD_CURRENT", true).query();
			if (result == null || result.size() <= 0) {
				return null;
			}
			return result.get(0);
		} catch (SQLException e) {
			log.warn("failed findByParentUuid!", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

}
