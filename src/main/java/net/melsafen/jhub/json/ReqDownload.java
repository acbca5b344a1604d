/*
 * Download request that extends ReqClientData, so each one also carries the full device
 * description and ReqGeneric's version and port. The pre fields (preCRC, preSignature, preVersion)
 * sit beside version, splitId, partName and uuid. countDownload is a Boolean, so it can be true,
 * false or left null. Like its parents, the class only stores values and checks nothing between
 * them.
 */
package net.melsafen.jhub.json;

public class ReqDownload extends ReqClientData {

    private Boolean countDownload;
    private String partName;
    private Long preCRC;
    private String preSignature;
    private Long preVersion;
    private Long splitId;
    private Long uuid;
    private Long version;

    public Boolean getCountDownload() {
        return countDownload;
    }

    public String getPartName() {
        return partName;
    }

    public Long getPreCRC() {
        return preCRC;
    }

    public String getPreSignature() {
        return preSignature;
    }

    public Long getPreVersion() {
        return preVersion;
    }

    public Long getSplitId() {
        return splitId;
    }

    public Long getUuid() {
        return uuid;
    }

    public Long getVersion() {
        return version;
    }

    public void setCountDownload(Boolean countDownload) {
        this.countDownload = countDownload;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public void setPreCRC(Long preCRC) {
        this.preCRC = preCRC;
    }

    public void setPreSignature(String preSignature) {
        this.preSignature = preSignature;
    }

    public void setPreVersion(Long preVersion) {
        this.preVersion = preVersion;
    }

    public void setSplitId(Long splitId) {
        this.splitId = splitId;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
