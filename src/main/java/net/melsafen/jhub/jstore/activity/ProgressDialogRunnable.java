/*
 * Builds and shows the install progress dialog on the activity's main thread, storing it in the
 * activity's progressDialog field so that updateProgress and dismissProgress can reach it later.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.melsafen.jhub.charkhune.R;

class ProgressDialogRunnable implements Runnable {

    final ApkInstallerActivity activity;
    final DialogInterface.OnCancelListener listener;

    ProgressDialogRunnable(ApkInstallerActivity activity, DialogInterface.OnCancelListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        activity.progressDialog = new Dialog(activity, R.style.dialogpal_theme);
        // The window feature is requested before show, because features cannot be requested once
        // the content exists.
        activity.progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        try {
            // If show fails, the error is logged and the rest of the setup is skipped.
            activity.progressDialog.show();
        } catch (Exception e) {
            activity.log.error("startProgress", e);
            return;
        }
        activity.progressDialog.setContentView(R.layout.dialogpal_progress_horizontal);
        // With the dialog not cancelable, the back key does nothing, so button2 is the only way to
        // cancel.
        activity.progressDialog.setCancelable(false);

        TextView dmlgTitle = activity.progressDialog.findViewById(R.id.dialogpal_title);
        dmlgTitle.setText(activity.getString(R.string.install_apk));
        dmlgTitle.setVisibility(View.GONE);

        TextView dmlgText = activity.progressDialog.findViewById(R.id.dialogpal_message);
        // The message reads as the install label followed by the title of the current download, so
        // activity.download must be set first.
        dmlgText.setText(activity.getString(R.string.install_apk).concat(" ").concat(activity.download.getTitle()));

        Button button2 = activity.progressDialog.findViewById(android.R.id.button2);
        button2.setTextColor(ContextCompat.getColor(activity, R.color.global_second_color));
        button2.setOnClickListener(new CancelClickListener(this));
        button2.setVisibility(View.VISIBLE);
        // The button starts enabled; updateProgress disables it once progress reaches 0.8.
        button2.setEnabled(true);
    }
}
