/*
 * Account data on top of SonSuccess: first and last name, user name, profileId, flngCount,
 * flwrCount, commonUsers, xp, a followship and a list of followRequests. Every field has a getter.
 * Only checked and followship also have setters, so they are the only fields that can be changed
 * once the object is filled. All fields are boxed, so a missing value reads back as null. Unboxing
 * such a value, for example a null count into an int, throws NullPointerException.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonAccount extends SonSuccess {

    private Boolean checked;
    private Integer commonUsers;
    private String firstName;
    private Integer flngCount;
    private Integer flwrCount;
    private List<SonFollow> followRequests;
    private SonFollow followship;
    private String lastName;
    private Long profileId;
    private String userName;
    private Long xp;

    public Integer getCommonUsers() {
        return commonUsers;
    }

    public String getFirstName() {
        return firstName;
    }

    public Integer getFlngCount() {
        return flngCount;
    }

    public Integer getFlwrCount() {
        return flwrCount;
    }

    public List<SonFollow> getFollowRequests() {
        return followRequests;
    }

    public SonFollow getFollowship() {
        return followship;
    }

    public String getLastName() {
        return lastName;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getUserName() {
        return userName;
    }

    public Long getXp() {
        return xp;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setFollowship(SonFollow followship) {
        this.followship = followship;
    }
}
