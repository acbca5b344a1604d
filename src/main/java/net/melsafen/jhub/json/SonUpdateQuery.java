package net.melsafen.jhub.json;

/** One installed app in an update check: its package and installed version. */
public class SonUpdateQuery extends SonSuccess {

    private String packageName;
    private Long versionCode;

    public SonUpdateQuery(String packageName, Long versionCode) {
        this.packageName = packageName;
        this.versionCode = versionCode;
    }
}
