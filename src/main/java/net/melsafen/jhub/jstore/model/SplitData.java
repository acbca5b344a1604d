/*
 * ORMLite entity for TBL_SPLIT_DATA pairing a dwnId value with a splitId, plus a generated id.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

@DatabaseTable(tableName = "TBL_SPLIT_DATA")

public class SplitData implements Entity {

    @DatabaseField(generatedId = true, columnName = "SPT_ID", allowGeneratedIdInsert = true)
    private Long id;

    /**
     * A plain Long column, not an ORMLite foreign field, so no related row is loaded with it.
     */
    @DatabaseField(columnName = "SPT_DWN_ID")
    private Long dwnId;

    @DatabaseField(columnName = "SPT_SPLIT_ID")
    private Long splitId;

    public Long getDwnId() {
        return dwnId;
    }

    public Long getId() {
        return id;
    }

    public Long getSplitId() {
        return splitId;
    }

    public void setDwnId(Long dwnId) {
        this.dwnId = dwnId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSplitId(Long splitId) {
        this.splitId = splitId;
    }
}
