/*
 * Maps each kind of stored item to a File under one root that is found lazily, and deletes groups
 * of those files for clean-up. The root-relative getters go through dir, which runs init on first
 * use and creates the folder on every call, so a returned path can be written at once. Deletions
 * funnel into delete, which sums the files removed.
 */
package net.melsafen.jhub.service;

import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.download.http.CacheUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.jstore.service.DownloadManager;

/**
 * Where the app keeps its files, under its external files folder (its internal one when there is
 * no external storage): apk/&lt;package&gt;/ the downloaded apks and splits, obb/ OBB files waiting
 * for their app, download/ content downloads by uuid, content/&lt;uuid&gt;/ a book's entries,
 * books/ imported books, music/, movie/, playlist/, image/, crash/, cache/ and temp/. An app's
 * installed OBB files are in the shared Android/obb/&lt;package&gt; folder. Counts returned are
 * numbers of files.
 */
public class FileStorage {

    private static File root;

    public static void init() {
        // getExternalFilesDir returns null when shared storage is not available, hence the
        // internal fallback.
        root = JHubApp.me.getExternalFilesDir(null);
        if (root == null)
            root = JHubApp.me.getFilesDir();
    }

    /**
     * A nested name such as "content/42" creates each level; mkdirs on an existing folder changes
     * nothing.
     */
    static File dir(String name) {
        if (root == null)
            init();
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Tests the temp folder, which dir has just tried to create, so a folder that could not be
     * made also fails.
     */
    public static void checkWritableStorage() throws IOException {
        if (!dir("temp").canWrite())
            throw new IOException("storage not writable: " + root);
    }

    /** Deletes the file, or the folder with its files (and sub folders when recursive). */
    public static int delete(File file, boolean recursive) {
        int count = 0;
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, which counts as one when its delete succeeds.
        if (files == null)
            return file.delete() ? 1 : 0;
        // Without recursive, sub folders are skipped and the folder's own delete then fails if it
        // is not empty; folders never add to the count.
        for (File f : files)
            if (recursive || f.isFile())
                count += delete(f, recursive);
        file.delete();
        return count;
    }

    public static int deleteFiles(List<File> files, boolean recursive) {
        int count = 0;
        for (File file : files)
            count += delete(file, recursive);
        return count;
    }

    // apps

    public static File getFileName(String packageName) {
        return new File(dir("apk"), packageName);
    }

    /**
     * A null package name files the content by uuid under download/ instead of under apk/.
     */
    public static File getFileName(Long uuid, String packageName) {
        return packageName != null ? getFileName(packageName) : getFile(String.valueOf(uuid));
    }

    /**
     * Creates the package folder so the apk can be opened for writing at once.
     */
    public static File getApkFile(String packageName, String versionCode) {
        File dir = getFileName(packageName);
        dir.mkdirs();
        return new File(dir, versionCode + ".apk");
    }

    public static File getPackageFile(String packageName, String versionCode) {
        return getApkFile(packageName, versionCode);
    }

    /**
     * The split sits beside its base apk: versionCode "42" and split id 7 give 42_7.apk.
     */
    public static File getSplitFile(String packageName, String versionCode, Long splitId) {
        return new File(getApkFile(packageName, versionCode).getParentFile(), versionCode + "_" + splitId + ".apk");
    }

    public static File getSplitApkFile(String packageName, String versionCode, Long splitId) {
        return getSplitFile(packageName, versionCode, splitId);
    }

    /**
     * Version and split id in the name keep different versions and splits apart in the shared temp
     * folder.
     */
    public static File getTempApkFile(String packageName, String versionCode) {
        return new File(dir("temp"), packageName + "_" + versionCode + ".apk");
    }

    public static File getTempSplitFile(String packageName, String versionCode, Long splitId) {
        return new File(dir("temp"), packageName + "_" + versionCode + "_" + splitId + ".apk");
    }

    /** Removes downloaded apks of versions already installed. */
    public static void removeOldVersionFiles() {
        File[] packages = dir("apk").listFiles();
        for (int i = 0; packages != null && i < packages.length; i++) {
            // A folder whose package is not installed makes getPackageInfo throw, and the empty
            // catch leaves that folder alone.
            try {
                PackageInfo info = JHubApp.me.getPackageManager().getPackageInfo(packages[i].getName(), 0);
                // The version is the name up to the first underscore or dot, so 42.apk and
                // 42_7.apk both read 42 and go once version 42 or later is installed; a name that
                // is not a number throws and ends this package's loop.
                for (File apk : packages[i].listFiles())
                    if (Long.parseLong(apk.getName().split("[_.]")[0]) <= info.versionCode)
                        apk.delete();
            } catch (Exception notInstalled) {
            }
        }
    }

    // obb

    public static File getObbDir(String packageName) {
        // This folder is not under the app's root, so dir does not create it.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
    }

    public static File getObbFile(String packageName, String obb) {
        return new File(getObbDir(packageName), obb);
    }

    /**
     * Downloaded OBB files wait in the app's own obb/ folder; the market and fallback getters
     * resolve to the same file.
     */
    public static File getDownloadedObbFile(String obb) {
        return new File(dir("obb"), obb);
    }

    public static File getMarketObbFile(String obb) {
        return getDownloadedObbFile(obb);
    }

    public static File getFallbackObbFile(String obb) {
        return getDownloadedObbFile(obb);
    }

    public static File getTempObbFile(String obb) {
        return new File(dir("temp"), obb);
    }

    public static boolean isObbInstalled(String packageName, String obb) {
        return getObbFile(packageName, obb).exists();
    }

    public static boolean hasObb(String packageName, String obb) {
        return isObbInstalled(packageName, obb) || getDownloadedObbFile(obb).exists();
    }

    // contents

    public static File getFile(String name) {
        return new File(dir("download"), name);
    }

    public static File getFile(Long uuid) {
        return getFile(String.valueOf(uuid));
    }

    public static File getDownloadFile(String name) {
        return getFile(name);
    }

    public static File getBookFile(Long uuid) {
        return new File(dir("books"), String.valueOf(uuid));
    }

    public static File getContentRoot(Long uuid) {
        return dir("content/" + uuid);
    }

    public static File getContentFile(Long uuid) {
        return getContentRoot(uuid);
    }

    /**
     * Creates the parent folders, so a nested path such as img/p1.jpg can be written straight
     * away.
     */
    public static File getContentFile(Long uuid, String path) {
        File file = new File(getContentRoot(uuid), path);
        file.getParentFile().mkdirs();
        return file;
    }

    public static File getBookEntryFile(Long uuid, String name) {
        return getContentFile(uuid, name);
    }

    public static File getPageFile(Long uuid) {
        return new File(getContentRoot(uuid), "pages");
    }

    /** Frees the imported books. */
    public static int deleteBookFiles() {
        return delete(dir("books"), true);
    }

    // media

    public static String getMusicRootPath() {
        // Strips the external storage path, so the music folder comes back relative to it; with an
        // internal root nothing matches and the full path is returned.
        return dir("music").getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
    }

    /** A data format names the file type after its quality: "Q_mp3" (ContentSyncer's) is an .mp3, as the player reads it. */
    public static File getTrackFile(Long itemUuid, Long trackUuid, String dataFormat) {
        File dir = dir("music/" + itemUuid);
        // The extension is what follows the first underscore: "Q_mp3" for track 42 gives 42.mp3;
        // with no underscore indexOf is -1 and the whole format is used.
        return new File(dir, trackUuid + "." + dataFormat.substring(dataFormat.indexOf('_') + 1));
    }

    public static File getTrackFileByUuid(Long trackUuid, String dataFormat) {
        return new File(dir("music"), trackUuid + "." + dataFormat.substring(dataFormat.indexOf('_') + 1));
    }

    public static File getAudioFile(Long itemUuid, Long trackUuid, String dataFormat) {
        return getTrackFile(itemUuid, trackUuid, dataFormat);
    }

    public static File getMusicFile(Track track) {
        return getTrackFile(track.getContent().getUuid(), track.getUuid(), track.getDataFormat());
    }

    public static File getMovieFile(Track track) {
        // Movies are kept flat by track uuid with no extension; getVideoFile and
        // getTrackFile(Track) resolve here too.
        return new File(dir("movie"), String.valueOf(track.getUuid()));
    }

    public static File getVideoFile(Track track) {
        return getMovieFile(track);
    }

    public static File getTrackFile(Track track) {
        return getMovieFile(track);
    }

    public static File getContentFile(SonContent track, SonContent movie) {
        return new File(dir("movie"), String.valueOf(track.getUuid()));
    }

    public static int deleteMusicFiles() {
        return delete(dir("music"), true);
    }

    public static int deleteMovieFiles() {
        return delete(dir("movie"), true);
    }

    public static File getPlaylistDirectory() {
        return dir("playlist");
    }

    public static File getPlaylistFile(String name) {
        // This way "road" and "road.jvpl" name the same playlist file.
        return new File(getPlaylistDirectory(), name.endsWith(".jvpl") ? name : name + ".jvpl");
    }

    public static File createPreviewFile() {
        return new File(dir("temp"), "preview");
    }

    public static void clearPreviewFile() {
        createPreviewFile().delete();
    }

    public static File getImageFile() {
        return new File(dir("image"), "profile.jpg");
    }

    // others

    public static File getCrashLogFile(Date time) {
        // Locale.US keeps the digits ASCII whatever the device language, so the names sort by
        // time.
        return new File(dir("crash"), new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(time) + ".log");
    }

    public static File fileFor(long categoryId, String fileName) {
        return new File(dir("cache/" + categoryId), fileName);
    }

    public static File createTempFile() {
        try {
            // A null suffix makes File.createTempFile use .tmp; the IOException is rethrown
            // unchecked.
            return File.createTempFile("tmp", null, dir("temp"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static File getTempFile() {
        return createTempFile();
    }

    public static long getFreeSdSpace() {
        return dir("temp").getUsableSpace();
    }

    public static long getAvailableSpace() {
        return getFreeSdSpace();
    }

    public static long getTotalSdSpace() {
        return dir("temp").getTotalSpace();
    }

    public static long getFreeSpace(File file) {
        // getAbsoluteFile ensures there is a parent to measure, since the file itself may not
        // exist yet.
        return file.getAbsoluteFile().getParentFile().getUsableSpace();
    }

    // clean-up (Manage space)

    public static int deleteApkFiles() {
        return delete(dir("apk"), true);
    }

    public static int deleteDataFiles() {
        return delete(dir("obb"), true);
    }

    /**
     * Only loose files in temp go; its sub folders stay, unlike with deleteTempFolders.
     */
    public static int deleteTempFiles() {
        return delete(dir("temp"), false);
    }

    public static int deleteTempFolders() {
        return delete(dir("temp"), true);
    }

    public static int deleteCacheFiles() {
        return delete(dir("cache"), true);
    }

    /** Drops the cached server answers, and with all the app's cache folder too. */
    public static int deleteCacheEntries(boolean all) {
        CacheUtils.clear();
        // The count covers only the app cache folder, so it is 0 when all is false even though the
        // cached entries were dropped.
        return all ? delete(JHubApp.me.getCacheDir(), true) : 0;
    }

    public static void clearCache(boolean all) {
        deleteCacheFiles();
        deleteCacheEntries(all);
    }

    /** Content downloads that no download is queued or running for. */
    public static int deleteLeftoverFiles() {
        int count = 0;
        // Each name is a content uuid. Only DownloadManager's in-memory list is asked, so a
        // download not yet read back by loadPending is not found and its files are deleted.
        for (File file : dir("download").listFiles()) {
            try {
                if (DownloadManager.getInstance().findDownload(Long.parseLong(file.getName())) == null)
                    count += delete(file, true);
            } catch (NumberFormatException other) {
                // A name that is not a number belongs to no download and is always deleted.
                count += delete(file, true);
            }
        }
        return count;
    }

    public static void scan(boolean all) {
        deleteLeftoverFiles();
        if (all)
            deleteTempFolders();
    }
}
