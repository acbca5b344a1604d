/*
 * Shows a one-off message either as a dialog or as a toast, chosen by the "PARAM_TYPE" extra that
 * createIntent sets, then closes itself. Dialog mode dims the window before super.onCreate and
 * finishes when the dialog is dismissed. Toast mode shows only the "PARAM_MESSAGE" text and
 * finishes at once.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.views.Toaster;

public class MessageDisplayActivity extends TaskRootActivity {

    public static int typeDialog = 0;
    public static int typeToast = 1;

    /**
     * Stays as dialog when the intent carries no type extra.
     */
    int displayType = typeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String message = getIntent().getStringExtra("PARAM_TITLE");
        String messageCloser = getIntent().getStringExtra("PARAM_MESSAGE");
        if(getIntent().hasExtra("PARAM_TYPE")){
            displayType = getIntent().getIntExtra("PARAM_TYPE", typeDialog);
        }

        if (displayType == typeDialog){
            // dim the screen behind the dialog
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A value of 0.5 dims what lies behind the dialog halfway.
            getWindow().getAttributes().dimAmount= 0.5f;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_display_activity);


        // Any type other than typeDialog, not only typeToast, takes the toast branch.
        if (displayType == typeDialog) {
            // Both the title and message extras go to the dialog, and dismissing it ends the
            // activity.
            DialogHelper.showMessageWithDismiss(this, message, messageCloser, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }else{
            Toaster.makeText(this, messageCloser, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Always sets all three extras, so the type check in onCreate finds "PARAM_TYPE".
     */
    public static Intent createIntent(Context caller, String title, String message, int type){
        Intent intent = new Intent(caller, MessageDisplayActivity.class);
        intent.putExtra("PARAM_TITLE", title);
        intent.putExtra("PARAM_MESSAGE", message);
        intent.putExtra("PARAM_TYPE", type);
        return intent;
    }

}
