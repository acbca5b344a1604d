/*
 * Callback pair for installer output: raw extras as a Bundle and a parsed InstallResult.
 */
package net.melsafen.jhub.install;

import android.os.Bundle;

public interface InstallListener {
    void onInstallExtras(Bundle extras);

    void onInstallResult(InstallResult installResult);
}
