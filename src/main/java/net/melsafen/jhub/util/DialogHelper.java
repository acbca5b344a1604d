/*
 * Builds and shows the app's custom dialogs on the main thread of whatever context is passed in.
 * These cover alerts, hints, two-button prompts, text inputs, a progress box, a forced-update box,
 * a download-schedule picker and a player picker. Each public show method captures its arguments
 * and posts a Runnable to a Handler on that context's main looper, so it may be called from any
 * thread, and the dialog is built only when the runnable runs. Most dialogs are shown first and
 * then filled from layout resources by view id, and results reach the caller through listeners.
 * The progress, ask and force-update dialogs live in static fields, so a new one replaces the old
 * one and later calls can update or close it; campaign ids already shown are kept in a static
 * list.
 */
package net.melsafen.jhub.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import common.util.date.LocalCalendar;
import app.download.logging.LoggerFactory;
import lib.common.text.TextDirection;
import lib.common.text.TextFormatter;
import lib.common.text.HtmlLinkText;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonButton;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.ui.DialogInputListener;
import net.melsafen.jhub.ui.PairListener;
import net.melsafen.jhub.ui.StringListener;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.jhub.views.justifytext.JustifiedTextView;
import net.melsafen.ui.TimeInput;

/**
 * Used only through static members. The nested runnables and listeners read the static theme and
 * logger, so changing either affects every dialog built after the change.
 */
public class DialogHelper {

    /**
     * Receives the outcome of showScheduleDownload. dontAskAgain is the checkbox state at the
     * moment of the click, and nothing here stores it in preferences.
     */
    public interface ScheduleDownloadListener {
        void onDownloadNow(boolean dontAskAgain);

        /**
         * fromMillis and toMillis are epoch milliseconds read from the two TimeInput views, and
         * they are passed only after the same-minute check lets them through.
         */
        void onScheduled(long fromMillis, long toMillis, boolean dontAskAgain);
    }

    /**
     * Called by showStringInput's OK button only when the text is not blank after trimming. The
     * text itself is passed untrimmed.
     */
    public interface StringInputListener {
        void onInput(String text);
    }

    /**
     * player is 0 for the btnParshub button and 1 for the btnDevicePlayer button. These are the
     * same strings the dialog stores under PREFS_MOVIE_PLAYER when its checkbox is ticked.
     */
    public interface PlayerChoiceListener {
        void onPlayerChosen(int player);
    }

    /**
     * A show or dismiss that fails is logged here under a short per-dialog tag, and the exception
     * is not thrown back to the caller.
     */
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DialogPal");

    /**
     * Every dialog built by a posted runnable uses this style. createInputDialog names the same
     * style directly, so reassigning this field does not change that dialog.
     */
    protected static int theme = R.style.dialogpal_theme;
    /**
     * The one progress dialog. startProgress replaces it, and both dismissProgress and the
     * progress cancel button set it back to null.
     */
    private static Dialog progressDialog = null;
    /**
     * The current force-update dialog. showForceUpdate replaces it, dismissForceUpdate clears it,
     * and setForceUpdateProgress and isForceUpdateShowing read it.
     */
    private static Dialog forceUpdateDialog;
    /**
     * The latest ask dialog. showAskDialog dismisses the previous one before it builds a new one.
     * The button handlers read this field when clicked, so they act on whichever ask dialog is
     * current at that moment.
     */
    private static Dialog askDialog = null;
    /**
     * startProgress writes this on the caller's thread and the posted runnable reads it later. The
     * text shown is therefore whatever the most recent call stored by the time the runnable runs.
     */
    private static String progressMessage;
    private static String progressTitle;
    /**
     * Overwritten by every getHandler call. dismissProgress has no context parameter and uses this
     * instead, so some earlier call in this class must have passed a context first; otherwise
     * getHandler dereferences null.
     */
    private static Context appContext;
    /**
     * Campaign ids added by markShown through showCampaign and checked by isShown. markShown keeps
     * nulls and duplicates out, and clearShown empties the list.
     */
    private static List<Long> shownIds = new ArrayList<>();

    /**
     * Layout resources per dialog kind. The package-private ones can be reassigned by code in the
     * same package before a dialog is built.
     */
    static int alertLayout = R.layout.dialogpal_alert;
    private static int wikiAlertLayout = R.layout.dialogpal_wiki_alert;
    private static int multiLineAlertLayout = R.layout.dialogpal_multi_line_alert;

    static int doYouKnowHintLayout = R.layout.dialogpal_doyouknow_hint;
    static int htmlHintLayout = R.layout.dialogpal_html_hint;

    private static int askLayout = R.layout.dialogpal_ask;
    private static int forceUpdateLayout = R.layout.dialogpal_force_update;
    private static int progressHorizontalLayout = R.layout.dialogpal_progress_horizontal;
    private static int progressCircularLayout = R.layout.dialogpal_progress_circular;

    private static int inputTextLayout = R.layout.dialog_input_text;

