/*
 * Request holding a package name, an sku, a purchase token, a type and a delayPayment integer.
 * Each setter assigns without checks, so null or empty values pass through unchanged.
 */
package net.melsafen.jhub.json;

public class ReqInApp extends ReqGeneric {

    private Integer delayPayment;
    private String packageName;
    private String purchaseToken;
    private String sku;
    private String type;

    public void setDelayPayment(Integer delayPayment) {
        this.delayPayment = delayPayment;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setType(String type) {
        this.type = type;
    }
}
