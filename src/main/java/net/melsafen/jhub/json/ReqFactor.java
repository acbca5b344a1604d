/*
 * Request with the values for a factor call: articleId, factorId and walletTypeId, the payment and
 * type strings, a sellingPackage, a developerPayload and a delayPayment integer. Each setter only
 * assigns its field, with no checks between fields. Any field never set remains null.
 */
package net.melsafen.jhub.json;

public class ReqFactor extends ReqGeneric {

    private Long articleId;
    private Integer delayPayment;
    private String developerPayload;
    private Long factorId;
    private String payment;
    private String sellingPackage;
    private String type;
    private Long walletTypeId;

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public void setDelayPayment(Integer delayPayment) {
        this.delayPayment = delayPayment;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setFactorId(Long factorId) {
        this.factorId = factorId;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setSellingPackage(String sellingPackage) {
        this.sellingPackage = sellingPackage;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWalletTypeId(Long walletTypeId) {
        this.walletTypeId = walletTypeId;
    }
}
