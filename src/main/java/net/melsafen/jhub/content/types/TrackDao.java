/*
 * Finds a Track row by its TRK_UUID column through ORMLite. getHelper hands out the DbHelper bound
 * to the JHubApp.me context, and findByUuid builds a Track DAO on its connection source, runs an
 * equality query and returns the first matching row, or null when nothing matches or the query
 * fails.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.db.DbHelper;

public class TrackDao extends DaoCatalog<Track> {

	private static Logger log = LoggerFactory.getInstance().getLogger("TrackCatalog");


	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me,
				DbHelper.class);
	}
	
	public Track findByUuid(long id) {
		try {
			ConnectionSource connectionSource = getHelper().getConnectionSource();
			Dao<Track, Long> dao = DaoManager.createDao(connectionSource, Track.class);
			List<Track> tracks = 
					dao.queryBuilder().where().eq("TRK_UUID", id).query();

			if (tracks != null && tracks.size() != 0) {
				return tracks.get(0);
			}
		} catch (SQLException e) {
			log.error("failed findByUUID,", e);
		} finally {
			// Balances the getHelper call above in ORMLite's helper usage count, and runs on
			// success, on SQL failure and on the early return alike.
			OpenHelperManager.releaseHelper();
		} 
		return null;
	}
	
}
