/*
 * Holds one row of SonAds plus the row's own style, colours, height, title and description. The
 * row style, GPR, HRZ or HRZPR, picks a view type in getItemViewType and is checked by
 * idValidType. In filterAdsStyle it also decides which ad style the row keeps. filterAdsStyle
 * removes non-matching ads from the stored list itself, so once it has run getAds returns the
 * filtered list.
 */
package net.melsafen.jhub.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single row of ads objects
 */
public class SonAdsRow extends SonSuccess {

    /**
     * filterAdsItemByAdsStyle removes entries from this very list rather than from a copy.
     */
    private List<SonAds> ads;
    private Integer backColor;
    private String desc;
    private Integer height;
    private String style;
    private Integer textColor;
    private String title;


    /**
     * Row style names compared with equals in each method below; UnknownStyle matches no case and
     * so falls to each default.
     */
    public class Style {
        public static final String GPR = "GPR";
        public static final String HRZ = "HRZ";
        public static final String HRZPR = "HRZPR";
        public static final String UnknownStyle = "UnknownStyle";

        public Style() {
        }
    }


    /**
     * Removes in place every ad whose style differs from adsStyle and returns the same list
     * object. After a removal i is stepped back, so the element that shifted into slot i is
     * checked next. For PictureRound, List, PictureRound, the List is removed at i=1 and the last
     * ad is then tested at i=1. An ad with a null style throws NullPointerException.
     */
    private List<SonAds> filterAdsItemByAdsStyle(String adsStyle) {
        for (int i = 0; i < ads.size(); i++) {
            SonAds sonAds = ads.get(i);
            if (!sonAds.getStyle().equals(adsStyle)) {
                this.ads.remove(sonAds);
                --i;
            }
        }

        return this.ads;
    }


    public List<SonAds> filterAdsStyle() {
        String style = getStyle();
        int c = -1;
        // The hash switch only narrows the choice. Each case confirms with equals, so another
        // string with the same hash code leaves c at -1. A null style throws NullPointerException.
        switch (style.hashCode()) {
            case 70793:
                if (style.equals(Style.GPR)) {
                    c = 1;
                    break;
                }
                break;
            case 71824:
                if (style.equals(Style.HRZ)) {
                    c = 2;
                    break;
                }
                break;
            case 69025426:
                if (style.equals(Style.HRZPR)) {
                    c = 0;
                    break;
                }
                break;
        }

        // HRZPR and GPR keep PictureRound ads and HRZ keeps TitlePicture ads. Any other style
        // returns a fresh empty list and leaves ads unchanged.
        switch (c) {
            case 0:
            case 1:
                return filterAdsItemByAdsStyle(SonAds.Style.PictureRound);
            case 2:
                return filterAdsItemByAdsStyle(SonAds.Style.TitlePicture);
            default:
                return new ArrayList<>();
        }
    }


    public List<SonAds> getAds() {
        return ads;
    }

    public Integer getBackColor() {
        return backColor;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getHeight() {
        return height;
    }

    public int getItemViewType() {
        String style = getStyle();
        int c = -1;

        // Same hash-then-equals lookup, but the c numbers differ from filterAdsStyle: here GPR is
        // 0 and HRZPR is 1.
        switch (style.hashCode()) {
            case 70793:
                if (style.equals(Style.GPR)) {
                    c = 0;
                    break;
                }
                break;
            case 71824:
                if (style.equals(Style.HRZ)) {
                    c = 2;
                    break;
                }
                break;
            case 69025426:
                if (style.equals(Style.HRZPR)) {
                    c = 1;
                    break;
                }
                break;
        }

        // GPR gives 500, HRZPR 501 and HRZ 502; any other style gives 26, the same fallback SonAds
        // uses for unknown styles.
        switch (c) {
            case 0:
                return 500;
            case 1:
                return 501;
            case 2:
                return 502;
            default:
                return 26;

        }
    }

    public String getStyle() {
        return style;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }


    /**
     * True only for GPR, HRZ and HRZPR; a null style throws NullPointerException.
     */
    public boolean idValidType() {
        String style = getStyle();
        int c = -1;
        switch (style.hashCode()) {
            case 70793:
                if (style.equals(Style.GPR)) {
                    c = 0;
                    break;
                }
                break;
            case 71824:
                if (style.equals(Style.HRZ)) {
                    c = 2;
                    break;
                }
                break;
            case 69025426:
                if (style.equals(Style.HRZPR)) {
                    c = 1;
                    break;
                }
                break;
        }

        return c == 0 || c == 1 || c == 2;
    }

    public void setAds(List<SonAds> ads) {
        this.ads = ads;
    }


    public void setBackColor(Integer backColor) {
        this.backColor = backColor;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }


    public void setStyle(String style) {
        this.style = style;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
