/*
 * Shows a kickout alert as a dialog that cannot be cancelled, with its title, message, button text
 * and stamp taken from intent extras. Pressing the button dismisses the dialog and finishes the
 * activity, and the back key does nothing. When the activity is destroyed, by the button or by the
 * system, it dismisses the dialog and reports its stamp to KickoutObservable.
 */
package com.pridalio.android.gamebase.serverpush.kickout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.pridalio.android.gamebase.base.log.Logger;

public class KickoutAlertActivity extends Activity {
    
    private String stamp;
    private AlertDialog alertDialog;
    
    /**
     * The observable singleton may be absent, so the report is skipped; the stamp is null if the
     * intent carried none.
     */
    private void reportClosed() {
        if (KickoutObservable.getInstance() != null) {
            KickoutObservable.getInstance().onAlertClosed(stamp);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

        alertDialog =  builder.create();
        alertDialog.show();
    }
    
    /**
     * Left empty so back cannot close the alert, leaving the dialog's button as the only way out.
     */
    @Override
    public void onBackPressed() {

    }
    
    @Override
    protected void onDestroy() {
        Logger.d("KickoutAlertActivity", "Kickout Alert Activity is destroyed.");

        // Dismissed so a dialog still showing does not leak its window once the activity is gone.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        
        // Reporting here covers every way the activity can end, not only the button press.
        reportClosed();
        super.onDestroy();
    }
}
