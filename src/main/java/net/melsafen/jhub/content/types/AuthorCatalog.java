/*
 * Gives the shared DaoCatalog base access to Author rows by handing it the app's DbHelper, opened
 * against the JHubApp.me application.
 */
package net.melsafen.jhub.content.types;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import app.db.DaoCatalog;
import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.db.DbHelper;

public class AuthorCatalog extends DaoCatalog<Author> {
    static {
        LoggerFactory.getInstance().getLogger("AuthorCatalog");
    }

    @Override
    protected OrmLiteSqliteOpenHelper getHelper() {
        // Each getHelper call takes a counted reference from ORMLite, which a matching
        // releaseHelper call must give back.
        return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
    }
}
