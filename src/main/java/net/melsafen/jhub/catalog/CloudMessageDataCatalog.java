/*
 * Gives ORMLite access to stored CloudMessageData rows: one call empties the table and one reads
 * every row. Each method gets the shared DbHelper through getHelper, builds a fresh DAO on its
 * connection source, and calls OpenHelperManager.releaseHelper in finally, so each acquire is
 * paired with one release.
 */
package net.melsafen.jhub.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.jstore.model.CloudMessageData;

public class CloudMessageDataCatalog extends DaoCatalog<CloudMessageData> {
	static Logger log = LoggerFactory.getInstance().getLogger("CloudMessageDataCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Uses an unfiltered delete builder, so every row is removed. It returns the count deleted,
	 * and a SQLException is logged and reported as 0.
	 */
	public int deleteAll() {
		try {
			Dao<CloudMessageData, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(),
					CloudMessageData.class);
			DeleteBuilder<CloudMessageData, Long> deleteBuilder = dwnDao.deleteBuilder();
			return deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("failed deleteing favs", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Sorts by CMD_ID descending, since false means not ascending. Unlike deleteAll, any failure
	 * is logged and rethrown wrapped in a RuntimeException rather than swallowed.
	 */
	public List<CloudMessageData> findAllOrderedByTime() {
		try {
			Dao<CloudMessageData, Long> dao = DaoManager.createDao(getHelper().getConnectionSource(),
					CloudMessageData.class);
			QueryBuilder<CloudMessageData,Long> qb = dao.queryBuilder();
			qb.orderBy("CMD_ID", false); 
			return qb.query();
		} catch (Exception e) {
			log.warn("findAllOrderedByTime failed", e);
			throw new RuntimeException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

}
