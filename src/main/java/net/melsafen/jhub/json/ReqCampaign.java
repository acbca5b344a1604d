/*
 * Request that names one campaign by its campId.
 */
package net.melsafen.jhub.json;

public class ReqCampaign extends ReqGeneric {

    private Long campId;

    public void setCampId(Long campId) {
        this.campId = campId;
    }
}
