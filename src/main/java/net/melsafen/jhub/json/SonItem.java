/*
 * Holds a compact item record as nullable wrapper fields with plain getters and setters, extending
 * SonSuccess. SonContent keeps lists of these in related and posts and looks items up by uuid. The
 * nested State enum fixes the set of values the state field can hold. No setter validates or
 * copies its argument, and the requesters getter returns the stored list itself.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonItem extends SonSuccess {

    /**
     * Nested enums are implicitly static; ordinal() and compareTo follow this declaration order,
     * and valueOf accepts only these exact names, including the STATE_ prefix, throwing
     * IllegalArgumentException for any other text.
     */
    public static enum State {
        STATE_SUBMISSION, STATE_CONVERT, STATE_CONTENT, STATE_FINALREVIEW, STATE_ACTIVE, STATE_TERMINATED, STATE_EXPIRED, STATE_REJECTED, STATE_GONE
    }

    /**
     * SonContent.containsRelated calls getUuid() on each related item and compares with
     * Long.equals, so a related item left with a null uuid makes that search throw.
     */
    private Long uuid;
    private String title;
    private Long assetId;
    /**
     * Kept by reference; getRequesters hands back this same list.
     */
    private List<SonAccount> requesters;
    private Long publisherId;
    private String publisher;
    private Long expireDate;
    private String author;
    private String type;
    private String shortDesc;
    private Long time;
    private Long point;
    private Boolean consumed;
    private String url;
    private Long versionCode;
    private String versionName;
    private Boolean embed;
    private String contentType;
    /**
     * Null until set; a switch on getState() throws NullPointerException when it is null, so check
     * before switching.
     */
    private State state;
    private String purchaseToken;
    private String packageName;
    private Boolean video;
    private Float frate;
    private Integer runtime;
    private Integer tcCount;
    private Long deric;
    private Boolean banned;

    /**
     * paid, cost, preCost and paidCost are stored independently; nothing here derives paidCost
     * from cost or checks paid against them.
     */
    private Boolean paid;
    private Long cost;
    private Long preCost;
    private Long paidCost;
    private Boolean streamSupport;
    private Boolean plus;
    private Boolean trial;
    private Boolean renewable;

    /**
     * aboutType and aboutUUID are set separately, so one may be present without the other.
     */
    private String aboutType;
    private Long aboutUUID;

    private String coverDesc;
    /**
     * Colors are kept as the Integer values given; no conversion to or from any color format
     * happens here.
     */
    private Integer coverTextColor;
    private Integer coverBgColor;

    public String getAboutType() {
        return aboutType;
    }

    public Long getAboutUUID() {
        return aboutUUID;
    }

    public Long getAssetId() {
        return assetId;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns the wrapper; unboxing a never-set value throws NullPointerException, so compare with
     * Boolean.TRUE instead.
     */
    public Boolean getBanned() {
        return banned;
    }

    public Boolean getConsumed() {
        return consumed;
    }

    public String getContentType() {
        return contentType;
    }

    public Long getCost() {
        return cost;
    }

    public Integer getCoverBgColor() {
        return coverBgColor;
    }

    public String getCoverDesc() {
        return coverDesc;
    }

    public Integer getCoverTextColor() {
        return coverTextColor;
    }

    public Long getDeric() {
        return deric;
    }

    public Boolean getEmbed() {
        return embed;
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public Float getFrate() {
        return frate;
    }

    public String getPackageName() {
        return packageName;
    }

    public Boolean getPaid() {
        return paid;
    }

    public Long getPaidCost() {
        return paidCost;
    }

    public Boolean getPlus() {
        return plus;
    }

    public Long getPoint() {
        return point;
    }

    public Long getPreCost() {
        return preCost;
    }

    public String getPublisher() {
        return publisher;
    }

    public Long getPublisherId() {
        return publisherId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public Boolean getRenewable() {
        return renewable;
    }

    public List<SonAccount> getRequesters() {
        return requesters;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public State getState() {
        return state;
    }

    public Boolean getStreamSupport() {
        return streamSupport;
    }

    public Integer getTcCount() {
        return tcCount;
    }

    public Long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getTrial() {
        return trial;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns a boxed Long; compare with equals rather than ==, since == on two Long objects
     * checks identity.
     */
    public Long getUuid() {
        return uuid;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Boolean getVideo() {
        return video;
    }

    public void setAboutType(String aboutType) {
        this.aboutType = aboutType;
    }

    public void setAboutUUID(Long aboutUUID) {
        this.aboutUUID = aboutUUID;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

    public void setConsumed(Boolean consumed) {
        this.consumed = consumed;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }

    public void setCoverBgColor(Integer coverBgColor) {
        this.coverBgColor = coverBgColor;
    }

    public void setCoverDesc(String coverDesc) {
        this.coverDesc = coverDesc;
    }

    public void setCoverTextColor(Integer coverTextColor) {
        this.coverTextColor = coverTextColor;
    }

    public void setDeric(Long deric) {
        this.deric = deric;
    }

    public void setEmbed(Boolean embed) {
        this.embed = embed;
    }

    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    public void setFrate(Float frate) {
        this.frate = frate;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPaid(Boolean paid) {
        this.paid = paid;
    }

    public void setPaidCost(Long paidCost) {
        this.paidCost = paidCost;
    }

    public void setPlus(Boolean plus) {
        this.plus = plus;
    }

    public void setPoint(Long point) {
        this.point = point;
    }

    public void setPreCost(Long preCost) {
        this.preCost = preCost;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setPublisherId(Long publisherId) {
        this.publisherId = publisherId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setRenewable(Boolean renewable) {
        this.renewable = renewable;
    }

    /**
     * Keeps the caller's list, so later edits the caller makes to it show through getRequesters.
     */
    public void setRequesters(List<SonAccount> requesters) {
        this.requesters = requesters;
    }

    public void setRuntime(Integer runtime) {
        this.runtime = runtime;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    /**
     * Accepts null, which clears the state back to unset.
     */
    public void setState(State state) {
        this.state = state;
    }

    public void setStreamSupport(Boolean streamSupport) {
        this.streamSupport = streamSupport;
    }

    public void setTcCount(Integer tcCount) {
        this.tcCount = tcCount;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Changing the uuid of an item already inside a SonContent related list changes what
     * containsRelated finds, because the search reads each uuid at call time.
     */
    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * video is independent of type and contentType; setting it changes neither.
     */
    public void setVideo(Boolean video) {
        this.video = video;
    }

}
