/*
 * Finds and removes ObbData rows keyed by the pair of package name and version code. Both methods
 * create a DAO per call on the shared DbHelper's connection source and release the helper in
 * finally, pairing each getHelper with one releaseHelper.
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
import net.melsafen.jhub.jstore.model.ObbData;

public class ObbCatalog extends DaoCatalog<ObbData> {
	static Logger log = LoggerFactory.getInstance().getLogger("OBBCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Returns the rows that match both the package name and the version code, and the list may be
	 * empty. On a SQLException it logs and returns null, so callers must check for null as well as
	 * for an empty list.
	 */
	public List<ObbData> findByPackageAndVersion(String packageName, long versionCode) {
		try {
			Dao<ObbData, Long> dao =
					DaoManager.createDao(getHelper().getConnectionSource(), ObbData.class);
			QueryBuilder<ObbData, Long> queryBuilder = dao.queryBuilder();
			Where<ObbData, Long> where = queryBuilder.where();
			return where.eq("OBB_PACKAGE_NAME", packageName).and()
					.eq("OBB_VERSION_CODE", versionCode).query();
		} catch (SQLException e) {
			log.warn("failed findFor", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Deletes the rows for that package and version. The deleted count is discarded and a
	 * SQLException is only logged, so callers cannot tell whether anything was removed.
	 */
	public void deleteByPackageAndVersion(String packageName, Long versionCode) {
		try {
			Dao<ObbData, Long> dao =
					DaoManager.createDao(getHelper().getConnectionSource(), ObbData.class);
			DeleteBuilder<ObbData, Long> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("OBB_PACKAGE_NAME", packageName).and().eq("OBB_VERSION_CODE",
					versionCode);
			deleteBuilder.delete();
		} catch (SQLException e) {
			log.warn("failed deleteFor", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

}
