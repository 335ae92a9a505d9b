/*
 * Handles a pick in the mode list for a stick-like control. It shows the button overlay whose
 * number equals the chosen joystick type, then queues an achievement point and closes the dialog.
 * The localized arrows and WASD strings, which DpadModeListener turns into pointer overlays 0 and
 * 1, become button overlays 2 and 3 here.
 */
package com.callalia.remotr.gamepad.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.callalia.remotr.R;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.gamepad.GamepadManager;

/**
 * Maps a mode item to a button overlay type. It uses the same numbers MouseModeDialog passes to
 * setJoystickType: 2 and 3 for arrows and WASD, and 4 to 7 for the mouse modes.
 */
public final class MouseModeListener implements DialogInterface.OnClickListener {

        final String[] items;
        final Context context;
        final GamepadManager gamepadManager;

        public MouseModeListener(String[] items, Context context, GamepadManager gamepadManager) {
            this.items = items;
            this.context = context;
            this.gamepadManager = gamepadManager;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // An item matching none of these strings shows no overlay, but the achievement is
            // still queued and the dialog still closes.
            if (items[position].equals(context.getResources().getString(R.string.arrows))) {
                gamepadManager.showButtonOverlay(2);
            } else if (items[position].equals(context.getResources().getString(R.string.wasd))) {
                gamepadManager.showButtonOverlay(3);
            } else if (items[position].equals(context.getResources().getString(R.string.mouse_move))) {
                // Types 4 to 7 follow the order of the mouse_move labels: plain movement first,
                // then with the left, middle and right button.
                gamepadManager.showButtonOverlay(4);
            } else if (items[position].equals(context.getResources().getString(R.string.mouse_move_plus_left_button))) {
                gamepadManager.showButtonOverlay(5);
            } else if (items[position].equals(context.getResources().getString(R.string.mouse_move_plus_middle_button))) {
                gamepadManager.showButtonOverlay(6);
            } else if (items[position].equals(context.getResources().getString(R.string.mouse_move_plus_right_button))) {
                gamepadManager.showButtonOverlay(7);
            } else if (items[position].equals(context.getResources().getString(R.string.custom_button))) {
                // The custom item passes -1, which is also the type GamepadController.load gives a
                // stick or hat whose type is missing from the saved bundle.
                gamepadManager.showButtonOverlay(-1);
            }

            // Queue the achievement update, if one could be built
            AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(context, "MASTER_BUILDER");
            if (request != null) {
                RequestQueueHolder.getRequestQueue(context.getApplicationContext()).add(request);
            }

            // Dismissal happens on every path, after any request has been queued.
            dialogInterface.dismiss();
        }

}
