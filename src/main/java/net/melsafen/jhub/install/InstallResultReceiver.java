/*
 * Receives PackageInstaller session status broadcasts and maps each one to a single call on the
 * listener given at construction.
 */
package net.melsafen.jhub.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Turns the installer session's status broadcast into listener calls: a pending user action hands
 * over the extras (holding the confirmation Intent), any other status an InstallResult.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    private final InstallListener listener;

    public InstallResultReceiver(InstallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra reads as STATUS_FAILURE (1), which maps below to FAIL.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // STATUS_PENDING_USER_ACTION (-1) ends here, and no InstallResult is made for this
        // broadcast.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            listener.onInstallExtras(intent.getExtras());
            return;
        }
        // SUCCESS (0) and FAILURE_ABORTED (3) get their own results. Any other positive code, such
        // as FAILURE_INVALID (4), becomes FAIL, and any other negative code becomes UNKNOWN_ERROR.
        InstallResult.Status result = status == PackageInstaller.STATUS_SUCCESS ? InstallResult.Status.SUCCESS
                : status == PackageInstaller.STATUS_FAILURE_ABORTED ? InstallResult.Status.CANCELED
                : status > 0 ? InstallResult.Status.FAIL : InstallResult.Status.UNKNOWN_ERROR;
        listener.onInstallResult(new InstallResult(result,
                intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
    }
}
