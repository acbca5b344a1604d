/*
 * Adds list filters to the paging fields: a catId, plus sort, type, payment, nationality, pvideo
 * and boundry strings. All are independent and stay null when unset.
 */
package net.melsafen.jhub.json;

public class ReqList extends ReqPaging {

    /**
     * Spelled boundry here but boundary in SonCategoryRow, so moving the value between the two
     * needs the names mapped by hand.
     */
    private String boundry;
    private Long catId;
    private String nationality;
    private String payment;
    private String pvideo;
    private String sort;
    private String type;

    public void setBoundry(String boundry) {
        this.boundry = boundry;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setPvideo(String pvideo) {
        this.pvideo = pvideo;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setType(String type) {
        this.type = type;
    }
}
