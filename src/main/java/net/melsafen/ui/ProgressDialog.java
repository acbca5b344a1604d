package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;

/** A themed dialog whose caller sets a progress layout as its content. */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