    /**
     * Unlike the other builders, this one runs on the caller's thread and returns the dialog
     * without showing it. The caller must show it on the UI thread. The OK button does not close
     * the dialog: the listener gets the dialog and the typed text and must dismiss it itself,
     * while Cancel dismisses it directly.
     */
    public static Dialog createInputDialog(Activity activity, final DialogInputListener listener,
            String defaultText, String title) {
        final Dialog dialog = new Dialog(activity, R.style.dialogpal_theme);
        // A window feature must be requested before any content is set, and Android throws if the
        // order is reversed, so this call stays ahead of setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A fully transparent background lets the layout's own drawable define the visible shape
        // of the dialog instead of the theme's window frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dialog.setContentView(inputTextLayout);
        // The layout's button row is switched on here because this dialog relies on it for both OK
        // and Cancel.
        dialog.findViewById(R.id.linDialogButtons).setVisibility(View.VISIBLE);

        // defaultText goes into the dialog_message TextView and not into editInputText. The edit
        // field starts with whatever the layout gives it.
        if (defaultText != null) {
            TextView textMessage = (TextView) dialog.findViewById(R.id.dialog_message);
            textMessage.setText(defaultText);
        }

        if (title != null) {
            TextView textTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            textTitle.setText(title);
        }

        Button okButton = (Button) dialog.findViewById(android.R.id.button1);

        final EditText inputText = (EditText) dialog.findViewById(R.id.editInputText);

        Button cancelButton = (Button) dialog.findViewById(android.R.id.button2);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // There is no dismiss here, so the listener can check the input and keep the
                // dialog open by not dismissing it.
                if (listener != null) {
                    listener.onConfirm(dialog, inputText.getText().toString());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        return dialog;
    }

    /**
     * Returns a fresh Handler on the context's main looper, so posted runnables run in posting
     * order on the UI thread. As a side effect it remembers the context in appContext for
     * dismissProgress.
     */
    private static Handler getHandler(final Context context) {
        appContext = context;
        return new Handler(context.getMainLooper());
    }

    /**
     * Swaps the force-update dialog between its button row and its progress row. A null or false
     * progress shows the buttons. Nothing happens when no force-update dialog exists, and a view
     * lookup failure is logged under the dismissForceUpdate tag.
     */
    public static void setForceUpdateProgress(final Context context, final Boolean progress) {

        getHandler(context).post(new Runnable() {
            @Override
            public void run() {

                if (forceUpdateDialog != null) {
                    try {
                        LinearLayout buttonLine = (LinearLayout) forceUpdateDialog
                                .findViewById(R.id.btn_line);
                        LinearLayout progressLine = (LinearLayout) forceUpdateDialog
                                .findViewById(R.id.progress_line);

                        // Because progress is a Boolean object, the null check keeps unboxing from
                        // throwing; null is treated like false.
                        if (progress != null && progress) {
                            progressLine.setVisibility(View.VISIBLE);
                            buttonLine.setVisibility(View.GONE);
                        } else {
                            buttonLine.setVisibility(View.VISIBLE);
                            progressLine.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        logger.error("dismissForceUpdate", e);
                    }

                }

            }
        });

    }

    /**
     * Packs the arguments into an HtmlHintRunnable and posts it. The constructor order differs
     * from this method's: cancelText lands in the runnable's checkText field and so becomes the
     * label of the don't-ask checkbox, and dontAskPref becomes dontAskKey.
     */
    public static void showHtmlHintById(final Context context, final Long pictureId,
            final String title, final String message, final String okText, final String cancelText,
            final String dontAskMessage, final String dontAskPref,
            final OnDismissListener listener, final OnCancelListener cancelListener) {

        final Handler handler = getHandler(context);

        handler.post(new HtmlHintRunnable(context, dontAskPref, dontAskMessage, cancelListener,
                pictureId, title, message, cancelText, okText, listener));
    }

    /**
     * Every alert variant funnels into this method. The runnable either hands a non-empty action
     * to ViewUtils and shows nothing, or builds the alert. A null cancelable makes the alert
     * non-cancelable, and extra buttons come from the SonButton list.
     */
    public static void showAlertFull(final Context context, final String title,
            final Boolean isRawText, final String message, final String action,
            final String okAction, final List<SonButton> buttons, final String buttonText,
            final Boolean cancelable, final OnDismissListener listener,
            final OnCancelListener cancelListener, boolean reload) {

        final Handler handler = getHandler(context);

        handler.post(new AlertRunnable(action, context, reload, cancelable, cancelListener,
                title, isRawText, message, buttonText, buttons, listener, okAction));
    }

    /**
     * Shows a message with an image and OK and Cancel buttons. setCancelable(false) blocks only
     * the back key and outside touches; the Cancel button still closes the dialog through
     * cancel(), and no cancel listener is attached.
     */
    public static void showWikiAlert(final Context context, final String message, final int picId,
            final OnDismissListener listener) {

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                // show() runs before setContentView. If the window cannot be added, for example
                // because the activity is no longer running, the error is logged and no views are
                // touched.
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("wikiAlert", e);
                    return;
                }
                dialog.setContentView(wikiAlertLayout);
                dialog.setCancelable(false);

                TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(message);

                ImageView imgView = (ImageView) dialog.findViewById(R.id.imgBadge);

                // picId is used as a drawable resource id and set as the image view's background,
                // not its image source.
                int value = picId;
                imgView.setBackgroundResource(value);

                Button okButton = (Button) dialog.findViewById(android.R.id.button1);

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener is called before dismiss, while the dialog it receives is
                        // still showing.
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                });

