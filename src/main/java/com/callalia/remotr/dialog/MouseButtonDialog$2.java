package com.callalia.remotr.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.callalia.remotr.R;
import com.callalia.remotr.gamepad.ControllerMapper;

/**
 * Binds the stored key to a mouse code written as a string. The values match the ints
 * MouseButtonHandler handles: "-1" is left, "-21" is wheel backward.
 */
public final class MouseButtonDialog$2 implements DialogInterface.OnClickListener {

        final String[] val$items;
        final Context val$context;
        final ControllerMapper val$controllerMapper;
        final String val$key;

        public MouseButtonDialog$2(String[] items, Context context, ControllerMapper controllerMapper, String key) {
            val$items = items;
            val$context = context;
            val$controllerMapper = controllerMapper;
            val$key = key;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // Matching is by text. An item matching none of these strings binds nothing, and the
            // dialog still closes.
            if (val$items[position].equals(val$context.getString(R.string.left_mouse_button))) {
                val$controllerMapper.bind(val$key, "-1");
            } else if (val$items[position].equals(val$context.getString(R.string.right_mouse_button))) {
                val$controllerMapper.bind(val$key, "-2");
            } else if (val$items[position].equals(val$context.getString(R.string.middle_mouse_button))) {
                val$controllerMapper.bind(val$key, "-3");
            } else if (val$items[position].equals(val$context.getString(R.string.mouse_wheel_forward))) {
                val$controllerMapper.bind(val$key, "-20");
            } else if (val$items[position].equals(val$context.getString(R.string.mouse_wheel_backward))) {
                val$controllerMapper.bind(val$key, "-21");
            }
            dialogInterface.dismiss();
        }

}
