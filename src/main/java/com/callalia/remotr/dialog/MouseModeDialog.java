/*
 * Builds a single-choice dialog that switches a JoystickController between mouse-movement modes
 * and direction-key modes. A pick is matched by its label text to a joystick type number and
 * applied at once, then the dialog closes.
 */
package com.callalia.remotr.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.callalia.remotr.R;
import com.callalia.remotr.controls.JoystickController;

public final class MouseModeDialog {

    /**
     * Index 0 is checked when the dialog opens, so mouse move looks selected even though nothing
     * is applied until a tap.
     */
    public static AlertDialog.Builder createMouseModeDialog(Context context, JoystickController joystick) {
        // Prepare items will be used for dialog
        String[] items = {
                context.getResources().getString(R.string.mouse_move),
                context.getResources().getString(R.string.mouse_move_plus_left_button),
                context.getResources().getString(R.string.mouse_move_plus_middle_button),
                context.getResources().getString(R.string.mouse_move_plus_right_button),
                context.getResources().getString(R.string.arrows),
                context.getResources().getString(R.string.wasd)};

        // Build the dialog
        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new AlertDialog.OnClickListener() {
                    // The anonymous listener captures items, context and joystick, so those must
                    // stay effectively final.
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // With no joystick, a tap only closes the dialog and changes nothing.
                        if (joystick != null) {
                            // Type numbers follow the label, not the list position. For example,
                            // the first item, mouse move, sets 4, while arrows, listed fifth, sets
                            // 2.
                            if (items[item].equals(context.getResources().getString(R.string.arrows))) {
                                joystick.setJoystickType(2);
                            } else if (items[item].equals(context.getResources().getString(R.string.wasd))) {
                                joystick.setJoystickType(3);
                            } else if (items[item].equals(context.getResources().getString(R.string.mouse_move))) {
                                joystick.setJoystickType(4);
                            } else if (items[item].equals(context.getResources().getString(R.string.mouse_move_plus_left_button))) {
                                joystick.setJoystickType(5);
                            } else if (items[item].equals(context.getResources().getString(R.string.mouse_move_plus_middle_button))) {
                                joystick.setJoystickType(6);
                            } else if (items[item].equals(context.getResources().getString(R.string.mouse_move_plus_right_button))) {
                                joystick.setJoystickType(7);
                            } else if (items[item].equals(context.getResources().getString(R.string.custom_button))) {
                                joystick.setJoystickType(-1);
                            }
                        }
                        // The dialog closes on every tap, so each choice is one immediate action.
                        dialog.dismiss();
                    }
                });
    }
}
