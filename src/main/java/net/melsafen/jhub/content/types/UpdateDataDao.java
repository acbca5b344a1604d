/*
 * Queries and maintains UpdateData rows in TBL_UPDATE_DATA. Lookups by ignored flag or uuid go
 * through the inherited findByExample with a probe object holding only the field to match. The
 * sorted lists, the latest-time query and the cleanup each build an ORMLite DAO on the DbHelper
 * connection source. Errors in those DAO-based methods are logged and turned into null or 0
 * instead of being thrown.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.db.DbHelper;

public class UpdateDataDao extends DaoCatalog<UpdateData> {

	static Logger log = LoggerFactory.getInstance().getLogger("UpdateDataCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	public List<UpdateData> findByIgnored(boolean ignored) {
		UpdateData example = new UpdateData();
		example.setIgnored(ignored);
		return findByExample(example);
	}

	/**
	 * Returns the first row whose uuid matches, or null when findByExample gives null or an empty
	 * list.
	 */
	public UpdateData findByUuid(Long uuid) {
		UpdateData example = new UpdateData();
		example.setUuid(uuid);
		List<UpdateData> updateDatas = findByExample(example);

		if (updateDatas == null || updateDatas.size() == 0)
			return null;
		return updateDatas.get(0);
	}
	
	public List<UpdateData> findAllSortedByTitle() {
		
		try {
			ConnectionSource db = getHelper().getConnectionSource();
			Dao<UpdateData, Long> dao = DaoManager.createDao(db, UpdateData.class);
			// Rows come back ascending by UPD_TITLE; any exception, not only SQLException, is
			// logged and yields null.
			return dao.queryBuilder().orderBy("UPD_TITLE", true).query();
			
		} catch (Exception e) {
			log.error("failed findAllSorted", e);
			return null;
		}
	}

	/**
	 * Flips the ignored flag of the first row with this uuid and writes it back through update3;
	 * returns false only when no row matches.
	 */
	public boolean toggleIgnored(Long packageId) {
		UpdateData ui = new UpdateData();
		ui.setUuid(packageId);
		List<UpdateData> updateDatas = findByExample(ui);
		if (updateDatas == null || updateDatas.size() == 0) {
			return false;
		} else {
			UpdateData updateData = updateDatas.get(0);
			updateData.setIgnored(!updateData.getIgnored());
			update3(updateData);
		}
		return true;
	}

	public List<UpdateData> findAllSortedByStatus() {
		try {
			ConnectionSource db = getHelper().getConnectionSource();
			Dao<UpdateData, Long> dao = DaoManager.createDao(db, UpdateData.class);
			// Rows are ordered by UPD_IGNORED ascending first, then by UPD_TITLE ascending within
			// each flag value.
			return dao.queryBuilder().orderBy("UPD_IGNORED", true).orderBy("UPD_TITLE", true).query();
			
		} catch (Exception e) {
			log.error("failed findAllSorted", e);
			return null;
		}
	}

	public Long findLatestUpdateTimestamp() {
		try {
			ConnectionSource db = getHelper().getConnectionSource();
			Dao<UpdateData, Long> dao = DaoManager.createDao(db, UpdateData.class);
			String query = "select max(UPD_TIME) from TBL_UPDATE_DATA";
			long result = dao.queryRawValue(query);
			// A maximum of zero or below counts as no timestamp and yields null, the same as a
			// failed query.
			if (result > 0)
				return result;

		} catch (Exception e) {
			log.error("failed findLatestUpdateTimeStamp", e);
		}
		return null;
	}

	public int cleanupByTimestamp(long timestamp) {
		try {
			ConnectionSource db = getHelper().getConnectionSource();
			Dao<UpdateData, Long> dao = DaoManager.createDao(db, UpdateData.class);
			DeleteBuilder<UpdateData, Long> deleteBuilder = dao.deleteBuilder();
			// Deletes rows whose UPD_TIME differs from the given value but keeps ignored rows; for
			// times 100, 100 (ignored) and 200 with timestamp 200, only the first row goes and 1
			// is returned.
			deleteBuilder.where().ne("UPD_TIME", timestamp).and().eq("UPD_IGNORED", false);
			return deleteBuilder.delete();
		} catch(Exception e) {
			log.error("failed cleanupUpdateData updatedata by timestamp!", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

}
