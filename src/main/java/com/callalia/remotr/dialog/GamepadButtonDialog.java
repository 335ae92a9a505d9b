/*
 * Builds a single-choice dialog listing twelve gamepad controls and passes each pick to a bind
 * listener, along with the item labels, the context and the gamepad manager.
 */
package com.callalia.remotr.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.callalia.remotr.R;
import com.callalia.remotr.gamepad.GamepadManager;

public final class GamepadButtonDialog {

    public static AlertDialog.Builder createGamepadDialog(Context context, GamepadManager gamepadManager) {

        // The listener receives this same array, so the order and labels here are what it sees at
        // each position.
        String[] items = { context.getString(R.string.dpad),
                context.getString(R.string.abxy_buttons),
                context.getString(R.string.left_stick),
                context.getString(R.string.right_stick),
                context.getString(R.string.lb),
                context.getString(R.string.rb),
                context.getString(R.string.lt),
                context.getString(R.string.rt),
                context.getString(R.string.left_stick_button),
                context.getString(R.string.right_stick_button),
                context.getString(R.string.start),
                context.getString(R.string.back_button),};

        // Checked index 0 pre-selects the first entry when the dialog opens.
        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new com.callalia.remotr.gamepad.dialog.GamepadBindListener(items, context, gamepadManager));

    }
}
