/*
 * Author data with a uuid, name, title, shortDesc and description. All are read through getters
 * only and are null when absent.
 */
package net.melsafen.jhub.json;

public class SonAuthor extends SonSuccess {

    private String description;
    private String name;
    private String shortDesc;
    private String title;
    private Long uuid;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getTitle() {
        return title;
    }

    public Long getUuid() {
        return uuid;
    }
}
