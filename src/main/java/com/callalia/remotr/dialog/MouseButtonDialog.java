package com.callalia.remotr.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.callalia.remotr.R;
import com.callalia.remotr.gamepad.ControllerMapper;
import com.callalia.remotr.gamepad.GamepadManager;

public final class MouseButtonDialog {

    /**
     * Overlay variant with six items. The last one, the mouse bundle, shows a pointer overlay
     * instead of a single button.
     */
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
     * Binding variant. It binds key to a single mouse code, so it offers only the five button and
     * wheel items and omits the bundle.
     */
    public static AlertDialog.Builder createMouseDialog(Context context, String key, ControllerMapper controllerMapper) {

        String[] items = { context.getString(R.string.left_mouse_button),
                context.getString(R.string.right_mouse_button),
                context.getString(R.string.middle_mouse_button),
                context.getString(R.string.mouse_wheel_forward),
                context.getString(R.string.mouse_wheel_backward)};

        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new MouseButtonDialog$2(items, context, controllerMapper, key));
    }
}
