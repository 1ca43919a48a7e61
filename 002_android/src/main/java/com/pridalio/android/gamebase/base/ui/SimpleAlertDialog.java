/*
 * Shows an alert dialog with a title, a message and up to two buttons. Each shorter show overload
 * fills in defaults and passes on to a longer one, ending at the nine-argument overload. That
 * overload builds the dialog and shows it on the context's main thread, whichever thread called
 * it.
 */
package com.pridalio.android.gamebase.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SimpleAlertDialog {

    private static final String TAG = "SimpleAlertDialog";

    private static final String RESOURCE_POSITIVE_BUTTON_NAME = "gamebase_alert_dialog_positive_button";

    public static void show(
                             @NonNull Context context,
                             @NonNull String title,
                             @NonNull String message) {
        // Defaults to cancelable, so the back key can dismiss the dialog and trigger cancellation
        // instead of a button.
        show(context, title, message, true);
    }

    public static void show(
                             @NonNull Context context,
                             @NonNull String title,
                             @NonNull String message,
                             boolean cancelable) {
        // With a null listener, pressing the single button only dismisses the dialog.
        show(context, title, message, null, cancelable);
    }

    public static void show(
                             @NonNull Context context,
                             @NonNull String title,
                             @NonNull String message,
                             @Nullable DialogInterface.OnClickListener okClickListener,
                             boolean cancelable) {
        String buttonText;

        try {
            // The platform's own OK string is used so the button label follows the device
            // language.
            buttonText = context.getResources().getString(android.R.string.ok);
        } catch (Resources.NotFoundException e) {
            // If the lookup throws, a fixed English label keeps the dialog showable.
            buttonText = "OK";
        }

        // The negative text, its listener and the cancel listener are all null, so only the
        // positive button is added.
        show(context, title, message, buttonText, okClickListener, null, null, null, cancelable);
    }

    public static void show(
                             @NonNull Context context,
                             @NonNull String title,
                             @NonNull String message,
                             @Nullable String positiveText,
                             @Nullable DialogInterface.OnClickListener positiveClickListener,
                             boolean cancelable) {
        // Same single-button result as above, but the caller chooses the label and its action.
        show(context, title, message, positiveText, positiveClickListener, null, null, null, cancelable);
    }

    /**
     * Show.
     *
     * @param context       The context.
     * @param title         The title.
     * @param message       The message.
     * @param positiveText  The positive button text.
     * @param okClickListener The ok click listener.
     * @param negativeText  The negative button text.
     * @param noClickListener The no click listener.
     * @param cancelable    The cancelable.
     */
    public static void show(
                            @NonNull final Context context,
                            @NonNull final String title,
                            @NonNull final String message,
                            @Nullable final String positiveText,
                            @Nullable final DialogInterface.OnClickListener okClickListener,
                            @Nullable final String negativeText,
                            @Nullable final DialogInterface.OnClickListener noClickListener,
                            boolean cancelable) {
        // No cancel listener is set, so a back-key cancel of a cancelable dialog dismisses it
        // without calling any caller code.
        show(context, title, message, positiveText, okClickListener, negativeText, noClickListener, null, cancelable);
    }

    /**
     * Show.
     *
     * @param context       The context.
     * @param title         The title.
     * @param message       The message.
     * @param positiveText  The positive button text.
     * @param okClickListener The ok click listener.
     * @param negativeText  The negative button text.
     * @param noClickListener The no click listener.
     * @param cancelListener The cancel listener.
     * @param cancelable    The cancelable.
     */
    public static void show(
                            @NonNull final Context context,
                            @NonNull final String title,
                            @NonNull final String message,
                            @Nullable final String positiveText,
                            @Nullable final DialogInterface.OnClickListener okClickListener,
                            @Nullable final String negativeText,
                            @Nullable final DialogInterface.OnClickListener noClickListener,
                            @Nullable final DialogInterface.OnCancelListener cancelListener,
                            boolean cancelable) {
        // Building and showing are wrapped in one runnable so the whole sequence can be moved to
        // the UI thread in a single step.
        Runnable runnable = () -> {
            Dialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText, okClickListener)
                    .setNegativeButton(negativeText, noClickListener)
                    .setOnCancelListener(cancelListener)
                    .setCancelable(cancelable)
                    .create();
            alertDialog.show();
        };

        // A thread with no looper has a null myLooper, which never equals the main looper, so such
        // callers also take the posting path.
        if (Looper.myLooper() != context.getMainLooper()) {
            Handler handler = new Handler(context.getMainLooper());
            // The post is asynchronous: this method returns before the dialog exists, so callers
            // cannot rely on it being visible yet.
            handler.post(runnable);
        } else {
            // Already on the main thread, so the dialog is built and shown before show returns.
            runnable.run();
        }
    }
}
