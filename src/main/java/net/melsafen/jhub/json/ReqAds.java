/*
 * Adds ads-request values to the fields inherited from ReqClientData. Each setter stores its
 * argument as given, with no checks. The id lists and rtb lists are kept by reference, so later
 * changes by the caller show here. Any field never set stays null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqAds extends ReqClientData {

    private List<Long> adsIds;
    private String deviceId;
    private Long id;
    private String packageName;
    private List<String> rtbServices;
    private List<String> rtbStyles;

    public void setAdsIds(List<Long> adsIds) {
        this.adsIds = adsIds;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRtbServices(List<String> rtbServices) {
        this.rtbServices = rtbServices;
    }

    public void setRtbStyles(List<String> rtbStyles) {
        this.rtbStyles = rtbStyles;
    }
}
