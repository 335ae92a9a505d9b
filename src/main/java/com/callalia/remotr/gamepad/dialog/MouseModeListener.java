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

        final String[] val$items;
        final Context val$context;
        final GamepadManager val$gamepadManager;

        public MouseModeListener(String[] items, Context context, GamepadManager gamepadManager) {
            val$items = items;
            val$context = context;
            val$gamepadManager = gamepadManager;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // An item matching none of these strings shows no overlay, but the achievement is
            // still queued and the dialog still closes.
            if (val$items[position].equals(val$context.getResources().getString(R.string.arrows))) {
                val$gamepadManager.showButtonOverlay(2);
            } else if (val$items[position].equals(val$context.getResources().getString(R.string.wasd))) {
                val$gamepadManager.showButtonOverlay(3);
            } else if (val$items[position].equals(val$context.getResources().getString(R.string.mouse_move))) {
                val$gamepadManager.showButtonOverlay(4);
            } else if (val$items[position].equals(val$context.getResources().getString(R.string.mouse_move_plus_left_button))) {
                val$gamepadManager.showButtonOverlay(5);
            } else if (val$items[position].equals(val$context.getResources().getString(R.string.mouse_move_plus_middle_button))) {
                val$gamepadManager.showButtonOverlay(6);
            } else if (val$items[position].equals(val$context.getResources().getString(R.string.mouse_move_plus_right_button))) {
                val$gamepadManager.showButtonOverlay(7);
            } else if (val$items[position].equals(val$context.getResources().getString(R.string.custom_button))) {
                val$gamepadManager.showButtonOverlay(-1);
            }

            // Queue the achievement update, if one could be built
            AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(val$context, "MASTER_BUILDER");
            if (request != null) {
                RequestQueueHolder.getRequestQueue(val$context.getApplicationContext()).add(request);
            }

            // Dismissal happens on every path, after any request has been queued.
            dialogInterface.dismiss();
        }

}
