/*
 * Gives the DaoCatalog base access to Cover rows by handing it the app's DbHelper, opened against
 * the JHubApp.me application.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import app.db.DaoCatalog;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.db.DbHelper;

public class CoverCatalog extends DaoCatalog<Cover> {

    @Override
    protected OrmLiteSqliteOpenHelper getHelper() {
        return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
    }
}
