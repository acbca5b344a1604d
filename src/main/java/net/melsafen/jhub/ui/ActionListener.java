/*
 * Callback interface with a single no-argument method, onAction.
 */
package net.melsafen.jhub.ui;

public interface ActionListener {
    void onAction();
}
