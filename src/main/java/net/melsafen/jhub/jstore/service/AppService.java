/*
 * Keeps local records for downloads, pending updates, OBB and split files, favourites, cloud
 * messages and player positions, and asks the Android PackageManager about installed packages.
 * Callers get the shared instance through getInstance. Each method hands its work to one or more
 * catalog objects created with that instance. Most download-catalog calls lock the dwnDao monitor,
 * while most update-list methods lock the service instance itself. onPackageChanged links package
 * install and removal events to the update list, to stored OBB records and to downloaded apk
 * files.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.catalog.CloudMessageDataCatalog;
import net.melsafen.jhub.catalog.DwnCatalog;
import net.melsafen.jhub.catalog.FavCatalog;
import net.melsafen.jhub.catalog.ObbCatalog;
import net.melsafen.jhub.catalog.PlayerMetaDataCatalog;
import net.melsafen.jhub.catalog.SplitCatalog;
import net.melsafen.jhub.exception.ServiceException;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Fav;
import net.melsafen.jhub.jstore.model.ObbData;
import net.melsafen.jhub.jstore.model.PlayerMetaData;
import net.melsafen.jhub.jstore.model.SplitData;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.content.types.UpdateDataDao;
import net.melsafen.jhub.util.BroadcastHelper;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.util.ViewUtils;

public class AppService {

	/**
	 * Shared instance, created lazily by getInstance on its first call.
	 */
	static AppService instance = null;

    static Logger log = LoggerFactory.getInstance().getLogger("AppService");

    private FavCatalog favDao = new FavCatalog();

	private ContentCatalog contentDao = new ContentCatalog();

	/**
	 * Public, so callers can reach the update catalog directly without going through this
	 * service's locking.
	 */
	public UpdateDataDao updateDao = new UpdateDataDao();

	private DwnCatalog dwnDao = new DwnCatalog();
    /**
     * The OBB, split, cloud-message and player catalogs are created in the private constructor
     * rather than at their declarations.
     */
    private ObbCatalog obbDao;
    private SplitCatalog splitDao;
    private CloudMessageDataCatalog cloudDao;
    private PlayerMetaDataCatalog playerDao;

	/**
	 * Deletes any stored OBB record for this package and version, so saveObb can write the new
	 * record in its place.
	 */
	private void recordObbVersion(String packageName, Long versionCode) {
		obbDao.deleteByPackageAndVersion(packageName, versionCode);
    }

    private AppService() {

        obbDao = new ObbCatalog();
        splitDao = new SplitCatalog();

        cloudDao = new CloudMessageDataCatalog();
        playerDao = new PlayerMetaDataCatalog();
    }

    /*
     * Returns the CRC32 of the installed apk when it is older than lastVersion
     */
    public static Long getPatchVersion(String packageName, Long lastVersion) {
        // Runs only when the PREFS_INCREMENTAL_UPDATE preference is exactly "0" and a target
        // version is given; otherwise it returns null without querying the package manager.
        Context context = getAppContext();
        String incremental = PreferenceStore.getStringPref(context,
                "PREFS_INCREMENTAL_UPDATE");
        boolean isAbleToDoIncrementalUpdate = incremental.equals("0");
        if (lastVersion == null || !isAbleToDoIncrementalUpdate)
            return null;

        PackageInfo packageInfo = null;
        try {
            // A package that is not installed raises NameNotFoundException, which is swallowed
            // here and leaves packageInfo null, so the method returns null.
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Checksums the installed apk only when its versionCode is strictly below lastVersion. For
        // example, installed 12 against lastVersion 15 is checksummed, while 15 against 15 returns
        // null.
        if (packageInfo != null && packageInfo.versionCode < lastVersion) {
            Long apk = JHubApp.computeFileCrc32(packageInfo.applicationInfo.sourceDir);
            // if package apk file is found return crc32 checksum of apk file.
            if (apk != null)
                return apk.longValue();
        }
        return null;
    }

    /**
     * Goes through the same preference and lastVersion gate as getPatchVersion, then returns one
     * hex digest per signing certificate, each followed by ";". Two signers give "hexA;hexB;".
     */
    public static String getSignatureHashes(String packageName, Long lastVersion) {
        Context context = getAppContext();
        String incremental = PreferenceStore.getStringPref(context,
                "PREFS_INCREMENTAL_UPDATE");
        boolean isAbleToDoIncrementalUpdate = incremental.equals("0");
        if (lastVersion == null || !isAbleToDoIncrementalUpdate)
            return null;

        PackageInfo packageInfo = null;
        String ret = "";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Any exception while digesting sets the result to null for the whole call, so there are
        // no partial lists.
        try {
            if (packageInfo != null) {
                byte[] certhash;
                MessageDigest md;
                for(int i = 0; i < packageInfo.signatures.length; i++) {
                    certhash = packageInfo.signatures[i].toByteArray();
                    md = MessageDigest.getInstance("");
                    md.update(certhash);
                    ret += ViewUtils.toHexString(md.digest()) + ";";
                }
            }
        } catch(Exception e) {
            ret = null;
        }
        // A missing package, a failed digest or an empty signature array all return null rather
        // than an empty string.
        if (packageInfo != null && ret != null && ret.length() > 0) {
            return ret;
        } else {
            return null;
        }
    }

    /*
     * A method for return currently installed version on the target installed
     * package
     */
    public static Long getInstalledVersion(String packageName, Long lastVersion) {
        // Uses the same gate as the other incremental-update queries. It returns the installed
        // versionCode only when that code is strictly older than lastVersion, so an equal or newer
        // install gives null.
        Context context = getAppContext();
        String incremental = PreferenceStore.getStringPref(context,
                "PREFS_INCREMENTAL_UPDATE");
        boolean isAbleToDoIncrementalUpdate = incremental.equals("0");
        if (lastVersion == null || !isAbleToDoIncrementalUpdate)
            return null;
        // return not null if version of current installed package is older than  lastVersion
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo != null && packageInfo.versionCode < lastVersion)
            return (long) packageInfo.versionCode;
        else
            return null;
    }

    /*
     * Deletes all downloaded splits of the given single download
     */
    private void deleteSplits(Long id) {
        splitDao.deleteByDownloadId(id);
    }

    private static Context getAppContext() {
        return JHubApp.me;
    }

    /**
     * Lazy singleton. The first caller creates the instance and every later call returns that same
     * object.
     */
    public static AppService getInstance() {
		if (instance == null)
			instance = new AppService();
		return instance;
	}

    /**
     * Returns the number reported by the catalog's cancelAllInQueue call, so calling this also
     * applies that catalog operation.
     */
    public int getDownloadCount() {
        int count = dwnDao.cancelAllInQueue();
        return count;
    }

    /**
     * Runs under the instance lock, like the other update-list methods marked synchronized.
     */
    public synchronized int cleanupUpdates(long timestamp) {
        return updateDao.cleanupByTimestamp(timestamp);
    }

	/**
	 * A null status array deletes nothing and returns 0. For each matching download it removes
	 * split records and the stored file, then deletes all the collected rows in a single catalog
	 * call. It returns that call's count.
	 */
	public int deleteDownloads(Long idMin, Long idMax,
			Dwn.DownloadStatus[] downloadStatus) {

		if (downloadStatus == null)
			return 0;

		List<Dwn> downloads = dwnDao.findByUuidAndStatus(idMin, idMax,
				downloadStatus);

        // list of ids to be deleted.
        List <Long> downloadIds = new ArrayList<Long>();

		for (Dwn download : downloads) {
            downloadIds.add(download.getId());
            // Splits are removed per download before the download rows themselves are deleted.
            deleteSplits(download.getId());
            // remove any downloaded file if exist
            ObbFileHelper.FileStorage.delete(
                    ObbFileHelper.FileStorage.getFileName(download.getUuid(), download.getPackageName()), true);
		}

        return dwnDao.deleteByIds(downloadIds);
	}

    /**
     * create3 is expected to fill in the generated id on the passed object, which is read back
     * under the same lock.
     */
    public Long saveDownload(Dwn download) {
        synchronized (dwnDao) {
            dwnDao.create3(download);
            return download.getId();
        }
    }

    /**
     * Pads hours and minutes to two digits by prefixing "00" and keeping the last two characters.
     * For example, 125 gives "02:05" and null gives "00:00". Hours of 100 or more keep only their
     * last two digits.
     */
    public String formatTime(Integer timeMin) {
        if (timeMin == null) {
            return "00:00";
        }
        String hour = "00" + (timeMin / 60);
        hour = hour.substring(hour.length() - 2);
        String min = "00" + (timeMin % 60);
        min = min.substring(min.length() - 2);
        return TextFormatter.format(hour + ":" + min);
    }

	public List<ObbData> getObbList(String packageName, int packageVersion) {
		return obbDao.findByPackageAndVersion(packageName, packageVersion);
	}

	/**
	 * With all set, it keeps only updates that are ignored or whose app the user disabled.
	 * Otherwise it loads non-ignored updates and drops the user-disabled apps. Entries are removed
	 * with i-- so the element that shifts into slot i is checked next.
	 */
	public synchronized List<UpdateData> getUpdates(boolean all) {
        List<UpdateData> updates;
        if (all) {
            updates = getUpdateList();
            // keep only ignored updates and applications which user has disabled.
            for (int i = 0; i < updates.size(); i++) {
                try {
                    // getApplicationEnabledSetting throws for a package that is not installed. The
                    // catch below then drops that update entry.
                    int enabledSetting = JHubApp.me.getPackageManager().getApplicationEnabledSetting(updates.get(i).getPackageName());
                    if (updates.get(i).getIgnored()
                            || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        continue;
                    }
                    updates.remove(i--);
                }
                catch (Exception e) {
                    updates.remove(i--);
                }
            }
        } else {
            updates = updateDao.findByIgnored(false);
            // skip disabled application which user has been disabled it.
            for (int i = 0; i < updates.size(); i++) {
                try {
                    int enabledSetting = JHubApp.me.getPackageManager().getApplicationEnabledSetting(updates.get(i).getPackageName());
                    if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        updates.remove(i--);
                    }
                }
                catch (Exception e) {
                    updates.remove(i--);
                }
            }
        }
        return updates;
	}

	public List<Dwn> getDownloadsByStatus(Dwn.DownloadStatus[] status) {
        synchronized (dwnDao) {
            return dwnDao.findByStatus(status, true);
        }
	}

    /**
     * Passes the caller's deleteDownloadedFile flag through, where getDownloadsByStatus always
     * passes true.
     */
    public List<Dwn> getDownloads(Dwn.DownloadStatus[] status, boolean deleteDownloadedFile) {
        synchronized (dwnDao) {
            return dwnDao.findByStatus(status, deleteDownloadedFile);
        }
    }

    /**
     * Looks up by example on the message id and returns the first match, or null when there is
     * none.
     */
    public CloudMessageData getCloudMessage(String messageId) {
        CloudMessageData message = new CloudMessageData();
        message.setMessageId(messageId);
        List<CloudMessageData> list = cloudDao.findByExample(message);
        return (list != null && list.size() > 0 ? list.get(0) : null);
    }

    /**
     * Returns the first queued download of the given types whose time window contains the current
     * minute of the day. A download with no start time is always eligible.
     */
    public Dwn nextScheduledDownload(String[] types) {
        int currentTime = toMinuteOfDay(System.currentTimeMillis());
        List<Dwn> downloads = dwnDao.findByTypeAndStatus(types,
                new Dwn.DownloadStatus[] { Dwn.DownloadStatus.QUEUED });

        if (downloads == null) {
            return null;
        }

        for (Dwn download : downloads) {
            if (download.getStartTimeMin() == null) {
                return download;
            }
            // A window with start at or before end is same-day, with start inclusive and end
            // exclusive. For example, 540 to 1020 matches 600. An equal start and end matches no
            // minute.
            if (download.getStartTimeMin() <= download.getEndTimeMin()) {
                if (download.getStartTimeMin() <= currentTime
                        && download.getEndTimeMin() > currentTime) {
                    return download;
                }
            } else {
                // A start after the end wraps past midnight. For example, 1320 to 360 matches 1400
                // and also 60, because either the at-or-after-start test or the before-end test
                // holds.
                if (currentTime >= download.getStartTimeMin()
                        || currentTime < download.getEndTimeMin()) {
                    return download;
                }
            }
        }

        return null;
    }

    public void setDownloadStatus(long downloadId, Dwn.DownloadStatus status) {
        synchronized (dwnDao) {
            dwnDao.changeDownloadStatus(downloadId, status);
        }
    }

    /**
     * Any exception, including a package that has disappeared between the event and the lookup, is
     * caught and logged at the bottom, so it never reaches the caller.
     */
    public void onPackageChanged(Context context, String packageName, String action) {
        try {
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(packageName, 0);
                // Update records are read and deleted under the updateDao monitor, which is a
                // separate lock from the instance lock used by the synchronized update methods.
                synchronized (updateDao) {
                    UpdateData sampleData = new UpdateData();
                    sampleData.setPackageName(packageName);
                    List<UpdateData> list = updateDao.findByExample(sampleData);
                    if (list != null && list.size() > 0) {
                        UpdateData updateData = list.get(0);
                        // On install, the pending update is deleted only when its version is at or
                        // below the installed one and the user has not ignored it. For example,
                        // update 20 with installed 20 is deleted, and update 21 with installed 20
                        // is kept.
                        if (updateData.getVersion() <= packageInfo.versionCode && !updateData.getIgnored()) {
                            updateDao.delete3(updateData);
                            log.info("deleted installed package from updates.");
                        }
                    }
                }
                // The obb files downloaded before the apk was installed go to the package's obb folder.
                List<ObbData> obbs = getObbList(packageName, packageInfo.versionCode);
                // Each OBB record for the installed version has its file moved into the package's
                // OBB folder, which is created first. The record is then removed.
                for (int i = 0; obbs != null && i < obbs.size(); i++) {
                    ObbFileHelper.FileStorage.getObbDir(packageName).mkdirs();
                    AppDownloadService.moveFileIfAbsent(packageName, obbs.get(i).getObbData());
                    removeObb(obbs.get(i));
                }
                // delete the downloaded package unless downloaded free apks should be kept.
                if (PreferenceStore.getStringPref(context, "PREFS_KEEP_DOWNLOADED_FREE_APKS")
                        .equals("false")) {
                    ObbFileHelper.FileStorage.delete(ObbFileHelper.FileStorage.getFileName(packageName), true);
                }
            }
            else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                synchronized (updateDao) {
                    UpdateData sampleData = new UpdateData();
                    sampleData.setPackageName(packageName);
                    List<UpdateData> list = updateDao.findByExample(sampleData);
                    if (list != null && list.size() > 0) {
                        UpdateData updateData = list.get(0);
                        // On removal, a non-ignored update entry is always dropped. An ignored
                        // entry stays while the package can still be found, which covers removal
                        // events for a package that is still present.
                        if (!updateData.getIgnored()) {
                            // if removed app is not ignored then delete it from list.
                            updateDao.delete3(updateData);
                            log.info("");
                        }
                        else {
                            // an ignored app is removed from the list only if it is deleted from the system.
                            try {
                                JHubApp.me.getPackageManager().getPackageInfo(packageName, 0);
                            }
                            catch (Exception e) {
                                // if package is not found.
                                updateDao.delete3(updateData);
                                log.info("");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void removePlayerMeta(Long parentUuid) {
        playerDao.deleteByParentUuid(parentUuid);
    }

    /**
     * Stores the error code on the download row if it exists. An unknown id is only logged.
     */
    public void setDownloadError(Long downloadId, int error) {
        Dwn download = dwnDao.findById(downloadId);
        if (download != null) {
            download.setErrCode(error);
            dwnDao.update3(download);
        } else {
            log.info("-failed steting dwn error download item with db id "+downloadId);
        }
    }

    /**
     * Deletes any earlier record for the content before creating the new one, so one position per
     * content uuid is kept by this path.
     */
    public void savePlayerPosition(Long contentUuid, Long position) {
        playerDao.deleteByUuid(contentUuid);
        playerDao.create3(new PlayerMetaData(contentUuid, position));
    }

    /**
     * Clears the parent's current-status marker before creating the new record, so the clear
     * cannot touch the record written here.
     */
    public void savePlayerPositionWithState(Long parentUuid, Long contentUuid, Long position) {
        playerDao.deleteByUuid(contentUuid);
        playerDao.clearCurrentStatus(parentUuid);
        PlayerMetaData playerMetaData = new PlayerMetaData(parentUuid, contentUuid, position);
        playerDao.create3(playerMetaData);
    }

	public void updateDownloadState(String installDate, Long intallSize,
			Boolean isInstalled) {
        synchronized (dwnDao) {
            // Runs under the dwnDao monitor so it does not interleave with other download-catalog
            // writes.
            dwnDao.changePropInstallStatus(installDate, intallSize, isInstalled);
        }
	}

    public synchronized void saveUpdate(UpdateData updateData) {
        updateDao.create3(updateData);
    }

    public void saveCloudMessage(CloudMessageData message) {
        cloudDao.create3(message);
        BroadcastHelper.notifyChanged();
    }

    public void saveFav(Fav fav) {
        favDao.create3(fav);
	}

    /**
     * Deletes the existing package and version record first, so a re-saved OBB replaces the old
     * record.
     */
    public void saveObb(ObbData data) {
        recordObbVersion(data.getPackageName(), data.getVersionCode());
        obbDao.create3(data);
    }

    public void saveSplit(SplitData data) {
        splitDao.create3(data);
    }

	/**
	 * A text-book content type is widened to BOOK, PBOOK and EBOOK, so a record of any of those
	 * three types counts. Other types match only themselves.
	 */
	public boolean hasContent(long uuid, String contentType) {
		boolean textBook = ContentCatalog.isTextBookType(contentType);
		String types[] = textBook ? new String[] {"BOOK","PBOOK","EBOOK" } :new String[] { contentType };
		List<Content> contents = contentDao.findByUuidAndTypes(uuid, types);
		return (contents != null && contents.size() != 0);
    }

    /**
     * Toggles the ignored flag first. Only when the update ends up not ignored, and its package is
     * missing or installed at or above the update's version, is the entry deleted and true
     * returned.
     */
    public synchronized boolean removeUpdateIfInstalled(Context context, Long uuid) {
        if (updateDao.toggleIgnored(uuid)) {
            // successfully updated ignore status.
            UpdateData update = updateDao.findByUuid(uuid);
            if (update != null && !update.getIgnored()) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(
                            update.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (packageInfo == null || packageInfo.versionCode >= update.getVersion()) {
                    updateDao.delete3(update);
                    log.info("deleted package from update list " + update.getPackageName());
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isVersionOlder(String packageName, Long version) {
        // getVersionCode gives -1 for a missing package, so a non-installed package counts as
        // older than any non-negative version. A null version is never older.
        return version != null && getVersionCode(packageName) < version.intValue();
    }

    /**
     * Returns -1 when the package is not installed.
     */
    public int getVersionCode(String packageName) {
        try {
            PackageInfo packageInfo = JHubApp.me.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

	/**
	 * Throws ServiceException when the status change touches no rows. Otherwise it returns the
	 * remaining count, read under the same lock so it reflects this change.
	 */
	public Integer addDownloadRecord(String installDate, Long installSize,
			Boolean isInstalled) throws ServiceException {
        Integer tmp = null;

        synchronized (dwnDao) {

            if (dwnDao.changePropInstallStatus(installDate, installSize, isInstalled) == 0)
                throw new ServiceException();

            tmp = dwnDao.getNumberOfAppsToPropInstall();
        }

        return tmp;
    }

	public List<Dwn> getDownloadsInRange(Long minContentId,
			Long maxContentId, Dwn.DownloadStatus[] downloadStatus) {
        synchronized (dwnDao) {
            return dwnDao.findByUuidAndStatusOrdered(minContentId, maxContentId,
                    downloadStatus, true);
        }
    }

    public Dwn getDownload(long downloadId) {
        return dwnDao.findById(downloadId);
    }

    /**
     * Returns a favourite only when exactly one record matches the uuid. No match or duplicates
     * give null, as does a null uuid.
     */
    public Fav getFav(Long uuid) {
        if (uuid == null)
            return null;
        Fav fav = new Fav();
        fav.setUuid(uuid);
        List<Fav> list = favDao.findByExample(fav);
        return (list != null && list.size() == 1) ? list.get(0) : null;
    }

    /**
     * Every cloud-message write in this class is followed by notifyChanged so listeners refresh.
     */
    public void clearCloudMessages() {
        cloudDao.deleteAll();
        BroadcastHelper.notifyChanged();
    }

    public void removeUpdate(UpdateData update) {
        updateDao.delete3(update);
    }

    public void removeCloudMessage(CloudMessageData message) {
        cloudDao.delete3(message);
        BroadcastHelper.notifyChanged();
    }

    public void updateDownload(Dwn download) {
        dwnDao.update3(download);
	}

    public void removeFav(Fav fav) {
        favDao.delete3(fav);
	}

    public void removeObb(ObbData obb) {
        obbDao.delete3(obb);
	}

	/*
     * Returns true if the content was installed more than a week ago
     */
    public boolean isRecentlyInstalled(long uuid, String contentType) {
        // Compares against the first matching content's install date. 1000*60*60*24*7 is
        // 604,800,000 ms, which fits in an int, so an install exactly seven days old still returns
        // false.
        Date d = Calendar.getInstance().getTime();
        String types[] = new String[] { contentType };
        List<Content> contents = contentDao.findByUuidAndTypes(uuid, types);
        if (contents != null && contents.size() != 0) {
            Long d2 = contents.get(0).getInstallDate();
            long diffInMillis = d.getTime() - d2.longValue();
            if (diffInMillis <= 1000 * 60 * 60 * 24 * 7)
                return false;
            return true;
        }
        return false;
    }

    public boolean isVersionEqual(String packageName, Long version) {
        // Equality against the installed code. A missing package (-1) matches only a version whose
        // int value is -1.
        return version != null && getVersionCode(packageName) == version.intValue();
    }

    /*
     * This function returns all the downloaded splits for this download
     */
    public List<SplitData> getSplits(Long id) {
        return splitDao.findByDownloadId(id);
    }

    public void clearFavs() {
        favDao.deleteAll();
    }

    public void refreshUpdate(UpdateData updateData) {
        updateDao.update3(updateData);
    }

    public void updateCloudMessage(CloudMessageData message) {
        cloudDao.update3(message);
        BroadcastHelper.notifyChanged();
    }

    public List<CloudMessageData> getCloudMessages() {
        return cloudDao.findAllOrderedByTime();
    }

    /**
     * Returns null unless exactly one record has the uuid.
     */
    public synchronized UpdateData getUpdateByUuid(Long uuid) {
        UpdateData sampleData = new UpdateData();
        sampleData.setUuid(uuid);
        List<UpdateData> list = updateDao.findByExample(sampleData);
        return (list != null && list.size() == 1 ? list.get(0) : null);
    }

    public List<Fav> getFavs() {
        return favDao.findAllFavs();
    }

    public PlayerMetaData getPlayerMeta(Long contentUuid) {
        return playerDao.findByUuid(contentUuid);
    }

    public synchronized List<UpdateData> getAllUpdates() {
        return updateDao.findAllSortedByTitle();
    }

    public PlayerMetaData getPlayerState(Long parentUuid) {
        return playerDao.findCurrentByParentUuid(parentUuid);
    }

    /**
     * A missing record or a stored position of -1 both map to 0, so playback starts from the
     * beginning.
     */
    public Long getPlayerPosition(Long uuid) {
        PlayerMetaData meta = playerDao.findByUuid(uuid);
        return (meta != null && meta.getPosition() != -1) ? meta.getPosition() : 0;
    }

    public List<Dwn> getDownloadQueue() {
        synchronized (dwnDao) {
            return dwnDao.findPropInstall();
        }
    }

	/**
	 * Minutes since local midnight in the default time zone. For example, 14:35 gives 14*60+35 =
	 * 875. A null timestamp gives null.
	 */
	public Integer toMinuteOfDay(Long timestamp) {
		if (timestamp != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);
			int m = cal.get(Calendar.MINUTE);
			int h = cal.get(Calendar.HOUR_OF_DAY);
			return h * 60 + m;
		}
		return null;
	}

    public Long getLatestUpdateId() {
        // Uses the updateDao monitor like onPackageChanged, not the instance lock.
        synchronized (updateDao) {
            return updateDao.findLatestUpdateTimestamp();
        }
    }

    /**
     * Counts by loading every unread message. A null list counts as 0.
     */
    public int countUnreadCloudMessages() {
        CloudMessageData message = new CloudMessageData();
        message.setRead(false);
        List<CloudMessageData> list = cloudDao.findByExample(message);
        return (list != null ? list.size() : 0);
    }

	public void removePlayerMetaById(Long contentUuid) {
        playerDao.deleteByUuid(contentUuid);
    }

	/**
	 * Not synchronized itself. getUpdates calls it while holding the instance lock.
	 */
	public List<UpdateData> getUpdateList() {
        return updateDao.findAllSortedByStatus();
    }

	/**
	 * Read under the dwnDao monitor so it sees a consistent state alongside the other
	 * download-queue methods.
	 */
	public Dwn getNextDownload() {
        synchronized (dwnDao) {
            return dwnDao.findFirstSplitToPropInstall();
        }
	}
}
