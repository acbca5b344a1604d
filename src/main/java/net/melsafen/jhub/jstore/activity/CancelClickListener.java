/*
 * Forwards a click on the progress dialog's cancel button to the dialog's cancel listener, passing
 * the activity's current dialog.
 */
package net.melsafen.jhub.jstore.activity;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final ProgressDialogRunnable owner;

    CancelClickListener(ProgressDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // A null listener makes the click a no-op.
        if (owner.listener != null) {
            owner.listener.onCancel(owner.activity.progressDialog);
        }
    }
}
