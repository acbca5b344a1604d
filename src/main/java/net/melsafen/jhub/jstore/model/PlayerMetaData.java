/*
 * ORMLite entity for TBL_PLAYER_MDATA storing a uuid, an optional parent uuid, a Long position and
 * a current flag. Its constructors differ in which of these they fill, and the id is generated on
 * insert.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

@DatabaseTable(tableName = "TBL_PLAYER_MDATA")
public class PlayerMetaData implements Entity {

    // internal track id
    @DatabaseField(generatedId = true, columnName = "PMD_ID", allowGeneratedIdInsert = true)
    private Long id;

    // track uuid
    @DatabaseField(columnName = "PMD_UUID")
    private Long uuid;

    // track parent uuid
    @DatabaseField(columnName = "PMD_PRT_UUID")
    private Long parentUUID;

    // track position
    @DatabaseField(columnName = "PMD_POSITION")
    private Long position;

    // is it current?
    @DatabaseField(columnName = "PMD_CURRENT")
    private Boolean current;

    /**
     * Used by ORMLite to create instances when reading rows.
     */
    public PlayerMetaData() {
    }

    /**
     * Leaves parentUUID and current null.
     */
    public PlayerMetaData(Long uuid, Long position) {
        this.uuid = uuid;
        this.position = position;

    }

    /**
     * The only constructor that sets current, always to true.
     */
    public PlayerMetaData(Long parentUUID, Long uuid, Long position) {
        this.parentUUID = parentUUID;
        this.uuid = uuid;
        this.position = position;
        this.current = true;
    }

    /**
     * Null for rows built with the two-argument constructor and never given a value.
     */
    public Boolean getCurrent() {
        return current;
    }

    public Long getId() {
        return id;
    }

    public Long getParentUUID() {
        return parentUUID;
    }

    public Long getPosition() {
        return position;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentUUID(Long parentUUID) {
        this.parentUUID = parentUUID;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

}
