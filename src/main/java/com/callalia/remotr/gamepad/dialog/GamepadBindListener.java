package com.callalia.remotr.gamepad.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.callalia.remotr.R;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.gamepad.GamepadManager;

/**
 * Maps a pad control to an overlay. The d-pad and ABXY get pointer overlays, the sticks get button
 * overlays 0 and 1, and single buttons get text overlays with their label and a code from -4 to
 * -11.
 */
public final class GamepadBindListener implements DialogInterface.OnClickListener {

        final String[] val$items;
        final Context val$context;
        final GamepadManager val$gamepadManager;

        public GamepadBindListener(String[] items, Context context, GamepadManager gamepadManager) {
            val$items = items;
            val$context = context;
            val$gamepadManager = gamepadManager;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            if (val$items[position].equals(val$context.getString(R.string.dpad))) {
                // The d-pad uses pointer type 3 and ABXY uses type 2, the reverse of their list
                // order.
                val$gamepadManager.showPointerOverlay(3);
            } else if (val$items[position].equals(val$context.getString(R.string.abxy_buttons))) {
                val$gamepadManager.showPointerOverlay(2);
            } else if (val$items[position].equals(val$context.getString(R.string.left_stick))) {
                val$gamepadManager.showButtonOverlay(0);
            } else if (val$items[position].equals(val$context.getString(R.string.right_stick))) {
                val$gamepadManager.showButtonOverlay(1);
            } else if (val$items[position].equals(val$context.getString(R.string.lb))) {
                // Codes -4 to -11 are ones GamepadButtonHandler turns into state changes. For
                // example, -4 sets flag 0x0100 and -6 sets the left trigger.
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.lb), -4, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.rb))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.rb), -5, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.lt))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.lt), -6, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.rt))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.rt), -7, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.left_stick_button))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.left_stick_button), -8, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.right_stick_button))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.right_stick_button), -9, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.start))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.start), -10, 0);
            } else if (val$items[position].equals(val$context.getString(R.string.back_button))) {
                val$gamepadManager.showTextOverlay(val$context.getString(R.string.back_button), -11, 0);
            }

            // Queue the achievement update, if one could be built
            AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(val$context.getApplicationContext(), "MASTER_BUILDER");
            if (request != null) {
                RequestQueueHolder.getRequestQueue(val$context.getApplicationContext()).add(request);
            }

            // Dismissal and the achievement request happen whichever item was picked.
            dialogInterface.dismiss();
        }

}
