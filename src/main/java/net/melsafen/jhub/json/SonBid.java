/*
 * One bid: an adsId and id, a burl, landing and landscape URLs, and lists of click and impression
 * URLs. Getters cover every field, but setters exist only for burl, id and impressionUrls. Those
 * three can therefore be rewritten after the bid is filled, while the others keep their loaded
 * values. The URL lists are returned by reference, so changing a returned list changes the bid.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonBid extends SonSuccess {

    private Long adsId;
    private String burl;
    private List<String> clickUrls;
    private String id;
    private List<String> impressionUrls;
    private String landingUrl;
    private String landscapeUrl;

    public Long getAdsId() {
        return adsId;
    }

    public String getBurl() {
        return burl;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public String getId() {
        return id;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getLandscapeUrl() {
        return landscapeUrl;
    }

    public void setBurl(String burl) {
        this.burl = burl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImpressionUrls(List<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }
}
