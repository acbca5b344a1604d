/*
 * One row of a mixed list, holding a contentType string next to slots for several row kinds: an
 * account row, ads, an ads row, a category row, a single item, an item list and a vitrin row.
 * Nothing here ties the filled slot to contentType, so readers must null-check the slot they use.
 * Setters exist for every slot except accountRow and adsRowRow, which are filled only from outside
 * this class.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonComplexRow extends SonSuccess {

    private SonAccountRow accountRow;
    /**
     * Named adsRow but typed SonAds; the SonAdsRow value is held in adsRowRow instead.
     */
    private SonAds adsRow;
    private SonAdsRow adsRowRow;
    private SonCategoryRow categoryRow;
    private String contentType;
    private SonItem sonItem;
    private List<SonItem> sonItems;
    private SonVitrinRow vitrinRow;

    public SonAccountRow getAccountRow() {
        return accountRow;
    }

    public SonAds getAdsRow() {
        return adsRow;
    }

    public SonAdsRow getAdsRowRow() {
        return adsRowRow;
    }

    public SonCategoryRow getCategoryRow() {
        return categoryRow;
    }

    public String getContentType() {
        return contentType;
    }

    public SonItem getSonItem() {
        return sonItem;
    }

    public List<SonItem> getSonItems() {
        return sonItems;
    }

    public SonVitrinRow getVitrinRow() {
        return vitrinRow;
    }

    public void setAdsRow(SonAds adsRow) {
        this.adsRow = adsRow;
    }

    public void setCategoryRow(SonCategoryRow categoryRow) {
        this.categoryRow = categoryRow;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSonItem(SonItem sonItem) {
        this.sonItem = sonItem;
    }

    public void setSonItems(List<SonItem> sonItems) {
        this.sonItems = sonItems;
    }

    public void setVitrinRow(SonVitrinRow vitrinRow) {
        this.vitrinRow = vitrinRow;
    }
}
