/*
 * ORMLite entity mapping one row of TBL_CLOUD_MESSAGE_DATA to fields read and written through
 * plain getters and setters, with no logic of its own. The id is generated by the database on
 * insert unless one is set first, which allowGeneratedIdInsert lets ORMLite insert as given.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.entity.Entity;

/**
 * ORMLite builds instances through the implicit no-argument constructor when reading rows, so
 * adding a constructor with parameters needs an explicit no-argument one too.
 */
@DatabaseTable(tableName = "TBL_CLOUD_MESSAGE_DATA")
public class CloudMessageData implements Entity {

    // internal id
    @DatabaseField(generatedId = true, columnName = "CMD_ID", allowGeneratedIdInsert = true)
    private Long id;

    // message action
    @DatabaseField(columnName = "CMD_ACTION")
    private String action;

    // message id
    @DatabaseField(columnName = "CMD_MESSAGE_ID")
    private String messageId;

    // notification message
    @DatabaseField(columnName = "CMD_NOTIFY_MESSAGE")
    private String notificationMessage;

    // notification title
    @DatabaseField(columnName = "CMD_NOTIFY_TITLE")
    private String notificationTitle;

    // picture url if any
    @DatabaseField(columnName = "CMD_PIC_URL")
    private String pictureUrl;

    // product data
    @DatabaseField(columnName = "CMD_PRODUCT")
    private String product;

    // have we seen this message?
    @DatabaseField(columnName = "CMD_READ")
    private Boolean read;

    // is it a report item?
    @DatabaseField(columnName = "CMD_REPORT")
    private Boolean report;

    // text message if any
    @DatabaseField(columnName = "CMD_TEXT")
    private String text;

    // url if any
    @DatabaseField(columnName = "CMD_URL")
    private String url;

    public String getAction() {
        return action;
    }

    /**
     * Null until the row is inserted or an id is set.
     */
    public Long getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getProduct() {
        return product;
    }

    /**
     * Boolean wrapper: a row with no value returns null, and using that directly in a condition
     * throws on unboxing.
     */
    public Boolean getRead() {
        return read;
    }

    /**
     * Same null rule as getRead.
     */
    public Boolean getReport() {
        return report;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * A non-null id set before insert is written as is instead of a generated one.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setReport(Boolean report) {
        this.report = report;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
