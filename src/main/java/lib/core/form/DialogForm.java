package lib.core.form;

import android.app.Dialog;

/** A form over a dialog's views. */
public class DialogForm extends ViewForm {

    public DialogForm(Dialog dialog) {
        super(dialog.getWindow().getDecorView());
    }
}