                Button cancelButton = (Button) dialog.findViewById(android.R.id.button2);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });
            }
        });
    }

    /**
     * A plain alert: no action, no extra buttons, default button text, no listeners, and not
     * cancelable because cancelable is passed as null.
     */
    public static void showAlert(Context context, String title, Boolean isRawText, String message) {
        showAlertFull(context, title, isRawText, message, null, null, null, null, null, null, null,
                false);
    }

    /**
     * The entry of a chain. showMessage, showMessageWithDismiss, showMessageWithButton and
     * showMessageWithCallbacks each add one argument and end in showAlertFull, with a null
     * isRawText so the message goes through TextFormatter.
     */
    public static void showMessage(Context context, String title, String message) {
        showMessageWithDismiss(context, title, message, (OnDismissListener) null);
    }

    public static void showMessageWithDismiss(Context context, String title, String message,
            OnDismissListener listener) {
        showMessageWithButton(context, title, message, null, null, listener);
    }

    public static void showMessageWithButton(Context context, String title, String message,
            String buttonText, Boolean cancelable, OnDismissListener listener) {
        showMessageWithCallbacks(context, title, message, buttonText, cancelable, listener, null);
    }

    public static void showMessageWithCallbacks(Context context, String title, String message,
            String buttonText, Boolean cancelable, OnDismissListener listener,
            OnCancelListener cancelListener) {
        showAlertFull(context, title, null, message, null, null, null, buttonText, cancelable,
                listener, cancelListener, false);
    }

    /**
     * A two-button ask dialog with custom labels that the back key cannot close, because
     * cancelable is false.
     */
    public static void showMessageWithTexts(Context context, String title, String message,
            String firstText, String secondText, OnDismissListener listener,
            OnCancelListener cancelListener) {
        showAskDialog(context, title, message, firstText, secondText, false, listener,
                cancelListener);
    }

    /**
     * Shows a title, a formatted message and up to two buttons; a null label hides its button. The
     * dialog is kept in askDialog, so calling this again closes the previous one first.
     */
    public static void showAskDialog(final Context context, final String title,
            final String message, final String firstText, final String secondText,
            final Boolean cancelable, final OnDismissListener listener,
            final OnCancelListener cancelListener) {

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Closing the old dialog may fail, for example if its window is already gone. The
                // failure is logged and ignored so the new dialog still appears.
                try {
                    if (askDialog != null) {
                        askDialog.dismiss();
                    }

                } catch (Exception e) {
                    logger.error("ask", e);
                }

                askDialog = new Dialog(context, theme);
                askDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                askDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    askDialog.show();
                } catch (Throwable e) {
                    logger.error("ask", e);
                    return;
                }
                askDialog.setContentView(askLayout);
                // cancelable is unboxed here, so callers must pass a non-null Boolean.
                askDialog.setCancelable(cancelable);

                TextView textTitle = (TextView) askDialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(title);

                TextView textMessage = (TextView) askDialog.findViewById(R.id.dialogpal_message);
                textMessage.setText(TextFormatter.format(message));

                Button okButton = (Button) askDialog.findViewById(android.R.id.button1);

                // A null firstText hides the OK button. Its click handler is still attached but
                // cannot be reached.
                if (firstText != null) {
                    okButton.setText(firstText);
                    okButton.setVisibility(View.VISIBLE);
                } else {
                    okButton.setVisibility(View.GONE);
                }

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs, and the listener
                        // receives the askDialog field as it stands at click time.
                        if (askDialog != null) {
                            askDialog.dismiss();
                        }
                        if (listener != null) {
                            listener.onDismiss(askDialog);
                        }
                    }
                });

                Button cancelButton = (Button) askDialog.findViewById(android.R.id.button2);
                if (secondText != null) {
                    cancelButton.setText(secondText);
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.GONE);
                }

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel listener is called directly and is never registered on the
                        // dialog. Closing a cancelable ask dialog with the back key therefore does
                        // not reach cancelListener.
                        if (cancelListener != null) {
                            cancelListener.onCancel(askDialog);
                        }

                        if (askDialog != null) {
                            askDialog.cancel();
                        }
                    }
                });
            }
        });
    }

    /**
     * An HTML hint with no picture and the default OK label. cancelText is forwarded into the slot
     * that labels the don't-ask checkbox, and dontAskPref makes that checkbox row visible.
     */
    public static void showHintWithCancel(Context context, String title, String message,
            String cancelText, String dontAskMessage, String dontAskPref,
            OnCancelListener cancelListener) {
        showHtmlHintById(context, null, title, message, null, cancelText, dontAskMessage,
                dontAskPref, null, cancelListener);
    }

    /**
     * Asks for one line of text, prefilled and fully selected, with the soft keyboard raised. OK
     * reports the text only when it is not blank; Cancel just closes the dialog. Both buttons hide
     * the keyboard first.
     */
    public static void showStringInput(final Context context, final String title,
            final String prefill, final StringInputListener listener) {
        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("readStringInput", e);
                    return;
                }
                // Clearing these two flags lets the dialog window take focus and talk to the input
                // method. SOFT_INPUT_STATE_VISIBLE then asks for the keyboard to open when the
                // window gains focus.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setContentView(R.layout.dialogpal_single_input);

                TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(title);

                dialog.setCancelable(true);

                final EditText text = (EditText) dialog.findViewById(R.id.edit);
                if (prefill != null) {
                    // The prefill is trimmed, so a prefill of "  abc " shows "abc" and the
                    // selection below covers positions 0 to 3.
                    text.setText(prefill.trim());
                }

                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, final boolean hasFocus) {

                        // Deferring showSoftInput with post lets the focus change finish first.
                        // SHOW_IMPLICIT is used on gaining focus and SHOW_FORCED on losing it.
                        text.post(new Runnable() {

                            @Override
                            public void run() {
                                ((InputMethodManager) context
                                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .showSoftInput(text,
                                                hasFocus ? InputMethodManager.SHOW_IMPLICIT
                                                        : InputMethodManager.SHOW_FORCED);

                            }
                        });
                    }
                });

                text.requestFocus();
                // Selecting the whole prefill means the first keystroke replaces it instead of
                // adding to it.
                text.setSelection(0, text.getText().toString().length());

                Button okButton = (Button) dialog.findViewById(android.R.id.button1);

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Empty or whitespace-only input leaves the dialog open with no message to
                        // the user.
                        if (text.getText() == null || text.getText().toString().trim().length() == 0) {
                            return;
                        }

                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden while the edit field still has a window token,
                        // which it loses once the dialog is dismissed.
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (listener != null) {
                            listener.onInput(text.getText().toString());
                        }

                    }
                });

                Button cancelButton = (Button) dialog.findViewById(android.R.id.button2);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (dialog == null) {
                            return;
                        }
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        dialog.dismiss();

                    }
                });
            }
        });
    }

    /**
     * Replaces any progress dialog with a new one that uses a horizontal or circular layout. The
     * back key cannot close it. When cancelable is true a Cancel button is shown; otherwise only
     * dismissProgress closes it.
     */
    public static void startProgress(final Context context, String title, String message, final boolean horizontal,
            final boolean cancelable, final OnCancelListener listener) {

        final Handler handler = getHandler(context);
        // The title and message are stored in static fields, not captured in the runnable, and the
        // runnable reads them back when it runs.
        progressTitle = title;
        progressMessage = message;

        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    logger.error("startProgress", e);
                }

                // The new dialog goes into the static field before show(). If show() fails, the
                // field still holds this unshown dialog, and the next dismissProgress will dismiss
                // it.
                progressDialog = new Dialog(context, theme);
                progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    logger.error("startProgress", e);
                    return;
                }
                progressDialog.setContentView(horizontal ? progressHorizontalLayout : progressCircularLayout);
                // setCancelable(false) stops only the back key. The listener registered next runs
                // whenever cancel() is called on this dialog.
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(listener);

                TextView textTitle = (TextView) progressDialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(progressTitle);

                TextView textMessage = (TextView) progressDialog.findViewById(R.id.dialogpal_message);
                textMessage.setText(getProgressMessage());

                Button cancelButton = (Button) progressDialog.findViewById(android.R.id.button2);
                if (cancelable) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            if (listener != null) {
                                listener.onCancel(progressDialog);
                            }

                            // Clearing the field means a later dismissProgress finds no dialog and
                            // does nothing.
                            progressDialog = null;
                        }
                    });
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows the error text ViewUtils builds from the SonSuccess, wired to its auto action, OK
     * action and buttons, without cancel and without reload. If the auto action is non-empty, the
     * action runs and no dialog appears.
     */
    public static void showSuccessAlert(final Context context, final String title,
            final SonSuccess son) {
        showAlertFull(context, title, null, ViewUtils.getErrorMessage(context, son),
                son.getErrorAutoAction(), son.getErrorAction(), son.getErrorButtons(), null, false,
                null, null, false);
    }

    /**
     * Same as showSuccessAlert, but the listener is called when OK or an extra button closes the
     * alert.
     */
    public static void showSuccessAlertWithDismiss(final Context context, final String title,
            final SonSuccess son, OnDismissListener listener) {
        showAlertFull(context, title, null, ViewUtils.getErrorMessage(context, son),
                son.getErrorAutoAction(), son.getErrorAction(), son.getErrorButtons(), null, false,
                listener, null, false);
    }

    /**
     * Same as showSuccessAlert, but with a reload flag that is passed on to every
     * ViewUtils.handleAction call the alert makes.
     */
    public static void showSuccessAlertOptional(final Context context, final String title,
            final SonSuccess son, boolean reload) {
        showAlertFull(context, title, null, ViewUtils.getErrorMessage(context, son),
                son.getErrorAutoAction(), son.getErrorAction(), son.getErrorButtons(), null, false,
                null, null, reload);
    }

    /**
     * A two-stage dialog. The first stage offers download now or schedule; the second picks a
     * start and end time, prefilled from the last saved range. forceSchedule, or a price equal to
     * the string "1", opens directly on the second stage with don't-ask-again ticked.
     */
    public static void showScheduleDownload(final Context context, final String price,
            final boolean forceSchedule, final ScheduleDownloadListener listener) {
        // Both titles are resolved on the caller's thread before posting, so the runnable and the
        // schedule button only swap text.
        final String downloadOptionsTitle = context
                .getString(R.string.choose_download_now_or_schedule_title);
        final String scheduleTitle = context.getString(R.string.choose_time_range_title);

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("scheduleDownload", e);
                    return;
                }
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setContentView(R.layout.dialogpal_schedule_download);

                final TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(downloadOptionsTitle);

                final TimeInput tiFrom = (TimeInput) dialog.findViewById(R.id.fromTime);
                final TimeInput tiTo = (TimeInput) dialog.findViewById(R.id.toTime);

                long fromTime;
                long toTime;

                final String prefScheduleFrom = PreferenceStore
                        .getStringPref(context, "PREFS_LAST_SCHEDULE_TIME_START");
                final String prefScheduleTo = PreferenceStore
                        .getStringPref(context, "PREFS_LAST_SCHEDULE_TIME_END");

                // The OK handler always writes both keys together, so the start key alone decides
                // whether a saved range exists. Both values are parsed as epoch-millisecond longs.
                if (prefScheduleFrom != null) {
                    fromTime = Long.valueOf(prefScheduleFrom);
                    toTime = Long.valueOf(prefScheduleTo);

                    // LocalCalendar is used as a Calendar here, and only its getTime result
                    // reaches the TimeInput views.
                    Calendar cal = new LocalCalendar();
                    cal.setTimeInMillis(fromTime);
                    tiFrom.setDate(cal.getTime());

                    cal.setTimeInMillis(toTime);
                    tiTo.setDate(cal.getTime());
                } else {
                    // With nothing stored, the default window is 02:00 to 07:00 on the current
                    // day, taken from LocalCalendar.
                    Calendar cal = new LocalCalendar();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.HOUR_OF_DAY, 2);
                    cal.set(Calendar.MINUTE, 0);

                    tiFrom.setDate(cal.getTime());

                    cal.set(Calendar.HOUR_OF_DAY, 7);
                    cal.set(Calendar.MINUTE, 0);

                    tiTo.setDate(cal.getTime());

                }

                dialog.setCancelable(true);

                final AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) dialog
                        .findViewById(R.id.checkDontAskAgain);
                // A checked text view does not toggle itself on click, so this listener flips it.
                // Its state is read only when a final button is pressed.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                Button okButton = (Button) dialog.findViewById(android.R.id.button1);

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final Date fromDate = tiFrom.getDate();
                        final Date toDate = tiTo.getDate();

                        // Both times are divided by 60000 before being compared. For example, from
                        // 120000 and to 179999 both give minute 2 and are rejected, while to
                        // 180000 gives 3 and passes.
                        long from = fromDate.getTime();
                        long to = toDate.getTime();

                        // reject a range whose start and end fall in the same minute
                        if (from / (1000 * 60) == to / (1000 * 60)) {
                            Toaster.makeText(v.getContext(), R.string.invalid_time_range_for_schedule,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // These two writes are the values the dialog reads back to prefill the
                        // range the next time it opens.
                        PreferenceStore.putStringPref(context, "PREFS_LAST_SCHEDULE_TIME_START",
                                String.valueOf(from));
                        PreferenceStore.putStringPref(context, "PREFS_LAST_SCHEDULE_TIME_END",
                                String.valueOf(to));

                        if (listener != null) {
                            // The listener gets the raw millisecond values and the checkbox state,
                            // and then the dialog closes.
                            listener.onScheduled(fromDate.getTime(), toDate.getTime(), checkBox.isChecked());
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                Button cancelButton = (Button) dialog.findViewById(android.R.id.button2);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog == null) {
                            return;
                        }

                        dialog.dismiss();
                    }
                });

                // The download-now button skips the time range entirely and passes only the
                // checkbox state.
                Button btnDownloadNow = (Button) dialog.findViewById(R.id.btnDownloadNow);
                btnDownloadNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            listener.onDownloadNow(checkBox.isChecked());
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                });

                // This button switches to the second stage inside the same dialog by swapping
                // which panel is visible and changing the title, without building a new dialog.
                Button btnSchedule = (Button) dialog.findViewById(R.id.btnSchedule);
                btnSchedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.findViewById(R.id.linScheduler).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.linAskDownloadNowOrSChedule).setVisibility(View.GONE);

                        textTitle.setText(scheduleTitle);
                    }
                });

                // This runs after all listeners are wired, so the pre-ticked checkbox and the
                // second stage behave exactly as if the user had clicked through.
                if (forceSchedule || "1".equals(price)) {
                    checkBox.setChecked(true);

                    dialog.findViewById(R.id.linScheduler).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.linAskDownloadNowOrSChedule).setVisibility(View.GONE);

                    textTitle.setText(scheduleTitle);
                }
            }
        });
    }

    public static void showMultiLineAlert(Context context, String title, String[] messages) {
        showMultiLineAlertWithDismiss(context, title, messages, null);
    }

    /**
     * Shows a non-cancelable dialog with one text view per message, stacked in order, and OK as
     * the only way out. messages must not be null because its length is read directly. The
     * listener runs before dismiss.
     */
    public static void showMultiLineAlertWithDismiss(final Context context, final String title,
            final String[] messages, final OnDismissListener listener) {

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("multiLineAlert", e);
                    return;
                }
                dialog.setContentView(multiLineAlertLayout);
                dialog.setCancelable(false);

                TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(title);

                int i;

                ViewGroup dialogMessagesLayout = (ViewGroup) dialog
                        .findViewById(R.id.view_linear_layout);
                for (i = 0; i < messages.length; i++) {
                    AppCompatTextView dialogMessage = new AppCompatTextView(context);
                    dialogMessage.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    dialogMessage.setTextColor(ContextCompat.getColor(context, R.color.dialog_text_color));
                    // Every line is right-aligned whatever its text direction, unlike
                    // AlertRunnable, which checks TextDirection first.
                    dialogMessage.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    dialogMessage.setText(TextFormatter.format(messages[i]));
                    // setLineSpacing takes the extra space first and the multiplier second, so
                    // this adds 1 extra pixel per line and keeps the normal line height.
                    dialogMessage.setLineSpacing(1f, 1);
                    dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                    dialogMessagesLayout.addView(dialogMessage);
                }

                Button okButton = (Button) dialog.findViewById(android.R.id.button1);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

    }

    /**
     * Note the argument order: dialogKeyName becomes the runnable's prefKey, and hintMessage
     * becomes its checkText, the checkbox label.
     */
    public static void showMultiLineHint(Context context, String title, String[] messages,
            String dialogKeyName, String hintMessage, View.OnClickListener listener) {
        getHandler(context).post(
                new MultiLineHintRunnable(context, title, messages, hintMessage, dialogKeyName,
                        listener));
    }

    /**
     * The id is marked shown before the dialog is even posted, so isShown reports true even if
     * showing fails. The asset id becomes the picture, and showOnceKey becomes the don't-ask key
     * with no don't-ask message, so OK never shows a toast.
     */
    public static void showCampaign(Context context, SonCampaign campaign, String okText,
            String showOnceKey, OnDismissListener listener, OnCancelListener cancelListener) {

        markShown(campaign.getId());
        showHtmlHintById(context, campaign.getAssetId(), campaign.getName(), campaign.getMessage(),
                okText, null, null, showOnceKey, listener, cancelListener);
    }

    /**
     * Shows one text field that gets focus and the keyboard. There is no Cancel handler here. OK
     * passes the text to listener.onSelect exactly as typed, even when it is empty.
     */
    public static void showLoginAsOther(final Context context, final StringListener listener) {
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("loginAsOther", e);
                    return;
                }
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setContentView(R.layout.dialogpal_as_other);
                dialog.setCancelable(true);

                final EditText text = (EditText) dialog.findViewById(R.id.edit);

                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, final boolean hasFocus) {
                        text.post(new Runnable() {

                            @Override
                            public void run() {
                                ((InputMethodManager) context
                                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .showSoftInput(text, InputMethodManager.SHOW_FORCED);
                            }
                        });
                    }
                });

                text.requestFocus();

                Button okButton = (Button) dialog.findViewById(android.R.id.button1);

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The keyboard is hidden before dismiss, while the field is still attached
                        // to the window.
                        ViewUtils.hideKeyboard(text);

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (listener != null) {
                            listener.onSelect(text.getText().toString());
                        }

                    }
                });

            }
        });
    }

    /**
     * Offers two players, and each button reports its index. When the checkbox is ticked, the same
     * index is also saved as a string under PREFS_MOVIE_PLAYER before the listener runs.
     */
    public static void showPlayerChoice(final Context context, final PlayerChoiceListener listener) {

        final String downloadOptionsTitle = context.getString(R.string.play);

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("scheduleDownload", e);
                    return;
                }
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.setContentView(R.layout.dialogpal_ask_player);

                final TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
                textTitle.setText(downloadOptionsTitle);

                dialog.setCancelable(true);

                final AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) dialog
                        .findViewById(R.id.checkDontAskAgain);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                // The okButton variable is reused below for the second button. Each click listener
                // was already attached to its own view, so reusing the variable does not affect
                // the first one.
                Button okButton = (Button) dialog.findViewById(R.id.btnParshub);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            // store preference
                            PreferenceStore.putStringPref(context, "PREFS_MOVIE_PLAYER", "0");
                        }

                        if (listener != null) {
                            listener.onPlayerChosen(0);
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                okButton = (Button) dialog.findViewById(R.id.btnDevicePlayer);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            // store preference
                            PreferenceStore.putStringPref(context, "PREFS_MOVIE_PLAYER", "1");
                        }

                        if (listener != null) {
                            listener.onPlayerChosen(1);
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

            }
        });
    }

    /**
     * Shows two text fields, with the first focused and the keyboard raised. OK passes both raw
     * strings to listener.onPair, with no check for empty fields.
     */
    public static void showGotoContent(final Context context, final PairListener listener) {

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(context, theme);

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    dialog.show();
                } catch (Exception e) {
                    logger.error("gotoContentByUUIDAndVersion", e);
                    return;
                }
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setContentView(R.layout.dialogpal_god);
                dialog.setCancelable(true);

                final EditText text = (EditText) dialog.findViewById(R.id.edit);
                final EditText textVersion = (EditText) dialog.findViewById(R.id.editVersion);
                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, final boolean hasFocus) {

                        text.post(new Runnable() {

                            @Override
                            public void run() {
                                ((InputMethodManager) context
                                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .showSoftInput(text, InputMethodManager.SHOW_FORCED);

                            }
                        });
                    }
                });

                text.requestFocus();

                Button okButton = (Button) dialog.findViewById(android.R.id.button1);

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // Here the dialog is dismissed before the keyboard is hidden, which is the
                        // reverse of the order used in showLoginAsOther.
                        ViewUtils.hideKeyboard(text);

                        if (listener != null) {
                            listener.onPair(text.getText().toString(), textVersion.getText()
                                    .toString());
                        }

                    }
                });

            }
        });
    }

    /**
     * A null id is never considered shown. The check is a linear search of shownIds.
     */
    public static boolean isShown(Long campaignId) {
        return campaignId != null && shownIds.contains(campaignId);
    }

    /**
     * The field is cleared only after dismiss succeeds. If dismiss throws, the failure is logged
     * and the field keeps the old dialog.
     */
    public static void dismissForceUpdate(final Context context) {

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (forceUpdateDialog != null) {
                    try {
                        forceUpdateDialog.dismiss();

                        forceUpdateDialog = null;

                    } catch (Exception e) {
                        logger.error("dismissForceUpdate", e);
                    }

                }

            }
        });

    }

    /**
     * All options are null, so no picture, no checkbox row and the default OK label. OK simply
     * dismisses because there is no don't-ask message and no listener.
     */
    public static void showHtmlHintMessage(final Context context, final String title,
            final String message) {
        showHtmlHintById(context, null, title, message, null, null, null, null, null, null);
    }

    /**
     * Replaces any force-update dialog with one showing a formatted message and up to two buttons.
     * OK only calls dismissListener and leaves the dialog open, so the caller must later call
     * dismissForceUpdate or switch it to progress with setForceUpdateProgress.
     */
    public static void showForceUpdate(final Context context, final String title,
            final String message, final String positiveText, final String negativeText,
            final OnDismissListener dismissListener, final OnCancelListener cancelListener) {

        final Handler handler = getHandler(context);

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (forceUpdateDialog != null) {
                        forceUpdateDialog.dismiss();
                    }

                } catch (Exception e) {
                    logger.error("forceUpdate", e);
                }

                forceUpdateDialog = new Dialog(context, theme);
                forceUpdateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                forceUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                try {
                    forceUpdateDialog.show();
                } catch (Throwable e) {
                    logger.error("forceUpdate", e);
                    return;
                }
                forceUpdateDialog.setContentView(forceUpdateLayout);
                forceUpdateDialog.setCancelable(true);
                // The back key and the Cancel button both end here. cancelListener receives the
                // static forceUpdateDialog, not the dialog argument of this callback.
                forceUpdateDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancelListener != null) {
                            cancelListener.onCancel(forceUpdateDialog);
                        }
                    }
                });

                TextView dialogTitle = (TextView) forceUpdateDialog.findViewById(R.id.dialogpal_title);
                dialogTitle.setText(title);

                TextView textMessage = (TextView) forceUpdateDialog
                        .findViewById(R.id.dialogpal_message);
                textMessage.setText(TextFormatter.format(message));

                Button okButton = (Button) forceUpdateDialog.findViewById(android.R.id.button1);

                if (positiveText != null) {
                    okButton.setText(positiveText);
                    okButton.setVisibility(View.VISIBLE);
                } else {
                    okButton.setVisibility(View.GONE);
                }

                // There is deliberately no dismiss, so the dialog stays up while the caller acts
                // on the positive choice.
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dismissListener != null) {
                            dismissListener.onDismiss(forceUpdateDialog);
                        }
                    }
                });

                Button cancelButton = (Button) forceUpdateDialog.findViewById(android.R.id.button2);
                if (negativeText != null) {
                    cancelButton.setText(negativeText);
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.GONE);
                }

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() fires the cancel listener registered above, so cancelListener
                        // runs through that path and is not called directly here.
                        if (forceUpdateDialog != null) {
                            forceUpdateDialog.cancel();
                        }
                    }
                });
            }
        });
    }

    /**
     * Null ids and ids already in the list are ignored, so each campaign id appears at most once.
     */
    private static void markShown(Long campaignId) {
        if (campaignId == null) {
            return;
        }
        if (isShown(campaignId)) {
            return;
        }
        shownIds.add(campaignId);
    }

    /**
     * Gives the message most recently passed to startProgress, even before its runnable has run.
     */
    static String getProgressMessage() {
        return progressMessage;
    }

    /**
     * After this, isShown returns false for every campaign until showCampaign marks it again.
     */
    public static void clearShown() {
        shownIds.clear();
    }

    /**
     * Uses the context kept by the last getHandler call. It checks progressDialog only when the
     * runnable runs, so a dismiss posted after a startProgress closes the dialog that call
     * created.
     */
    public static void dismissProgress() {
        Handler handler = getHandler(appContext);

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (progressDialog != null) {

                    try {
                        progressDialog.dismiss();

                        progressDialog = null;

                    } catch (Exception e) {
                        logger.error("dismissProgress", e);
                    }
                }

            }
        });

    }

    /**
     * Runs on the caller's thread without posting. A null field makes isShowing throw, and the
     * catch turns that into false.
     */
    public static boolean isForceUpdateShowing() {
        try {
            return forceUpdateDialog.isShowing();

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a generic alert from captured arguments when run on the UI thread. The OK button goes
     * to AlertOkListener, and each SonButton gets its own inflated button that runs its action.
     */
    static class AlertRunnable implements Runnable {

        final String action;

        final Context context;
        final boolean reload;
        final Boolean cancelable;
        final OnCancelListener cancelListener;
        final String title;
        final Boolean isRawText;
        final String message;
        final String buttonText;
        final List buttons;
        final OnDismissListener listener;
        final String okAction;

        AlertRunnable(String action, Context context, boolean reload, Boolean cancelable,
                OnCancelListener cancelListener, String title, Boolean isRawText, String message,
                String buttonText, List buttons, OnDismissListener listener, String okAction) {

            this.action = action;
            this.context = context;
            this.reload = reload;
            this.cancelable = cancelable;
            this.cancelListener = cancelListener;
            this.title = title;
            this.isRawText = isRawText;
            this.message = message;
            this.buttonText = buttonText;
            this.buttons = buttons;
            this.listener = listener;
            this.okAction = okAction;
        }

        @Override
        public void run() {

            // A non-empty action replaces the dialog entirely: title, message and buttons are
            // ignored and the runnable returns after handing the action on.
            if (action != null && !action.isEmpty()) {
                ViewUtils.handleAction(context, action, reload);

                return;
            }

            final Dialog dialog = new Dialog(context, theme);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            try {
                dialog.show();
            } catch (Exception e) {
                logger.error("alert", e);
                return;
            }
            dialog.setContentView(alertLayout);
            // A null cancelable means not cancelable. cancelListener is registered only when
            // cancelable is true, so it is never called otherwise.
            if (cancelable != null) {
                dialog.setCancelable(cancelable);
                if (cancelable && cancelListener != null) {
                    dialog.setOnCancelListener(cancelListener);
                }
            } else {
                dialog.setCancelable(false);
            }

            TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
            textTitle.setText(title);

            // Raw text is always left-aligned. Formatted text is right-aligned only when
            // TextDirection reports "rtl" for the original message.
            int gravity = Gravity.LEFT;
            TextView textMessage = (TextView) dialog.findViewById(R.id.dialogpal_message);

            // A null isRawText counts as false, so the message goes through TextFormatter and its
            // direction is checked.
            if (isRawText != null && isRawText) {
                textMessage.setText(message);
            } else {
                textMessage.setText(TextFormatter.format(message));
                if (TextDirection.getDirection(message).equals("rtl")) {
                    gravity = Gravity.RIGHT;
                }
            }

            textMessage.setGravity(gravity);

            Button okButton = (Button) dialog.findViewById(android.R.id.button1);
            // A null buttonText keeps the layout's OK label, unless extra buttons relabel it
            // below.
            if (buttonText != null) {
                okButton.setText(buttonText);
            }

            ViewGroup buttonsLayout = (ViewGroup) dialog.findViewById(R.id.view_linear_layout);
            // The container is emptied first so only this alert's buttons appear in it.
            buttonsLayout.removeAllViews();

            if (buttons != null && buttons.size() > 0) {
                // When extra buttons exist, OK takes the enseraf string and this replaces any
                // buttonText set above.
                okButton.setText(context.getText(R.string.enseraf));
                buttonsLayout.setVisibility(View.VISIBLE);

                // buttons is declared as a raw List, so every element must be a SonButton or this
                // cast fails at the loop.
                for (final SonButton sonButton : (List<SonButton>) buttons) {

                    final View buttonView = ((LayoutInflater) context
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.dialogpal_alert_btn, null);

                    Button buttonView1 = (Button) buttonView.findViewById(R.id.btn);
                    buttonView1.setText(sonButton.getLabel());
                    buttonView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button's action runs first, then the listener, then dismiss. The
                            // listener therefore sees the dialog still open after the action has
                            // started.
                            ViewUtils.handleAction(context, sonButton.getAction(), reload);

                            if (listener != null) {
                                listener.onDismiss(dialog);
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                        }
                    });

                    buttonsLayout.addView(buttonView);
                }
            } else {
                buttonsLayout.setVisibility(View.GONE);
            }

            // OK gets a listener that holds this runnable and reads okAction, context, reload and
            // listener from it when clicked.
            okButton.setOnClickListener(new AlertOkListener(this, dialog));
        }

        /**
         * An inner class bound to its AlertRunnable, so every field it reads is the value captured
         * when the alert was requested.
         */
        class AlertOkListener implements View.OnClickListener {

            final AlertRunnable alertRunnable;
            final Dialog dialog;

            AlertOkListener(AlertRunnable alertRunnable, Dialog dialog) {
                this.alertRunnable = alertRunnable;
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                // A null or empty okAction means OK only notifies the listener and closes the
                // dialog.
                if (alertRunnable.okAction != null && !alertRunnable.okAction.isEmpty()) {
                    ViewUtils.handleAction(alertRunnable.context, alertRunnable.okAction,
                            alertRunnable.reload);
                }

                if (alertRunnable.listener != null) {
                    alertRunnable.listener.onDismiss(dialog);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable do-you-know hint with justified message lines, a don't-ask checkbox
     * whose every toggle is saved under prefKey, and an OK button that passes its click to the
     * caller's listener.
     */
    static class MultiLineHintRunnable implements Runnable {

        final Context context;
        final String title;
        final String[] messages;
        final String checkText;
        final String prefKey;
        final View.OnClickListener listener;

        MultiLineHintRunnable(Context context, String title, String[] messages, String checkText,
                String prefKey, View.OnClickListener listener) {
            this.context = context;
            this.title = title;
            this.messages = messages;
            this.checkText = checkText;
            this.prefKey = prefKey;
            this.listener = listener;
        }

        @Override
        public void run() {

            final Dialog dialog = new Dialog(context, theme);

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            try {
                dialog.show();
            } catch (Exception e) {
                logger.error("multiLineHint", e);
                return;
            }
            // setCancelable(false) leaves OK as the only way to close this hint.
            dialog.setContentView(doYouKnowHintLayout);
            dialog.setCancelable(false);

            TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
            textTitle.setText(title);

            int i;

            ViewGroup dialogMessagesLayout = (ViewGroup) dialog
                    .findViewById(R.id.view_linear_layout);
            for (i = 0; i < messages.length; i++) {
                JustifiedTextView dialogMessage = new JustifiedTextView(context);
                dialogMessage.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // These lines use the title_color and a justified view, while showMultiLineAlert
                // uses dialog_text_color and a plain AppCompat text view.
                dialogMessage.setTextColor(ContextCompat.getColor(context, R.color.title_color));
                dialogMessage.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                dialogMessage.setText(TextFormatter.format(messages[i]));
                dialogMessage.setLineSpacing(1f, 1);
                dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                dialogMessagesLayout.addView(dialogMessage);
            }

            AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) dialog
                    .findViewById(R.id.checkDontAskAgain);
            checkBox.setText(checkText);
            // The checkbox saves its state on every toggle, so nothing needs to be read when OK is
            // pressed.
            checkBox.setOnClickListener(new CheckToggleListener(this, checkBox));

            Button okButton = (Button) dialog.findViewById(android.R.id.button1);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        // The listener receives the OK button view that was clicked, and then the
                        // dialog is dismissed.
                        listener.onClick(v);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * Flips the checkbox and saves the new state under prefKey as the string "true" or
         * "false". HtmlHintCheckListener saves a boolean instead, so readers of the two keys must
         * use matching types.
         */
        static class CheckToggleListener implements View.OnClickListener {

            final MultiLineHintRunnable multiLineHintRunnable;
            final AppCompatCheckedTextView checkBox;

            CheckToggleListener(MultiLineHintRunnable multiLineHintRunnable,
                    AppCompatCheckedTextView checkBox) {
                this.multiLineHintRunnable = multiLineHintRunnable;
                this.checkBox = checkBox;
            }

            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());

                PreferenceStore.putStringPref(multiLineHintRunnable.context,
                        multiLineHintRunnable.prefKey, checkBox.isChecked() ? "true" : "false");

            }
        }
    }

    /**
     * Builds an HTML-capable hint with an optional lazily loaded picture and an optional don't-ask
     * checkbox tied to a boolean preference. Its three nested listeners share the captured fields
     * through a reference to this runnable.
     */
    static class HtmlHintRunnable implements Runnable {

        final Context context;
        final String dontAskKey;
        final String dontAskMessage;
        final OnCancelListener cancelListener;
        final Long pictureId;
        final String title;
        final String message;
        final String checkText;
        final String okText;
        final DialogInterface.OnDismissListener listener;

        HtmlHintRunnable(Context context, String dontAskKey, String dontAskMessage,
                OnCancelListener cancelListener, Long pictureId, String title, String message,
                String checkText, String okText, OnDismissListener listener) {

            this.context = context;
            this.dontAskKey = dontAskKey;
            this.dontAskMessage = dontAskMessage;
            this.cancelListener = cancelListener;
            this.pictureId = pictureId;
            this.title = title;
            this.message = message;
            this.checkText = checkText;
            this.okText = okText;
            this.listener = listener;
        }

        @Override
        public void run() {

            final Dialog dialog = new Dialog(context, theme);

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            try {
                dialog.show();
            } catch (Exception e) {
                logger.error("HTML hint", e);
                return;
            }
            dialog.setContentView(htmlHintLayout);
            dialog.setCancelable(true);
            // The back key and outside touches go through HtmlHintCancelListener, which may reset
            // the don't-ask preference before calling the caller's cancel listener.
            dialog.setOnCancelListener(new HtmlHintCancelListener(this));

            final StoreThumbView thumbImage = (StoreThumbView) dialog
                    .findViewById(R.id.imgThumb);
            // A null pictureId hides the thumbnail. Otherwise the view's existing
            // LazyPictureDrawable is reused when there is one, or a new one is created and loaded
            // by id.
            if (pictureId != null) {

                LazyPictureDrawable pd = thumbImage.getLazyPicture();
                if (pd == null) {
                    pd = new LazyPictureDrawable();
                }

                pd.loadByIdAndType(pictureId, 4);
                thumbImage.setImageDrawable(pd);
                thumbImage.setVisibility(View.VISIBLE);

                // When the thumbnail reports its size, the surrounding image_linear gets at least
                // that height, so the layout makes room once the picture arrives.
                thumbImage.setListener(new StoreThumbView.SizeListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {

                        LinearLayout imageLinearLayout = (LinearLayout) dialog
                                .findViewById(R.id.image_linear);

                        imageLinearLayout.setMinimumHeight(height);
                    }
                });

                // When ViewUtils.needsTilingFix returns true, the fix_tiling_bug container gets a
                // minimum height equal to the display width in pixels, read from the application's
                // resources rather than this dialog's context.
                if (ViewUtils.needsTilingFix(context)) {
                    LinearLayout fixTilingBugLinear = (LinearLayout) dialog
                            .findViewById(R.id.fix_tiling_bug);
                    fixTilingBugLinear
                            .setMinimumHeight(JHubApp.me.getResources().getDisplayMetrics().widthPixels);
                }

            } else {
                thumbImage.setVisibility(View.GONE);
            }

            TextView textTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
            textTitle.setText(title);

            // messages containing markup tags are rendered as HTML
            TextView textMessage = (TextView) dialog.findViewById(R.id.dialogpal_message);
            // The pattern matches a '<' and a '>' with any run between them, where quoted parts
            // may contain '>'. "Tap <b>here</b>" takes the HTML branch, while "a < b" has no
            // closing '>' and goes through TextFormatter. message must not be null because matcher
            // reads it.
            textMessage.setText(Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(message).find()
                    ? HtmlLinkText.fromHtml(context, message, 63)
                    : TextFormatter.format(message));

            // The checkbox row shows only when a preference key was given. Without a key the check
            // listener below cannot be reached by a tap.
            dialog.findViewById(R.id.lineCheckBox).setVisibility(dontAskKey == null ? View.GONE : View.VISIBLE);
            AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) dialog
                    .findViewById(R.id.checkDontAskAgain);
            if (checkText != null) {
                checkBox.setText(checkText);
            }

            checkBox.setOnClickListener(new HtmlHintCheckListener(this, checkBox));

            Button okButton = (Button) dialog.findViewById(android.R.id.button1);
            if (okText != null) {
                okButton.setText(okText);
            }

            okButton.setOnClickListener(new HtmlHintOkListener(this, dialog));

        }

        /**
         * When both a key and a message are set, cancelling writes false to the key, so a tick
         * made in this dialog does not survive a cancel. The caller's cancel listener is then
         * called.
         */
        static class HtmlHintCancelListener implements OnCancelListener {
            final HtmlHintRunnable htmlHintRunnable;

            HtmlHintCancelListener(HtmlHintRunnable runnable) {
                htmlHintRunnable = runnable;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                if (htmlHintRunnable.dontAskKey != null && htmlHintRunnable.dontAskMessage != null) {
                    PreferenceStore.putBooleanPref(htmlHintRunnable.context,
                            htmlHintRunnable.dontAskKey, false);
                }
                if (htmlHintRunnable.cancelListener != null) {
                    htmlHintRunnable.cancelListener.onCancel(dialog);
                }
            }
        }

        /**
         * Flips the checkbox and writes the new state as a boolean under dontAskKey, which is what
         * HtmlHintOkListener reads back.
         */
        static class HtmlHintCheckListener implements View.OnClickListener {
            final HtmlHintRunnable htmlHintRunnable;
            final AppCompatCheckedTextView checkBox;

            HtmlHintCheckListener(HtmlHintRunnable runnable, AppCompatCheckedTextView checkBox) {
                this.htmlHintRunnable = runnable;
                this.checkBox = checkBox;
            }

            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());

                PreferenceStore.putBooleanPref(htmlHintRunnable.context, htmlHintRunnable.dontAskKey,
                        checkBox.isChecked());
            }
        }

        /**
         * OK has three outcomes. With a key and a message set and the preference still false, it
         * shows the message as a toast and keeps the dialog open. Otherwise it calls the listener
         * and dismisses, or just dismisses. For example, an unticked box blocks OK until the user
         * ticks it and the preference becomes true.
         */
        static class HtmlHintOkListener implements View.OnClickListener {
            final HtmlHintRunnable htmlHintRunnable;
            final Dialog dialog;

            HtmlHintOkListener(HtmlHintRunnable runnable, Dialog dialog) {
                this.htmlHintRunnable = runnable;
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                if (htmlHintRunnable.dontAskKey != null
                        && htmlHintRunnable.dontAskMessage != null
                        && !PreferenceStore.getBooleanPref(htmlHintRunnable.context,
                                htmlHintRunnable.dontAskKey, false)) {

                    Toaster.makeText(htmlHintRunnable.context, htmlHintRunnable.dontAskMessage,
                            Toast.LENGTH_SHORT).show();

                } else if (htmlHintRunnable.listener != null) {
                    htmlHintRunnable.listener.onDismiss(dialog);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    /** Tells the user a long job (an upload) finished: the default notification sound plays. */
    public static void notifyCompleted(Context context) {
        // getRingtone can return null for a URI it cannot resolve. The check then skips playback
        // without an error, and the sound otherwise plays once.
        android.media.Ringtone tone = android.media.RingtoneManager.getRingtone(context,
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
        if (tone != null)
            tone.play();
    }
}
