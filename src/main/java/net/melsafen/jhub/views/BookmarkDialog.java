/*
 * Shows a dialog with one text field for a bookmark title, validates it with BookmarkForm on OK,
 * and hands the accepted title to the registered listener. Invalid input keeps the dialog open and
 * shows each error as a toast. Cancel, or OK with no listener set, just hides the keyboard and
 * closes.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.form.BookmarkForm;
import net.melsafen.jhub.util.ViewUtils;

public class BookmarkDialog extends Dialog {

    public OnTitleEnteredListener listener;
    public Context context;

    public BookmarkDialog(Context context) {
        // With an empty title the field starts empty and the cursor sits at 0.
        this(context, "");
    }

    public BookmarkDialog(Context context, String bookmarkTitle) {
        super(context, R.style.dialogpal_theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bookmark);

        this.context = context;

        final EditText input = (EditText) findViewById(R.id.bookmark);

        String s = bookmarkTitle;
        // A null title leaves the layout's default text and skips the cursor move.
        if (s != null) {
            input.setText(s);
            // About 100 ms later the cursor is placed after the title, on the looper of the thread
            // that built the dialog.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    input.setSelection(input.getText().length());
                }
            }, 100);
        }

        // set the input's content to 'bookmarkTitle'

        ((Button) findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus is dereferenced here, so some view in the dialog must hold
                    // focus when OK is pressed.
                    imm.hideSoftInputFromWindow(BookmarkDialog.this.getCurrentFocus().getWindowToken(), 0);
                    BookmarkForm form = new BookmarkForm(BookmarkDialog.this);
                    form.populateToBean();
                    // The early return keeps the dialog open so the title can be corrected.
                    if (form.getErrors().size() > 0) {
                        showErrors(form.getErrors());
                        return;
                    } else {
                        listener.onTitleEntered(form.getBookmarkTitle());
                    }
                }

                // Reached after a valid title is delivered or when no listener is set.
                ViewUtils.hideKeyboard(v);
                BookmarkDialog.this.dismiss();
            }
        });

        ((Button) findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(v);
                BookmarkDialog.this.dismiss();
            }
        });
    }

    private void showErrors(List<String> errors) {
        for (String s : errors) {
            // Each error gets its own short toast, in list order.
            Toaster.makeText(context, s, Toast.LENGTH_SHORT).show();
        }
    }

    public void setListener(OnTitleEnteredListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the window width to wrap its content when it is created, replacing the width from
        // the theme.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // force dimensions
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    public interface OnTitleEnteredListener {

        /**
         * Receives the title only after BookmarkForm reports no errors.
         */
        public void onTitleEntered(String s);
    }
}
