/*
 * Holds the same four level values as ReqAccessLevel plus a changeable flag, on top of SonSuccess.
 * Every field is boxed, so a value that is never set stays null. A caller that unboxes
 * getChangeable or a level into a primitive gets a NullPointerException in that case. The class
 * only stores and returns values.
 */
package net.melsafen.jhub.json;

public class SonAccessLevel extends SonSuccess {
    private Boolean changeable;
    private Integer levelBought;
    private Integer levelComment;
    private Integer levelFollowing;
    private Integer levelRequests;

    public Boolean getChangeable() {
        return changeable;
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

    public void setChangeable(Boolean changeable) {
        this.changeable = changeable;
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
