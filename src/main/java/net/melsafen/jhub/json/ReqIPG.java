/*
 * Request that carries just one paymentId.
 */
package net.melsafen.jhub.json;

public class ReqIPG extends ReqGeneric {

    private Long paymentId;

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }
}
