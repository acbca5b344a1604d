/*
 * Request carrying a single number, kept as a String.
 */
package net.melsafen.jhub.json;

public class ReqCoupon extends ReqGeneric {

    private String number;

    public void setNumber(String number) {
        this.number = number;
    }
}
