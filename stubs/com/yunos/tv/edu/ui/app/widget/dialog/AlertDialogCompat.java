/*
 * Stand-in for the app's base library: its alert dialog, with a message setter for the
 * install-confirm variant. Everything else is the platform AlertDialog.
 */
package com.yunos.tv.edu.ui.app.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogCompat extends AlertDialog {

    public AlertDialogCompat(Context context) {
        super(context);
    }

    /** Sets the message of an install confirmation; shown like any other message. */
    public void setInstallMessage(CharSequence message) {
        setMessage(message);
    }
}
