/*
 * Builds a plain list dialog offering arrows or WASD, and hands each tap to a listener that also
 * holds the gamepad manager.
 */
package com.callalia.remotr.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.callalia.remotr.R;
import com.callalia.remotr.gamepad.GamepadManager;

public final class ArrowsWasdDialog {

    public static AlertDialog.Builder createArrowsWasdDialog(Context context, GamepadManager gamepadManager) {

        String[] items = {context.getString(R.string.arrows), context.getString(R.string.wasd)};

        // setItems gives a list without radio buttons, and the caller still has to create and show
        // the returned builder.
        return new AlertDialog.Builder(context)
                .setItems(items, new com.callalia.remotr.gamepad.dialog.DpadModeListener(items, context, gamepadManager));
    }
}
