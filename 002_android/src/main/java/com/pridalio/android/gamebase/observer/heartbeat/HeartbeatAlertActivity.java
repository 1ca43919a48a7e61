/*
 * Shows a heartbeat alert as a dialog that cannot be cancelled, with its title, message, button
 * text and stamp taken from intent extras. Pressing the button dismisses the dialog and finishes
 * the activity, and the back key is ignored. When the activity is destroyed, for whatever reason,
 * it dismisses the dialog and reports its stamp to HeartbeatObservable. The observable can then
 * tell which alert closed.
 */
package com.pridalio.android.gamebase.observer.heartbeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.log.Logger;

public class HeartbeatAlertActivity extends Activity {

    private String stamp;
    private AlertDialog alertDialog;

    /**
     * The observable singleton may be absent, so the report is skipped rather than dereferencing
     * null; the stamp may be null if the intent carried none.
     */
    private void reportClosed() {
        if (HeartbeatObservable.getInstance() != null) {
            HeartbeatObservable.getInstance().onAlertClosed(stamp);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("alertTitle");
        String message = intent.getStringExtra("alertMessage");
        String btnText = intent.getStringExtra("alertButtonText");
        stamp = intent.getStringExtra("stamp");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnText, (dialog, which) -> {
                    dialog.dismiss();

                    finish();
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed so the dialog's button is the only way the user can close the alert.
        return;
    }

    @Override
    protected void onDestroy() {
        Logger.d("HeartbeatAlertActivity", "Heartbeat Alert Activity is destroyed.");

        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here first.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Reporting from onDestroy rather than from the button covers both a button press and the
        // system destroying the activity.
        reportClosed();
        super.onDestroy();

    }

}
