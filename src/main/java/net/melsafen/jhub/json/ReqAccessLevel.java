/*
 * Request body carrying a campaign id and four access-level values, built on ReqGeneric so it also
 * sends that class's version and port defaults. Every field is a boxed type and stays null until
 * its setter is called, so a caller can leave any level unset. The getters and setters only store
 * and return the values, with no range check.
 */
package net.melsafen.jhub.json;

public class ReqAccessLevel extends ReqGeneric {

    private Long campaignId;
    private Integer levelBought;
    private Integer levelComment;
    private Integer levelFollowing;
    private Integer levelRequests;

    public Long getCampaignId() {
        return campaignId;
    }

    public Integer getLevelBought() {
        return levelBought;
    }

    public Integer getLevelComment() {
        return levelComment;
    }

    public Integer getLevelFollowing() {
        return levelFollowing;
    }

    public Integer getLevelRequests() {
        return levelRequests;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public void setLevelBought(Integer levelBought) {
        this.levelBought = levelBought;
    }

    public void setLevelComment(Integer levelComment) {
        this.levelComment = levelComment;
    }

    public void setLevelFollowing(Integer levelFollowing) {
        this.levelFollowing = levelFollowing;
    }

    public void setLevelRequests(Integer levelRequests) {
        this.levelRequests = levelRequests;
    }
}
