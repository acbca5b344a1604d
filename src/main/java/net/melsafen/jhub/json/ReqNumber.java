/*
 * Request that carries one time value as a Long.
 */
package net.melsafen.jhub.json;

public class ReqNumber extends ReqGeneric {

    private Long time;

    public void setTime(Long time) {
        this.time = time;
    }
}
