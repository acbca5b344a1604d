/*
 * Callback that hands a Dialog and the entered input string to onConfirm.
 */
package net.melsafen.jhub.ui;

import android.app.Dialog;

public interface DialogInputListener {
    void onConfirm(Dialog dialog, String input);
}
