/*
 * Callback interface that receives one boolean state through onToggle.
 */
package net.melsafen.jhub.ui;

public interface BooleanListener {
    void onToggle(boolean state);
}
