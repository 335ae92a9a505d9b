/*
 * Builds a message dialog whose only button closes it.
 */
package com.callalia.remotr.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.callalia.remotr.R;

public final class DismissDialog {

    public static AlertDialog.Builder createDismissDialog(Context context) {
        // Returns the builder without showing it, so the caller creates and shows the dialog.
        return new AlertDialog.Builder(context)
                .setMessage(R.string.dialog_text)
                .setNegativeButton(android.R.string.ok, new DismissListener());
    }

    /**
     * Dismisses whichever dialog it is attached to and ignores the button index, so it works for
     * any button.
     */
    static final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }
}
