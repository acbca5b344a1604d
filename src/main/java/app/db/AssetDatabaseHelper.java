/*
 * Base for an OrmLite SQLite helper that runs SQL scripts bundled as app assets and reports import
 * progress by broadcast. Subclasses supply the Application through getAppContext, which the asset
 * loader and both broadcast methods use. execSQLAsset loads sql/<name>.SQL, expands @@name@@
 * placeholders with other assets until none remain, then executes each non-blank
 * semicolon-separated statement. Progress and error broadcasts share one action string built from
 * the package name, so a receiver registered for that action gets both.
 */
package app.db;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AssetDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String PARAM_MESSAGE = "IMPORTING_MadSG";
    public static final String PARAM_PERCENT = "PERCENT_UPDATE";
    public static final String PARAM_ERROR = "IMPORT_ERROR";
    private static final String ACTION_INSTALL_UPDATE = "UPDATE_INSTALL_BR";
    /**
     * Prefixing the package name gives each app its own action, e.g. package a.b yields
     * a.b_UPDATE_INSTALL_BR.
     */
    public static String getActionInstallUpdate(Context context) {
        return context.getPackageName() + "_" + ACTION_INSTALL_UPDATE;
    }
    public AssetDatabaseHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory, final int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }
    public AssetDatabaseHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory, final int databaseVersion, final File configFile) {
        super(context, databaseName, factory, databaseVersion, configFile);
    }
    public AssetDatabaseHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory, final int databaseVersion, final int configFile) {
        super(context, databaseName, factory, databaseVersion, configFile);
    }
    public AssetDatabaseHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory, final int databaseVersion, final InputStream configFile) {
        super(context, databaseName, factory, databaseVersion, configFile);
    }
    /**
     * Reads the whole asset into memory and decodes it with the platform default charset; on
     * IOException it logs and returns null.
     */
    private String loadSQL(String forFile) {
        InputStream inputStream = null;
        try {
            try {
                inputStream = getAppContext().getAssets().open(
                        "sql/" + forFile + ".SQL");
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                int length;
                byte buffer[] = new byte[1024];
                while ((length = inputStream.read(buffer)) != -1)
                    ba.write(buffer, 0, length);
                return new String(ba.toByteArray());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException err) {
            Log.e("DataAccessHelper", "Unable to load " + forFile + ".sql",
                    err);
        }
        return null;
    }
    protected abstract Application getAppContext();
    protected void execSQLAsset(String assetName, SQLiteDatabase database) {
        String sql = loadSQL(assetName);
        // A placeholder is two @ signs, a run of word characters or |, and two more @ signs.
        Pattern pattern = Pattern.compile("@@[\\w|_]+@@");
        boolean found;
        // Repeats whole passes until one finds no placeholder, so an included asset may itself
        // include further assets.
        do {
            Matcher matcher = pattern.matcher(sql);
            StringBuffer builder = new StringBuffer();
            found = false;
            while (matcher.find()) {
                // Removing every @ gives the asset name, e.g. @@TRIGGERS@@ loads sql/TRIGGERS.SQL;
                // quoteReplacement keeps $ and backslashes in the loaded SQL literal.
                matcher.appendReplacement(builder, Matcher.quoteReplacement(loadSQL(matcher.group(0).replaceAll("@", ""))));
                found = true;
            }
            matcher.appendTail(builder);
            sql = builder.toString();
        } while (found);
        // Splitting on every semicolon means no statement may contain a semicolon, even inside a
        // string literal.
        String statements[] = sql.split(";");
        for (String statement : statements) {
            // Skips the empty or whitespace-only pieces left after the last semicolon or between
            // blank lines.
            if (statement.trim().length() > 0)
                database.execSQL(statement);
        }
    }
    /**
     * Appends "..." to the message and sends it with the percentage on the package-specific
     * action.
     */
    public void sendBroadcast(String message, int percent) {
        Application appContext = getAppContext();
        Intent intent = new Intent(getActionInstallUpdate(appContext));
        intent.putExtra(PARAM_MESSAGE, message + "...");
        intent.putExtra(PARAM_PERCENT, percent);
        appContext.sendBroadcast(intent);
    }
    /**
     * Sends only the error extra, so receivers can tell errors from progress by which extra is
     * present.
     */
    public void sendBroadcastError(String error) {
        Application appContext = getAppContext();
        Intent intent = new Intent(getActionInstallUpdate(appContext));
        intent.putExtra(PARAM_ERROR, error);
        appContext.sendBroadcast(intent);
    }
}
