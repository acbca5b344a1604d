/*
 * Adds a pageName to the paging fields.
 */
package net.melsafen.jhub.json;

public class ReqStartPage extends ReqPaging {

    private String pageName;

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
