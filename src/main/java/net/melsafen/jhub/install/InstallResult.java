/*
 * Immutable pair of a package name and an install Status. It is created only from within this
 * package, since the constructor is package-private.
 */
package net.melsafen.jhub.install;

public final class InstallResult {
    private final String packageName;
    private final Status status;

    InstallResult(Status status, String packageName, String reason) {
        this.packageName = packageName;
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        INSTALLING, SUCCESS, FAIL, CANCELED, UNKNOWN_ERROR, WAITING_INSTALL_FEEDBACK
    }
}
