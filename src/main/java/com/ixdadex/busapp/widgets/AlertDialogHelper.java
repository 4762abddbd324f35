package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Error dialogs with a single OK button.
 */
public class AlertDialogHelper {

    public static void showErrorDialog(Activity activity, String title, String message) {
        showErrorDialog(activity, title, message, null);
    }

    /**
     * onOk runs when OK is pressed. With a listener the dialog cannot be cancelled, so the
     * listener always runs before the dialog goes away.
     */
    public static void showErrorDialog(Activity activity, String title, String message,
                                       DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, onOk)
                .setCancelable(onOk == null)
                .show();
    }
}
