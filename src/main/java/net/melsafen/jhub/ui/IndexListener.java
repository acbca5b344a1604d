/*
 * Callback interface that passes a single integer index to onIndex.
 */
package net.melsafen.jhub.ui;

public interface IndexListener {
    void onIndex(int index);
}
