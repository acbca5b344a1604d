/*
 * Adds a searchStr and a contentType to the paging fields.
 */
package net.melsafen.jhub.json;

public class ReqSearch extends ReqPaging {

    private String contentType;
    private String searchStr;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }
}
