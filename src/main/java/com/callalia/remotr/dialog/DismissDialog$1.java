package com.callalia.remotr.dialog;

import android.content.DialogInterface;

/**
 * Shared close action that dismisses whichever dialog was clicked and ignores the button index.
 */
public final class DismissDialog$1 implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
