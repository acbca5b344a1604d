/*
 * Request pairing a package name with a purchase token, both plain strings stored as given.
 */
package net.melsafen.jhub.json;

public class ReqConsumePurchase extends ReqGeneric {

    private String packageName;
    private String purchaseToken;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
