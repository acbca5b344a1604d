/*
 * ORMLite entity for TBL_FAV holding a content uuid and its type string, with a generated id.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

@DatabaseTable(tableName = "TBL_FAV")
public class Fav implements Entity {

    // internal fav id
    @DatabaseField(generatedId = true, columnName = "FAV_ID", allowGeneratedIdInsert = true)
    private Long id;

    // fav uuid
    @DatabaseField(columnName = "FAV_UUID")
    private Long uuid;

    // content type
    @DatabaseField(columnName = "FAV_TYPE")
    private String type;

    /**
     * Needed by ORMLite to create instances when reading rows, since the class also declares a
     * constructor with parameters.
     */
    public Fav() {
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    /**
     * Leaves id null so the database assigns it on insert.
     */
    public Fav(Long uuid, String type) {
        this.uuid = uuid;
        this.type = type;
    }

}
