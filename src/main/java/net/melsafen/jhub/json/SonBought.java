/*
 * One purchase record: the SonItem, a date held as a Long, and a userName, userPid and userPoints.
 * All are read through getters only.
 */
package net.melsafen.jhub.json;

public class SonBought extends SonSuccess {

    private Long date;
    private SonItem item;
    private String userName;
    private Long userPid;
    private Long userPoints;

    public Long getDate() {
        return date;
    }

    public SonItem getItem() {
        return item;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUserPid() {
        return userPid;
    }

    public Long getUserPoints() {
        return userPoints;
    }
}
