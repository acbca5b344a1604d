/*
 * Callback interface with a single no-argument onRefresh method.
 */
package net.melsafen.jhub.ui;

public interface RefreshListener {
    void onRefresh();
}
