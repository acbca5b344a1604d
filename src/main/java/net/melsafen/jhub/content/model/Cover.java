/*
 * ORMLite mapping of TBL_COVER, which stores one image as raw bytes linked to its Content by
 * CON_ID.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

/**
 * One row of TBL_COVER: the cover image bytes of a Content.
 */
@DatabaseTable(tableName = "TBL_COVER")
public class Cover implements Entity {

    @DatabaseField(columnName = "COV_ID", generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    /**
     * BYTE_ARRAY keeps the bytes in a blob column rather than as a string.
     */
    @DatabaseField(columnName = "COV_ICON_DATA", dataType = DataType.BYTE_ARRAY)
    private byte[] iconData;

    @DatabaseField(columnName = "CON_ID", foreign = true)
    private Content content;

    /**
     * Returns the held array itself, so changes to it change this object.
     */
    public byte[] getIconData() {
        return iconData;
    }

    public Long getId() {
        return id;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setIconData(byte[] iconData) {
        this.iconData = iconData;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
