/*
 * Describes one follow relation between two profiles: for each side a profile id, user name and XP
 * (the flng and flwr fields), plus the relation's id, requestDate, state and isFollowed. Only id,
 * isFollowed and state have setters, so those three are the values callers can update.
 */
package net.melsafen.jhub.json;

public class SonFollow extends SonSuccess {

    private Long flngProfileId;
    private String flngUserName;
    private Long flngXP;
    private Long flwrProfileId;
    private String flwrUserName;
    private Long flwrXP;
    private Long id;
    /**
     * A String rather than a Boolean, so compare it as text.
     */
    private String isFollowed;
    private Long requestDate;
    private String state;

    public Long getFlngProfileId() {
        return flngProfileId;
    }

    public String getFlngUserName() {
        return flngUserName;
    }

    public Long getFlngXP() {
        return flngXP;
    }

    public Long getFlwrProfileId() {
        return flwrProfileId;
    }

    public String getFlwrUserName() {
        return flwrUserName;
    }

    public Long getFlwrXP() {
        return flwrXP;
    }

    public Long getId() {
        return id;
    }

    public String getIsFollowed() {
        return isFollowed;
    }

    public Long getRequestDate() {
        return requestDate;
    }

    public String getState() {
        return state;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsFollowed(String isFollowed) {
        this.isFollowed = isFollowed;
    }

    public void setState(String state) {
        this.state = state;
    }
}
