/*
 * Handles a pick in the mouse-button list. Each mouse item shows a text overlay carrying a
 * negative code, and the bundle item shows pointer overlay 4; every pick then queues an
 * achievement point and closes the dialog. These negative codes are in the range that
 * GamepadController.send passes to MouseButtonHandler when a stored binding starts with a minus
 * sign.
 */
package com.callalia.remotr.gamepad.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.callalia.remotr.R;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.gamepad.GamepadManager;

/**
 * Maps each mouse item to the codes MouseButtonHandler reads: -1 left, -2 right, -3 middle, -20
 * wheel forward, -21 wheel backward.
 */
public final class MouseButtonListener implements DialogInterface.OnClickListener {

        final String[] items;
        final Context context;
        final GamepadManager gamepadManager;

        public MouseButtonListener(String[] items, Context context, GamepadManager gamepadManager) {
            this.items = items;
            this.context = context;
            this.gamepadManager = gamepadManager;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // Branches compare localized text, so the items must come from these string resources;
            // a pick that matches none of them shows nothing.
            if (items[position].equals(context.getString(R.string.left_mouse_button))) {
                // Mouse buttons pass a null label, while the gamepad buttons pass their own text.
                gamepadManager.showTextOverlay(null, -1, 0);
            } else if (items[position].equals(context.getString(R.string.right_mouse_button))) {
                gamepadManager.showTextOverlay(null, -2, 0);
            } else if (items[position].equals(context.getString(R.string.middle_mouse_button))) {
                gamepadManager.showTextOverlay(null, -3, 0);
            } else if (items[position].equals(context.getString(R.string.mouse_wheel_forward))) {
                // The wheel codes -20 and -21 sit apart from the button codes -1 to -3 and from
                // the gamepad codes -4 to -19 that GamepadController.xInputCode uses.
                gamepadManager.showTextOverlay(null, -20, 0);
            } else if (items[position].equals(context.getString(R.string.mouse_wheel_backward))) {
                gamepadManager.showTextOverlay(null, -21, 0);
            } else if (items[position].equals(context.getString(R.string.mouse_bundle))) {
                // The bundle is the one item that uses a pointer overlay, type 4, instead of a
                // text overlay.
                gamepadManager.showPointerOverlay(4);
            }

            // Queue the achievement update, if one could be built
            AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(context.getApplicationContext(), "MASTER_BUILDER");
            if (request != null) {
                RequestQueueHolder.getRequestQueue(context.getApplicationContext()).add(request);
            }

            // Dismissal and the achievement request happen whichever item was picked.
            dialogInterface.dismiss();
        }

}
