/*
 * Callback with one method that receives a piece of text.
 */
package net.melsafen.jhub.jstore.activity;

public interface TextCallback {
    void onTextReceived(String text);
}
