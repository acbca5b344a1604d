/*
 * A row of SonItem entries together with the filters that select them: catId, type, sort,
 * boundary, filterPayment, filterNationality, pvideo and filterMask. It also carries a title,
 * desc, showPage and maxRowCount. Most fields have both a getter and a setter, so a row can be
 * adjusted field by field. Only desc, maxRowCount, showPage and sonItems are read-only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCategoryRow extends SonSuccess {

    /**
     * Spelled boundary here, while ReqList uses boundry and plain payment and nationality, so
     * copying filters into a ReqList needs those names mapped.
     */
    private String boundary;
    private Long catId;
    private String desc;
    private Integer filterMask;
    private Integer maxRowCount;
    private String filterNationality;
    private String filterPayment;
    private String pvideo;
    private Boolean showPage;
    /**
     * No setter exists for sonItems, so changes after filling go through the list returned by
     * getSonItems, which is shared with this row.
     */
    private List<SonItem> sonItems;
    private String sort;
    private String title;
    private String type;

    public String getBoundary() {
        return boundary;
    }

    public Long getCatId() {
        return catId;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getFilterMask() {
        return filterMask;
    }

    public String getFilterNationality() {
        return filterNationality;
    }

    public String getFilterPayment() {
        return filterPayment;
    }

    public Integer getMaxRowCount() {
        return maxRowCount;
    }

    public String getPvideo() {
        return pvideo;
    }

    public Boolean getShowPage() {
        return showPage;
    }

    public List<SonItem> getSonItems() {
        return sonItems;
    }

    public String getSort() {
        return sort;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public void setFilterMask(Integer filterMask) {
        this.filterMask = filterMask;
    }

    public void setFilterNationality(String filterNationality) {
        this.filterNationality = filterNationality;
    }

    public void setFilterPayment(String filterPayment) {
        this.filterPayment = filterPayment;
    }

    public void setPvideo(String pvideo) {
        this.pvideo = pvideo;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
