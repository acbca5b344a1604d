/*
 * Holds a versionCode, versionName and Integer compatibilityLevel, each read through a getter and
 * possibly null.
 */
package net.melsafen.jhub.json;

public class SonVersion extends SonSuccess {

    private Integer compatibilityLevel;
    private Long versionCode;
    private String versionName;

    public Integer getCompatibilityLevel() {
        return compatibilityLevel;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
