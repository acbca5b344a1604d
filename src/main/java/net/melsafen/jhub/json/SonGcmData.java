/*
 * Holds one message record: an id, action, text, notification title and message, pictureUrl, url,
 * product and contentType, the report and notify flags, and a uuid and versionCode. The
 * no-argument constructor leaves every field null; the other sets nine of them and leaves
 * contentType, notify, uuid and versionCode null. Only action, product and url can be changed
 * afterwards.
 */
package net.melsafen.jhub.json;

public class SonGcmData extends SonSuccess {

    private String action;
    private String contentType;
    private String id;
    private String notificationMessage;
    private String notificationTitle;
    private Boolean notify;
    private String pictureUrl;
    private String product;
    private Boolean report;
    private String text;
    private String url;
    /**
     * uuid is a Long while id is a String; the two are separate fields.
     */
    private Long uuid;
    private Long versionCode;

    public SonGcmData() {
    }

    /**
     * The parameters don't follow the field order: report comes second and product last, so check
     * argument positions at each call.
     */
    public SonGcmData(String id, Boolean report, String action, String text, String notificationMessage,
            String notificationTitle, String pictureUrl, String url, String product) {
        this.id = id;
        this.report = report;
        this.action = action;
        this.text = text;
        this.notificationMessage = notificationMessage;
        this.notificationTitle = notificationTitle;
        this.pictureUrl = pictureUrl;
        this.url = url;
        this.product = product;
    }

    public String getAction() {
        return action;
    }

    public String getContentType() {
        return contentType;
    }

    public String getId() {
        return id;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public Boolean getNotify() {
        return notify;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getProduct() {
        return product;
    }

    public Boolean getReport() {
        return report;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public Long getUuid() {
        return uuid;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
