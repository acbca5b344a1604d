/*
 * Gives ORMLite access to Fav rows: clearing the whole table and listing every entry. deleteAll
 * acquires the shared DbHelper and releases it in finally, while findAllFavs goes through the
 * inherited findAll.
 */
package net.melsafen.jhub.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.jstore.model.Fav;

public class FavCatalog extends DaoCatalog<Fav> {
	static Logger log = LoggerFactory.getInstance().getLogger("FavCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Uses an unfiltered delete, so every Fav row is removed. It returns the count, or 0 after a
	 * logged SQLException.
	 */
	public int deleteAll() {
		try {
			Dao<Fav, Long> dwnDao = DaoManager.createDao(getHelper().getConnectionSource(), Fav.class);
			DeleteBuilder<Fav, Long> deleteBuilder = dwnDao.deleteBuilder();
			return deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("failed deleteing favs", e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public List<Fav> findAllFavs() {
		return findAll(Fav.class);
	}
}
