/*
 * Describes one list: its SonItem items and listName, a SonCampaignList, a description as descText
 * and descAssetId, Integer backColor and textColor values, and the extBtns flag. Only extBtns and
 * listName have setters; every other field is read-only here and any may be null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonList extends SonSuccess {

    private Integer backColor;
    private SonCampaignList campaignList;
    private Long descAssetId;
    private String descText;
    private Boolean extBtns;
    private List<SonItem> items;
    private String listName;
    private Integer textColor;

    public Integer getBackColor() {
        return backColor;
    }

    public SonCampaignList getCampaignList() {
        return campaignList;
    }

    public Long getDescAssetId() {
        return descAssetId;
    }

    public String getDescText() {
        return descText;
    }

    public Boolean getExtBtns() {
        return extBtns;
    }

    public List<SonItem> getItems() {
        return items;
    }

    public String getListName() {
        return listName;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public void setExtBtns(Boolean extBtns) {
        this.extBtns = extBtns;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }
}
