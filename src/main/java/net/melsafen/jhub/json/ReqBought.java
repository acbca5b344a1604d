/*
 * Adds a flwgProfileId and a subs flag to the paging fields. Both are boxed, so they stay null
 * until set.
 */
package net.melsafen.jhub.json;

public class ReqBought extends ReqPaging {

    private Long flwgProfileId;
    private Boolean subs;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setSubs(Boolean subs) {
        this.subs = subs;
    }
}
