/*
 * ORMLite entity for TBL_OBB_DATA that ties a content uuid, a package name and an optional version
 * code to one obbData text column, with a generated id and plain accessors.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

@DatabaseTable(tableName = "TBL_OBB_DATA")
public class ObbData implements Entity {

    // internal id
    @DatabaseField(generatedId = true, columnName = "OBB_ID", allowGeneratedIdInsert = true)
    private Long id;

    // content uuid
    @DatabaseField(columnName = "OBB_UUID")
    private Long uuid;

    // parent package name
    @DatabaseField(columnName = "OBB_PACKAGE_NAME")
    private String packageName;

    // version code if applicable
    @DatabaseField(columnName = "OBB_VERSION_CODE")
    private Long versionCode;

    // obb data
    @DatabaseField(columnName = "OBB_DATA")
    private String obbData;

    public Long getId() {
        return id;
    }

    /**
     * The text is returned as stored; nothing here parses it.
     */
    public String getObbData() {
        return obbData;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getUuid() {
        return uuid;
    }

    /**
     * Boxed, so null when no version code was stored.
     */
    public Long getVersionCode() {
        return versionCode;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setObbData(String obbData) {
        this.obbData = obbData;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }
}
