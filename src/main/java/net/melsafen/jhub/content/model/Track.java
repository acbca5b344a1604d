/*
 * Maps one row of TBL_TRACK through ORMLite annotations, links it to its Content row, and carries
 * two in-memory fields that are not stored in the table. The data column holds a JSON string,
 * which getSonContentObject turns into a SonContent through the shared Gson instance.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;
import app.download.logging.LoggerFactory;
import app.download.logging.LoggerFactory.Logger;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.JSonService;

@DatabaseTable(tableName = "TBL_TRACK")
public class Track implements Entity {

    private static Logger logger = LoggerFactory.getFactory().getLogger("Track");

    /**
     * Generated by the database on insert. allowGeneratedIdInsert lets ORMLite insert a row whose
     * id is already set instead of generating one.
     */
    @DatabaseField(columnName = "TRK_ID", generatedId = true, allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "TRK_UUID")
    private Long uuid;

    @DatabaseField(columnName = "TRK_TYPE")
    private String type;

    @DatabaseField(columnName = "TRK_TITLE")
    private String title;

    @DatabaseField(columnName = "TRK_LENGTH")
    private Integer length;

    @DatabaseField(columnName = "TRK_SIZE")
    private Long size;

    @DatabaseField(columnName = "TRK_DATA_FORMAT")
    private String dataFormat;

    @DatabaseField(columnName = "TRK_DATA")
    private String data;

    @DatabaseField(columnName = "TRK_INSTALL_DATE")
    private Long installDate;

    /**
     * Stored as the CON_ID foreign key. foreignAutoRefresh makes ORMLite load the full Content row
     * whenever a Track is read, which costs an extra query per track.
     */
    @DatabaseField(columnName = "CON_ID", foreign = true, foreignAutoRefresh = true)
    private Content content;

    /**
     * trackNumber and selected have no DatabaseField, so they are not saved and are null and false
     * on each Track loaded from the table.
     */
    private Integer trackNumber;

    private boolean selected;

    public Content getContent() {
        return content;
    }

    public String getData() {
        return data;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public Long getId() {
        return id;
    }

    public Long getInstallDate() {
        return installDate;
    }

    public Integer getLength() {
        return length;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Parses data on every call rather than caching the result. A parse failure is logged as a
     * warning and yields null, and Gson also returns null for a null data string, so callers must
     * check the result.
     */
    public SonContent getSonContentObject(){
        SonContent sonContent = null;
        try{
            sonContent = JSonService.gson().fromJson(getData(), SonContent.class);
        }catch(Exception e){
            logger.warn("unable to get Object from String", e);
        }
        return sonContent;
    }

    public String getTitle() {
        return title;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public String getType() {
        return type;
    }

    public Long getUuid() {
        return uuid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInstallDate(Long installDate) {
        this.installDate = installDate;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }
}
