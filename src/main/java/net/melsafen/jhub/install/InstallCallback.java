/*
 * Single callback that installPackage invokes before any install step.
 */
package net.melsafen.jhub.install;

public interface InstallCallback {
    void onComplete();
}
