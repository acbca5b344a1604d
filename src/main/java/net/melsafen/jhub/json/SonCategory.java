/*
 * One node of a category tree: id, title, showPage, the icon fields hasIcon, iconUUID and
 * iconVersion, and a subs list of child SonCategory objects that can nest to any depth. Nothing
 * here replaces a missing subs with an empty list. Code that walks the tree must therefore treat
 * subs as possibly null at every level.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCategory extends SonSuccess {

    private Boolean hasIcon;
    private Long iconUUID;
    private Long iconVersion;
    private Long id;
    private Boolean showPage;
    private List<SonCategory> subs;
    private String title;

    public Boolean getHasIcon() {
        return hasIcon;
    }

    public Long getIconUUID() {
        return iconUUID;
    }

    public Long getIconVersion() {
        return iconVersion;
    }

    public Long getId() {
        return id;
    }

    public Boolean getShowPage() {
        return showPage;
    }

    public List<SonCategory> getSubs() {
        return subs;
    }

    public String getTitle() {
        return title;
    }
}
