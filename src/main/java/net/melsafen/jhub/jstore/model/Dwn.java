/*
 * ORMLite entity for a row of TBL_DWN describing one download, with its status held in the nested
 * DownloadStatus enum. Most fields map to columns and are read and set through plain accessors.
 * progress and splits are plain public fields outside the table, so a row loaded from the database
 * never carries their values. The id is generated on insert unless set beforehand.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import app.db.entity.Entity;

@DatabaseTable(tableName = "TBL_DWN")
public class Dwn implements Entity {

    /**
     * Stored by constant name because of ENUM_STRING, so renaming a constant leaves old rows that
     * no longer map back, while reordering constants is harmless.
     */
    public enum DownloadStatus {
        QUEUED,
        INITTING,
        PROGRESS,
        FAILED,
        CANCELLED,
        DONE
    }

    /**
     * allowGeneratedIdInsert lets an id set before insert be kept; a null id is generated by the
     * database.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = "DWN_ID")
    private Long id;

    @DatabaseField(columnName = "DWN_UUID")
    private Long uuid;

    @DatabaseField(columnName = "DWN_TYPE")
    private String type;

    @DatabaseField(columnName = "DWN_TITLE")
    private String title;

    @DatabaseField(columnName = "DWN_DOWNLOAD_TICKET")
    private String downloadTicket;

    @DatabaseField(columnName = "DWN_ADDED_TIME")
    private Long addedTime;

    @DatabaseField(columnName = "DWN_PACKAGE_NAME")
    private String packageName;

    @DatabaseField(columnName = "DWN_OBB_NAME")
    private String obbName;

    /**
     * Written as the constant's name text, not its ordinal.
     */
    @DatabaseField(columnName = "DWN_STATUS", dataType = DataType.ENUM_STRING)
    private DownloadStatus status;

    @DatabaseField(columnName = "DWN_VERSION_CODE")
    private Long versionCode;

    @DatabaseField(columnName = "DWN_VER_NAME")
    private String versionName;

    @DatabaseField(columnName = "DWN_SPLIT")
    private Boolean split;

    /**
     * Boxed like the other numeric and Boolean columns, so an empty column reads back as null.
     */
    @DatabaseField(columnName = "DWN_ERR_CODE")
    private Integer errCode;

    @DatabaseField(columnName = "DWN_NEEDS_DRM")
    private Boolean needsDrm;

    @DatabaseField(columnName = "DWN_PARENT_UUID")
    private Long parentUuid;

    @DatabaseField(columnName = "DWN_PROP_INSTALL")
    private Boolean propInstall;

    @DatabaseField(columnName = "DWN_START_TIME_MIN")
    private Integer startTimeMin;

    @DatabaseField(columnName = "DWN_END_TIME_MIN")
    private Integer endTimeMin;

    /**
     * Not a column, so it is never saved and starts at 0 for every loaded row.
     */
    public int progress;

    /**
     * Not a column either; SplitData rows keep their own SPT_DWN_ID value, and this list stays
     * null until setSplits fills it.
     */
    public List<SplitData> splits;

    public Long getAddedTime() {
        return addedTime;
    }

    public String getDownloadTicket() {
        return downloadTicket;
    }

    public Integer getEndTimeMin() {
        return endTimeMin;
    }

    public Integer getErrCode() {
        return errCode;
    }

    /**
     * Null before insert unless set.
     */
    public Long getId() {
        return id;
    }

    public Boolean getNeedsDrm() {
        return needsDrm;
    }

    public String getObbName() {
        return obbName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getParentUuid() {
        return parentUuid;
    }

    /**
     * Returns the in-memory value only.
     */
    public int getProgress() {
        return progress;
    }

    public Boolean getPropInstall() {
        return propInstall;
    }

    public Boolean getSplit() {
        return split;
    }

    /**
     * Null unless set, since it is not loaded from the database.
     */
    public List<SplitData> getSplits() {
        return splits;
    }

    public Integer getStartTimeMin() {
        return startTimeMin;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Long getUuid() {
        return uuid;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setAddedTime(Long addedTime) {
        this.addedTime = addedTime;
    }

    public void setDownloadTicket(String downloadTicket) {
        this.downloadTicket = downloadTicket;
    }

    public void setEndTimeMin(Integer endTimeMin) {
        this.endTimeMin = endTimeMin;
    }

    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNeedsDrm(Boolean needsDrm) {
        this.needsDrm = needsDrm;
    }

    public void setObbName(String obbName) {
        this.obbName = obbName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setParentUuid(Long parentUuid) {
        this.parentUuid = parentUuid;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setPropInstall(Boolean propInstall) {
        this.propInstall = propInstall;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public void setSplits(List<SplitData> splits) {
        this.splits = splits;
    }

    public void setStartTimeMin(Integer startTimeMin) {
        this.startTimeMin = startTimeMin;
    }

    /**
     * Changes only the object; the table sees it when the entity is written again.
     */
    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
