/*
 * Describes one wiki entry: its wiki text and description, the SonItem it belongs to, a userName,
 * userPid and userPoints, and a subdate Long. Every field is read through a getter only and any
 * may be null.
 */
package net.melsafen.jhub.json;

public class SonWiki extends SonSuccess {

    private String description;
    private SonItem item;
    private Long subdate;
    private String userName;
    private Long userPid;
    private Long userPoints;
    private String wiki;

    public String getDescription() {
        return description;
    }

    public SonItem getItem() {
        return item;
    }

    public Long getSubdate() {
        return subdate;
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

    public String getWiki() {
        return wiki;
    }
}
