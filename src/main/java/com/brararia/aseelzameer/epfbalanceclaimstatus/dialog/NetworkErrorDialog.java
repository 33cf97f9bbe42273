/*
 * Shows an alert with the network_error message over the given activity. Its OK button has no
 * listener, so pressing it only dismisses the dialog.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.brararia.aseelzameer.epfbalanceclaimstatus.R;

public class NetworkErrorDialog {

    private final Activity activity;

    public NetworkErrorDialog(Activity activity) {
        this.activity = activity;
    }

    // callers include AsyncTask.doInBackground, so the dialog is always shown on the UI thread
    public void showDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built on every call, so repeated failures show one dialog each.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.network_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
