/*
 * Holds a Long amount with a gatewayUrl, merchantId and returnUrl, all read-only through getters
 * and any of them possibly null.
 */
package net.melsafen.jhub.json;

public class SonIPG extends SonSuccess {

    private Long amount;
    private String gatewayUrl;
    private String merchantId;
    private String returnUrl;

    public Long getAmount() {
        return amount;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
