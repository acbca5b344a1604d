package net.melsafen.jhub.json;

/**
 * Paging fields shared by the list requests.
 */
public class ReqPaging extends ReqGeneric {

    private Integer pageNumber;
    private Integer pageSize;

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
