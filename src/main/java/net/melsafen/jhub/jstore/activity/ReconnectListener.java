/*
 * Callback that ConnectivityWatcher calls when a connected network reappears.
 */
package net.melsafen.jhub.jstore.activity;

public interface ReconnectListener {
    void refresh();
}
