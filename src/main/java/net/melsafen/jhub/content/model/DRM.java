/*
 * ORMLite mapping of TBL_DRM: a key as raw bytes plus date, play and forward limits, found by the
 * content uuid rather than by its own id.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

/**
 * One row of TBL_DRM: the (encrypted) key and limits of a content, found by its uuid.
 */
@DatabaseTable(tableName = "TBL_DRM")
public class DRM implements Entity {

    @DatabaseField(columnName = "DRM_ID", generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    /**
     * Matched against Content's uuid by value; no foreign link ties the two tables.
     */
    @DatabaseField(columnName = "DRM_UUID")
    private Long uuid;

    /**
     * Stored as a blob; getKey returns the held array itself, not a copy.
     */
    @DatabaseField(columnName = "DRM_KEY", dataType = DataType.BYTE_ARRAY)
    private byte[] key;

    /**
     * Epoch milliseconds; null never expires.
     */
    @DatabaseField(columnName = "DRM_LIMIT_DATE")
    private Long limitDate;

    /**
     * Boxed, so it may be null and is then stored as NULL; the same goes for limitForward.
     */
    @DatabaseField(columnName = "DRM_LIMIT_PLAY")
    private Integer limitPlay;

    @DatabaseField(columnName = "DRM_LIMIT_FORWARD")
    private Integer limitForward;

    public Long getId() {
        return id;
    }

    public byte[] getKey() {
        return key;
    }

    public Long getLimitDate() {
        return limitDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setLimitDate(Long limitDate) {
        this.limitDate = limitDate;
    }

    public void setLimitForward(Integer limitForward) {
        this.limitForward = limitForward;
    }

    public void setLimitPlay(Integer limitPlay) {
        this.limitPlay = limitPlay;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }
}
