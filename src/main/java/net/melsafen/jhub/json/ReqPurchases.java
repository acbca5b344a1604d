/*
 * Request with a package name, a type and a continuationToken. All three are strings stored as
 * given by their setters, and any not set stays null.
 */
package net.melsafen.jhub.json;

public class ReqPurchases extends ReqGeneric {

    private String continuationToken;
    private String packageName;
    private String type;

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
