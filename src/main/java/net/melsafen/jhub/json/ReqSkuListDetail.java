/*
 * Request with a package name, a type and a skuList. The skuList is held as one string rather than
 * a list.
 */
package net.melsafen.jhub.json;

public class ReqSkuListDetail extends ReqGeneric {

    private String packageName;
    private String skuList;
    private String type;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSkuList(String skuList) {
        this.skuList = skuList;
    }

    public void setType(String type) {
        this.type = type;
    }
}
