/*
 * Describes one payment: an article and author, its cost and payDate, the method and inType, a
 * contentType, uuid and versionCode, and a banned flag. Every field is read-only here, and each
 * Long or Boolean may come back null, so unbox with care.
 */
package net.melsafen.jhub.json;

public class SonPayment extends SonSuccess {

    private String article;
    private String author;
    private Boolean banned;
    private String contentType;
    private Long cost;
    private String inType;
    private String method;
    private Long payDate;
    private Long uuid;
    private Long versionCode;

    public String getArticle() {
        return article;
    }

    public String getAuthor() {
        return author;
    }

    public Boolean getBanned() {
        return banned;
    }

    public Long getCost() {
        return cost;
    }

    public String getContentType() {
        return contentType;
    }

    public String getInType() {
        return inType;
    }

    public String getMethod() {
        return method;
    }

    public Long getPayDate() {
        return payDate;
    }

    public Long getUuid() {
        return uuid;
    }

    public Long getVersionCode() {
        return versionCode;
    }
}
