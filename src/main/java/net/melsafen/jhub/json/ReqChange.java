/*
 * Request holding an action string, a gcmId, a package name and a version code. Each setter stores
 * its value as passed, and any field left unset stays null.
 */
package net.melsafen.jhub.json;

public class ReqChange extends ReqGeneric {

    private String action;
    private String gcmId;
    private String packageName;
    private Integer versionCode;

    public void setAction(String action) {
        this.action = action;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }
}
