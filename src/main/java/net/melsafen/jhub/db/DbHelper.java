/*
 * Creates and migrates the app's SQLite database from SQL scripts run through execSQLAsset. For a
 * new file the Android open-helper calls onCreate, which builds thirteen tables; for a file stored
 * at an older version it calls onUpgrade, whose switch enters at the stored version and falls
 * through every later step. onOpen runs on each open and turns on foreign key enforcement. The
 * static context field holds the context of the most recently constructed helper.
 */
package net.melsafen.jhub.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import app.db.AssetDatabaseHelper;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.JHubApp;

public class DbHelper extends AssetDatabaseHelper {

    /**
     * Static, so each new DbHelper overwrites it for every instance.
     */
    static Context context;
    private static final String DB_NAME = "jstore.db";
    /**
     * Raising this makes the platform call onUpgrade on older files; each bump needs a matching
     * case before default in onUpgrade, otherwise the new version is recorded with no schema
     * change.
     */
    private static final int DB_VERSION = 26;
    static Logger logger = LoggerFactory.getInstance().getLogger("DbHelper");

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        DbHelper.context = context;
    }

    @Override
    protected Application getAppContext() {
        return JHubApp.me;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlDb, ConnectionSource arg1) {
        logger.info("creating tables...");

        try {
            execSQLAsset("TBL_CONTENT", sqlDb);
            execSQLAsset("TBL_TRACK", sqlDb);
            execSQLAsset("TBL_AUTHOR", sqlDb);
            execSQLAsset("TBL_BOOKMARK", sqlDb);
            execSQLAsset("TBL_COVER", sqlDb);
            execSQLAsset("TBL_DRM", sqlDb);
            execSQLAsset("TBL_FAV", sqlDb);
            execSQLAsset("TBL_UPDATE_DATA", sqlDb);
            execSQLAsset("TBL_DWN", sqlDb);
            execSQLAsset("TBL_OBB_DATA", sqlDb);
            execSQLAsset("TBL_CLOUD_MESSAGE_DATA", sqlDb);
            execSQLAsset("TBL_PLAYER_MDATA", sqlDb);
            execSQLAsset("TBL_SPLIT_DATA", sqlDb);

            logger.info("tables created ok.");
        } catch (Exception ex) {
            logger.error("failed creating tables:", ex);
            // Any failing script aborts creation with RuntimeException, so opening the database
            // fails instead of going on with missing tables.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key enforcement off by default and per connection, so it has to be
        // switched on each time a connection opens.
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    /**
     * oldVer is the version stored in the file and newVer is DB_VERSION. For example, oldVer 20
     * enters at case 20 and runs UPGRADE_V20_V21, UPGRADE_V21_V22, TBL_PLAYER_MDATA,
     * UPGRADE_V23_V24, then UPGRADE_V24_V25 with TBL_SPLIT_DATA and UPGRADE_V25_V26 with
     * TBL_SPLIT_DATA again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource arg1, int oldVer, int newVer) {

        logger.info("upgrading database from " + oldVer + " to " + newVer);

        // cases fall through, so every later upgrade step runs as well
        switch (oldVer) {
            // Unlike every later step, a failure here is rethrown, which aborts the whole upgrade.
            case 1:
                try {
                    // deleteDatabase returns false rather than throwing when the file does not
                    // exist, so this step works whether or not that file was ever created.
                    JHubApp.me.deleteDatabase("jstore_sync.db");
                    execSQLAsset("TBL_UPDATE_DATA", db);
                    logger.info("upgraded to v2.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 1 to 2", e);
                    throw new RuntimeException(e);
                }

            case 2:

                // The guard skips UPGRADE_V2_V3 when falling through from case 1, so only a
                // database stored at version 2 runs it.
                if (oldVer == 2) {
                    try {
                        execSQLAsset("UPGRADE_V2_V3", db);
                        logger.info("upgraded to v3.");
                    } catch (Exception e) {
                        // From here on failures are only logged, so the remaining steps still run
                        // and the upgrade finishes even if one script failed.
                        logger.error("failed upgrade from 2 to 3", e);
                    }
                }

            case 3:

                try {
                    logger.info("upgrading to v4...");
                    // Databases at version 3 or lower get TBL_DWN here, and the same script runs
                    // again in the step for version 18.
                    execSQLAsset("TBL_DWN", db);
                    logger.info("upgrading to 4 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v3 to v4", e);
                }

            case 4:

                try {
                    logger.info("upgrading to v5...");
                    execSQLAsset("UPGRADE_V4_V5", db);
                    logger.info("upgrading to 5 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v4 to v5", e);
                }

            case 5:

                try {
                    logger.info("upgrading to v6...");
                    execSQLAsset("UPGRADE_V5_V6", db);
                    logger.info("upgrading to 6 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v5 to v6", e);
                }

            case 6:

                try {
                    logger.info("upgrading to v7...");
                    execSQLAsset("UPGRADE_V6_V7", db);
                    logger.info("upgrading to 7 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v6 to v7", e);
                }

            case 7:

                try {
                    logger.info("upgrading to v8...");
                    execSQLAsset("UPGRADE_V7_V8", db);
                    logger.info("upgrading to 8 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v7 to v8", e);
                }

            case 8:

                try {
                    logger.info("upgrading to v9...");
                    execSQLAsset("UPGRADE_V8_V9", db);
                    logger.info("upgrading to 9 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v8 to v9", e);
                }

            case 9:

                try {
                    logger.info("upgrading to v10...");
                    execSQLAsset("UPGRADE_V9_V10", db);
                    logger.info("upgrading to 10 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v9 to v10", e);
                }

            case 10:
            // Versions 10 and 11 share one step: either runs UPGRADE_V10_V11 and then continues at
            // case 12, with no other script between them.
            case 11:

                try {
                    logger.info("upgrading to v12...");
                    execSQLAsset("UPGRADE_V10_V11", db);
                    logger.info("upgrading to 11 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from v11 to v12", e);
                }

            case 12:

                try {
                    logger.info("upgrading to v13...");
                    execSQLAsset("UPGRADE_V12_V13", db);
                    logger.info("upgrading to 13 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 12 to v13", e);
                }

            case 13:

                try {
                    logger.info("upgrading to v14...");
                    execSQLAsset("UPGRADE_V13_V14", db);
                    logger.info("upgrading to 14 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 13 to v14", e);
                }

            case 14:

                try {
                    logger.info("upgrading to v15...");
                    execSQLAsset("UPGRADE_V14_V15", db);
                    logger.info("upgrading to 15 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 14 to v15", e);
                }

            case 15:

                try {
                    logger.info("upgrading to v16...");
                    execSQLAsset("UPGRADE_V15_V16", db);
                    logger.info("upgrading to 16 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 15 to v16", e);
                }

            case 16:

                try {
                    logger.info("upgrading to v17...");
                    execSQLAsset("UPGRADE_V16_V17", db);
                    // Databases at version 16 or lower also get the OBB table here, as onCreate
                    // builds it for new files.
                    execSQLAsset("TBL_OBB_DATA", db);
                    logger.info("upgrading to 17 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 16 to v17", e);
                }

            case 17:

                try {
                    logger.info("upgrading to v18...");
                    // Adds the cloud message table for databases at version 17 or lower.
                    execSQLAsset("TBL_CLOUD_MESSAGE_DATA", db);
                    logger.info("upgrading to 18 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 17 to v18", e);
                }

            case 18:

                try {
                    logger.info("upgrading to v19...");
                    execSQLAsset("UPGRADE_V18_V19", db);
                    execSQLAsset("TBL_DWN", db);
                    logger.info("upgrading to 19 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 18 to v19", e);
                }

            case 19:

                try {
                    logger.info("upgrading to v20...");
                    execSQLAsset("UPGRADE_V19_V20", db);
                    logger.info("upgrading to 20 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 19 to v20", e);
                }

            case 20:

                try {
                    logger.info("upgrading to v21...");
                    execSQLAsset("UPGRADE_V20_V21", db);
                    logger.info("upgrading to 21 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 20 to v21", e);
                }

            case 21:

                try {
                    logger.info("upgrading to v22...");
                    execSQLAsset("UPGRADE_V21_V22", db);
                    logger.info("upgrading to 22 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 21 to v22", e);
                }

            case 22:

                try {
                    logger.info("upgrading to v23...");
                    // Adds the player table that onCreate also builds for new files.
                    execSQLAsset("TBL_PLAYER_MDATA", db);
                    logger.info("upgrading to 23 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 22 to v23", e);
                }

            case 23:

                try {
                    logger.info("upgrading to v24...");
                    execSQLAsset("UPGRADE_V23_V24", db);
                    logger.info("upgrading to 24 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 23 to v24", e);
                }

            case 24:

                try {
                    logger.info("upgrading to v25...");
                    execSQLAsset("UPGRADE_V24_V25", db);
                    execSQLAsset("TBL_SPLIT_DATA", db);
                    logger.info("upgrading to 25 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 24 to v25", e);
                }

            case 25:

                try {
                    logger.info("upgrading to v26...");
                    execSQLAsset("UPGRADE_V25_V26", db);
                    // Starting from 24 or lower runs TBL_SPLIT_DATA twice, in the previous step
                    // and here; starting from 25 runs it once, and an error from either run is
                    // only logged.
                    execSQLAsset("TBL_SPLIT_DATA", db);
                    logger.info("upgrading to 26 done.");
                } catch (Exception e) {
                    logger.error("failed upgrade from 25 to v26", e);
                }

            // Reached by falling through after the last step; a stored version with no case, such
            // as 26, runs no step at all.
            default:
                break;
        }

    }

}
