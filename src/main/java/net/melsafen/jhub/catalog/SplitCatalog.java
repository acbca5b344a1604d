/*
 * Finds and deletes SplitData rows by the download id stored in SPT_DWN_ID. Each method creates a
 * DAO on the shared DbHelper's connection source and releases the helper in finally.
 */
package net.melsafen.jhub.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.jstore.model.SplitData;

public class SplitCatalog extends DaoCatalog<SplitData> {
	static Logger log = LoggerFactory.getInstance().getLogger("SplitCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Removes every row for this download id. The count is discarded and a SQLException is only
	 * logged, so the call never reports a failure to its caller.
	 */
	public void deleteByDownloadId(long dwnId) {
		try {
			Dao<SplitData, Long> dao =
					DaoManager.createDao(getHelper().getConnectionSource(), SplitData.class);
			DeleteBuilder<SplitData, Long> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("SPT_DWN_ID", dwnId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			log.warn("failed deleteFor", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns the rows for this download id, which may be an empty list. It returns null after a
	 * logged SQLException, so callers need to check for both.
	 */
	public List<SplitData> findByDownloadId(long id) {
		try {
			Dao<SplitData, Long> dao =
					DaoManager.createDao(getHelper().getConnectionSource(), SplitData.class);
			QueryBuilder<SplitData, Long> queryBuilder = dao.queryBuilder();
			Where<SplitData, Long> where = queryBuilder.where();
			return where.eq("SPT_DWN_ID", id).query();
		} catch (SQLException e) {
			log.warn("failed findFor", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
