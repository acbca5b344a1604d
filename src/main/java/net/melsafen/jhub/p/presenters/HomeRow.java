/*
 * A leanback ListRow that also carries an ads object and a category row for whoever builds or
 * reads the row. Both are plain fields, null until their setters run, and the header and adapter
 * go straight to ListRow.
 */
package net.melsafen.jhub.p.presenters;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAdsRow;
import net.melsafen.jhub.json.SonCategoryRow;

public class HomeRow extends ListRow {

    private SonAds ads;
    private SonCategoryRow category;

    public HomeRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }

    public void setAds(SonAds ads) {
        this.ads = ads;
    }

    public void bindAdsRow(SonAdsRow adsRow) {

    }

    public void setCategory(SonCategoryRow category) {
        this.category = category;
    }

    public SonAds getAds() {
        return ads;
    }

    public SonCategoryRow getCategory() {
        return category;
    }
}
