/*
 * Handles a pick in the pad-control list by showing the overlay that control needs, then queues an
 * achievement point and closes the dialog. Each branch compares the picked text with one localized
 * label, so only the label's exact text selects a branch, and unmatched text shows nothing. The
 * button codes are the same ones GamepadController.xInputCode gives the physical L1 to SELECT
 * keys, so an on-screen button and a pad button reach GamepadButtonHandler with the same value.
 */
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

        final String[] items;
        final Context context;
        final GamepadManager gamepadManager;

        public GamepadBindListener(String[] items, Context context, GamepadManager gamepadManager) {
            this.items = items;
            this.context = context;
            this.gamepadManager = gamepadManager;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // Position only selects the text, and the text selects the branch, so the items may be
            // in any order but must use these resource strings.
            if (items[position].equals(context.getString(R.string.dpad))) {
                // The d-pad uses pointer type 3 and ABXY uses type 2, the reverse of their list
                // order.
                gamepadManager.showPointerOverlay(3);
            } else if (items[position].equals(context.getString(R.string.abxy_buttons))) {
                gamepadManager.showPointerOverlay(2);
            } else if (items[position].equals(context.getString(R.string.left_stick))) {
                // The left stick gets button overlay 0 and the right stick 1, the same joystick
                // types GamepadController gives its own left and right sticks.
                gamepadManager.showButtonOverlay(0);
            } else if (items[position].equals(context.getString(R.string.right_stick))) {
                gamepadManager.showButtonOverlay(1);
            } else if (items[position].equals(context.getString(R.string.lb))) {
                // Codes -4 to -11 are ones GamepadButtonHandler turns into state changes. For
                // example, -4 sets flag 0x0100 and -6 sets the left trigger.
                gamepadManager.showTextOverlay(context.getString(R.string.lb), -4, 0);
            } else if (items[position].equals(context.getString(R.string.rb))) {
                // lb -4 and rb -5 match L1 and R1 in GamepadController.xInputCode; each text
                // overlay shows its own label and passes 0 as the last argument.
                gamepadManager.showTextOverlay(context.getString(R.string.rb), -5, 0);
            } else if (items[position].equals(context.getString(R.string.lt))) {
                // lt -6 and rt -7 match the L2 and R2 key codes in xInputCode.
                gamepadManager.showTextOverlay(context.getString(R.string.lt), -6, 0);
            } else if (items[position].equals(context.getString(R.string.rt))) {
                gamepadManager.showTextOverlay(context.getString(R.string.rt), -7, 0);
            } else if (items[position].equals(context.getString(R.string.left_stick_button))) {
                // Stick clicks -8 and -9 match THUMBL and THUMBR in xInputCode.
                gamepadManager.showTextOverlay(context.getString(R.string.left_stick_button), -8, 0);
            } else if (items[position].equals(context.getString(R.string.right_stick_button))) {
                gamepadManager.showTextOverlay(context.getString(R.string.right_stick_button), -9, 0);
            } else if (items[position].equals(context.getString(R.string.start))) {
                // Start -10 and back -11 match START and SELECT in xInputCode.
                gamepadManager.showTextOverlay(context.getString(R.string.start), -10, 0);
            } else if (items[position].equals(context.getString(R.string.back_button))) {
                gamepadManager.showTextOverlay(context.getString(R.string.back_button), -11, 0);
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
