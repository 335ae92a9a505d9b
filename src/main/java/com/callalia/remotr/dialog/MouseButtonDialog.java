/*
 * Builds single-choice dialogs for picking a mouse action. One overload lists six entries and
 * passes picks to a listener that holds the gamepad manager. The other lists five entries and uses
 * MouseCodeListener to bind a given key on a ControllerMapper to a numeric code string. Those
 * strings, -1, -2, -3, -20 and -21, are the same codes that MouseButtonHandler acts on.
 */
package com.callalia.remotr.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.callalia.remotr.R;
import com.callalia.remotr.gamepad.ControllerMapper;
import com.callalia.remotr.gamepad.GamepadManager;

public final class MouseButtonDialog {

    public static AlertDialog.Builder createMouseDialog(Context context, GamepadManager gamepadManager) {

        String[] items = { context.getString(R.string.left_mouse_button),
                context.getString(R.string.right_mouse_button),
                context.getString(R.string.middle_mouse_button),
                context.getString(R.string.mouse_wheel_forward),
                context.getString(R.string.mouse_wheel_backward),
                context.getString(R.string.mouse_bundle)};

        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new com.callalia.remotr.gamepad.dialog.MouseButtonListener(items, context, gamepadManager));

    }

    /**
     * Unlike the first overload, this list has no bundle entry, so every item has a code to bind.
     */
    public static AlertDialog.Builder createMouseDialog(Context context, String key, ControllerMapper controllerMapper) {

        String[] items = { context.getString(R.string.left_mouse_button),
                context.getString(R.string.right_mouse_button),
                context.getString(R.string.middle_mouse_button),
                context.getString(R.string.mouse_wheel_forward),
                context.getString(R.string.mouse_wheel_backward)};

        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new MouseCodeListener(items, context, controllerMapper, key));
    }

    /**
     * Keeps the labels and the target key so that a tap becomes a single bind call on the mapper.
     */
    static final class MouseCodeListener implements DialogInterface.OnClickListener {

        final String[] items;
        final Context context;
        final ControllerMapper controllerMapper;
        final String key;

        MouseCodeListener(String[] items, Context context, ControllerMapper controllerMapper, String key) {
            this.items = items;
            this.context = context;
            this.controllerMapper = controllerMapper;
            this.key = key;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // Matching compares label text rather than position, so reordering items does not
            // change the mapping. If two labels were translated to the same text, the earlier
            // branch would win.
            if (items[position].equals(context.getString(R.string.left_mouse_button))) {
                controllerMapper.bind(key, "-1");
            } else if (items[position].equals(context.getString(R.string.right_mouse_button))) {
                controllerMapper.bind(key, "-2");
            } else if (items[position].equals(context.getString(R.string.middle_mouse_button))) {
                controllerMapper.bind(key, "-3");
            } else if (items[position].equals(context.getString(R.string.mouse_wheel_forward))) {
                controllerMapper.bind(key, "-20");
            } else if (items[position].equals(context.getString(R.string.mouse_wheel_backward))) {
                controllerMapper.bind(key, "-21");
            }
            // Dismisses even when no label matched, in which case nothing is bound.
            dialogInterface.dismiss();
        }

    }
}
