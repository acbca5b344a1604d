/*
 * Extends ReqClientData with content-query values: a single Long uuid or a list of string uuids, a
 * type, version and insVersion numbers, an otp string, a delayPayment integer and a list of
 * SonUpdateQuery packages. Setters only assign, so the lists are shared with the caller and unset
 * fields stay null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqContent extends ReqClientData {

    private Integer delayPayment;
    private Long insVersion;
    private String otp;
    private List<SonUpdateQuery> packages;
    private String type;
    private Long uuid;
    /**
     * Unlike the single uuid, which is a Long, these uuids are held as strings.
     */
    private List<String> uuids;
    private Long version;

    public void setDelayPayment(Integer delayPayment) {
        this.delayPayment = delayPayment;
    }

    public void setInsVersion(Long insVersion) {
        this.insVersion = insVersion;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setPackages(List<SonUpdateQuery> packages) {
        this.packages = packages;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
