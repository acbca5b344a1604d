/*
 * Adds a flwgProfileId to the paging fields.
 */
package net.melsafen.jhub.json;

public class ReqFollowerList extends ReqPaging {

    private Long flwgProfileId;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }
}
