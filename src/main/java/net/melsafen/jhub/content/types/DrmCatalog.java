/*
 * Looks up and deletes DRM rows by uuid and decrypts a DRM row's stored key through KeyDeriver.
 * The two database methods take the helper directly from OpenHelperManager, run one ORMLite call
 * and release it in an inner finally. The outer catch then logs any exception, including SQL
 * errors, and lets the method return normally.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.List;

import javax.crypto.Cipher;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.db.DbHelper;
import net.melsafen.jhub.util.KeyDeriver;

public class DrmCatalog extends DaoCatalog<DRM> {

    static Logger logger = LoggerFactory.getInstance().getLogger("BookmarkCatalog");

    @Override
    protected OrmLiteSqliteOpenHelper getHelper() {
        return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
    }

    /**
     * Returns the first row whose DRM_UUID matches, or null when none matches or the lookup
     * throws; with several matches, which one comes first depends on the order the query returns.
     */
    public DRM findByUuid(long uuid) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
        try {
            try {

                Dao<DRM, String> dao = DaoManager.createDao(helper.getConnectionSource(), DRM.class);

                List<DRM> list = dao.queryForEq("DRM_UUID", uuid);

                if (list != null && list.size() > 0) {
                    return list.get(0);
                }

            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception e) {
            logger.error("unable to findByUUID", e);
        }

        return null;
    }

    /**
     * Deletes every row with the given uuid; failures are logged and not passed to the caller.
     */
    public void deleteByUuid(Long appUuid) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);

        try {
            try {

                Dao<DRM, String> dao = DaoManager.createDao(helper.getConnectionSource(), DRM.class);

                DeleteBuilder<DRM, String> db = dao.deleteBuilder();

                db.where().eq("DRM_UUID", appUuid);

                db.delete();
            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
        } catch (Exception e) {
            logger.error("unable to deleteByUUID", e);
        }
    }

    /**
     * Hands the stored key to KeyDeriver.crypt in decrypt mode and returns its bytes, or null
     * after logging if anything throws, including when drm is null.
     */
    public byte[] decryptKey(DRM drm) {
        try {
            return KeyDeriver.crypt(drm.getKey(), Cipher.DECRYPT_MODE);
        } catch (Exception ex) {
            logger.error("failed decrypting key", ex);
            return null;
        }
    }
}
