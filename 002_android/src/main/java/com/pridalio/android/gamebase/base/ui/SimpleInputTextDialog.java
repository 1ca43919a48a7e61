package com.pridalio.android.gamebase.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Alert dialog whose content view is a single EditText. Like SimpleAlertDialog, it is always shown
 * on the context's main thread.
 */
public class SimpleInputTextDialog {

    private static final String TAG = "SimpleInputTextDialog";

    /**
     * Show.
     *
     * @param context     The context.
     * @param title       The title.
     * @param message     The message.
     * @param textConfirm The text confirm.
     * @param onConfirm   The on confirm.
     * @param textCancel  The text cancel.
     * @param onCancel    The on cancel.
     */
    public static void show(
                            @NonNull final Context context,
                            @NonNull final String title,
                            @NonNull final String message,
                            @Nullable final String textConfirm,
                            @Nullable final OnClickListener onConfirm,
                            @Nullable final String textCancel,
                            @Nullable final DialogInterface.OnClickListener onCancel) {
        // The confirm lambda captures this same EditText so the callback can read what the user
        // typed.
        final EditText editText = new EditText(context);

        show(
                context,
                title,
                message,
                editText,
                textConfirm,
                (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.onClick(dialog, editText);
                    }
                },
                textCancel,
                onCancel,
                null,
                true);
    }

    /**
     * Show.
     *
     * @param context      The context.
     * @param title        The title.
     * @param message      The message.
     * @param editText     The edit text.
     * @param textConfirm  The text confirm.
     * @param onConfirm    The on confirm.
     * @param textCancel   The text cancel.
     * @param onCancel     The on cancel.
     * @param cancelListener The cancel listener of the dialog.
     * @param isCancelable The is cancelable.
     */
    public static void show(
                            @NonNull final Context context,
                            @NonNull final String title,
                            @NonNull final String message,
                            @NonNull final EditText editText,
                            @Nullable final String textConfirm,
                            @Nullable final DialogInterface.OnClickListener onConfirm,
                            @Nullable final String textCancel,
                            @Nullable final DialogInterface.OnClickListener onCancel,
                            @Nullable final DialogInterface.OnCancelListener cancelListener,
                            final boolean isCancelable) {
        Runnable runnable = () -> {
            final Dialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(editText)
                    .setPositiveButton(textConfirm, onConfirm)
                    .setNegativeButton(textCancel, onCancel)
                    .setOnCancelListener(cancelListener)
                    .setCancelable(isCancelable)
                    .create();

            alertDialog.show();
        };

        // Off the UI thread the work is posted to the main looper, so show returns before the
        // dialog is visible.
        if (Looper.myLooper() != context.getMainLooper()) { // If not UI thread
            android.os.Handler handler = new android.os.Handler(context.getMainLooper());

            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Confirm callback that also receives the input field.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialog, EditText editText);
    }
}
