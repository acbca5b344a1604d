/*
 * Callback interface that delivers two strings together through onPair.
 */
package net.melsafen.jhub.ui;

public interface PairListener {
    void onPair(String input1, String input2);
}
