package net.melsafen.jhub.content.model;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;
import net.melsafen.jhub.json.SonContent;

/**
 * One row of TBL_CONTENT: a content kept on the device. data holds the content's JSON; Tracks,
 * Authors, Covers and Bookmarks point at a row through CON_ID.
 */
@DatabaseTable(tableName = "TBL_CONTENT")
public class Content implements Entity {

    @DatabaseField(columnName = "CON_ID", generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "CON_UUID")
    private Long uuid;

    @DatabaseField(columnName = "CON_TYPE")
    private String type;

    @DatabaseField(columnName = "CON_NAME")
    private String name;

    @DatabaseField(columnName = "CON_PUBLISHER")
    private String publisher;

    @DatabaseField(columnName = "CON_INSTALL_DATE")
    private Long installDate;

    @DatabaseField(columnName = "CON_PUBLISH_DATE")
    private Long publishDate;

    @DatabaseField(columnName = "CON_DATA_FORMAT")
    private Integer dataFormat;

    @DatabaseField(columnName = "CON_DATA")
    private String data;

    /**
     * Not persisted: data parsed, or the object last set.
     */
    private SonContent sonContentObject;

    public Content() {
    }

    /**
     * A reference to the row with this id, as a foreign field of another row.
     */
    public Content(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public Integer getDataFormat() {
        return dataFormat;
    }

    public Long getId() {
        return id;
    }

    public Long getInstallDate() {
        return installDate;
    }

    public String getName() {
        return name;
    }

    public Long getPublishDate() {
        return publishDate;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * Parses data on first use; null when data is null or not valid JSON.
     */
    public SonContent getSonContentObject() {
        if (sonContentObject == null && data != null) {
            try {
                sonContentObject = new Gson().fromJson(data, SonContent.class);
            } catch (Exception e) {
                return null;
            }
        }
        return sonContentObject;
    }

    public String getType() {
        return type;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setData(String data) {
        this.data = data;
        this.sonContentObject = null;
    }

    public void setDataFormat(Integer dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInstallDate(Long installDate) {
        this.installDate = installDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublishDate(Long publishDate) {
        this.publishDate = publishDate;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setSonContentObject(SonContent sonContentObject) {
        this.sonContentObject = sonContentObject;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }
}
