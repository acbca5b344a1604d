/*
 * Adds a flwgProfileId and a package name to the paging fields.
 */
package net.melsafen.jhub.json;

public class ReqRequest extends ReqPaging {

    private Long flwgProfileId;
    private String packageName;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
