/*
 * Request that pairs an id with a walletTypeId. Both are Long and stay null until set.
 */
package net.melsafen.jhub.json;

public class ReqRedeem extends ReqGeneric {

    private Long id;
    private Long walletTypeId;

    public void setId(Long id) {
        this.id = id;
    }

    public void setWalletTypeId(Long walletTypeId) {
        this.walletTypeId = walletTypeId;
    }
}
