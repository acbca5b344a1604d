/*
 * Callback interface that delivers one selected string to onSelect.
 */
package net.melsafen.jhub.ui;

public interface StringListener{
    void onSelect(String item);
}
