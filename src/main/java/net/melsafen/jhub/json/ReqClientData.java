/*
 * Describes the calling device: identifiers, hardware masks, screen and layout data, OS release
 * and user agent, on top of ReqGeneric's version and port. It is a plain holder and reads nothing
 * from the device itself, so whoever builds the request must fill each field through the setters.
 * ReqDownload extends it, so a download request carries all of these values too.
 */
package net.melsafen.jhub.json;

public class ReqClientData extends ReqGeneric {

    /**
     * Every field here is a boxed type, so one that is never set stays null instead of defaulting
     * to 0.
     */
    private String androidId;
    private Integer apiLevel;

    private String brand;
    /**
     * densityMask, featureMask, featureMask2, gpuMask and nativeMask are held as Long, while dpi,
     * layout and layoutSize are strings; the class does no parsing or range check on any of them.
     */
    private Long densityMask;
    private String deviceType;
    private String dpi;
    private Long featureMask;
    private Long featureMask2;
    private String fingerprint;
    private Long gpuMask;
    /**
     * imei, macAddress, fingerprint and netIdent are passed through as given; no format is checked
     * or normalized here.
     */
    private String imei;
    private String layout;
    private String layoutSize;
    private String macAddress;
    private String model;
    private Long nativeMask;
    private String netIdent;
    private String osRelease;
    private String uiMode;
    private String userAgent;
    private String userGAId;


    /**
     * The getters and setters below only return and assign fields, so a later set simply replaces
     * the earlier value.
     */
    public String getAndroidId() {
        return androidId;
    }

    public Integer getApiLevel() {
        return apiLevel;
    }

    public String getBrand() {
        return brand;
    }

    public Long getDensityMask() {
        return densityMask;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDpi() {
        return dpi;
    }

    public Long getFeatureMask() {
        return featureMask;
    }

    public Long getFeatureMask2() {
        return featureMask2;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public Long getGpuMask() {
        return gpuMask;
    }

    public String getImei() {
        return imei;
    }

    public String getLayout() {
        return layout;
    }

    public String getLayoutSize() {
        return layoutSize;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public Long getNativeMask() {
        return nativeMask;
    }

    public String getNetIdent() {
        return netIdent;
    }

    public String getOsRelease() {
        return osRelease;
    }

    public String getUiMode() {
        return uiMode;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getUserGAId() {
        return userGAId;
    }

    /**
     * Setters accept null, which puts a field back into its unset state.
     */
    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setApiLevel(Integer apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setDensityMask(Long densityMask) {
        this.densityMask = densityMask;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDpi(String dpi) {
        this.dpi = dpi;
    }

    public void setFeatureMask(Long featureMask) {
        this.featureMask = featureMask;
    }

    public void setFeatureMask2(Long featureMask2) {
        this.featureMask2 = featureMask2;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setGpuMask(Long gpuMask) {
        this.gpuMask = gpuMask;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setLayoutSize(String layoutSize) {
        this.layoutSize = layoutSize;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNativeMask(Long nativeMask) {
        this.nativeMask = nativeMask;
    }

    public void setNetIdent(String netIdent) {
        this.netIdent = netIdent;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public void setUiMode(String uiMode) {
        this.uiMode = uiMode;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserGAId(String userGAId) {
        this.userGAId = userGAId;
    }
}
