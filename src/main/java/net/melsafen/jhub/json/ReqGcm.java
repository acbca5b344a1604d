/*
 * Extends ReqClientData with a hostId, a regId and a ticket string. Each setter stores its value
 * unchanged, with no checks.
 */
package net.melsafen.jhub.json;

public class ReqGcm extends ReqClientData {

    private Long hostId;
    private String regId;
    private String ticket;

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
