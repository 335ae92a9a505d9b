/*
 * Handles a pick in the arrows/WASD list. It shows pointer overlay 0 or 1, queues one
 * "MASTER_BUILDER" achievement point when a token is stored, then closes the dialog.
 */
package com.callalia.remotr.gamepad.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.callalia.remotr.R;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.gamepad.GamepadManager;

/**
 * Click listener for the arrows/WASD list. It holds the same items array the builder shows, so
 * position indexes it directly.
 */
public final class DpadModeListener implements DialogInterface.OnClickListener {

        final String[] items;
        final Context context;
        final GamepadManager gamepadManager;

        public DpadModeListener(String[] items, Context context, GamepadManager gamepadManager) {
            this.items = items;
            this.context = context;
            this.gamepadManager = gamepadManager;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int position) {
            // Matching is by localized text. An item matching neither string shows no overlay but
            // still queues the achievement and dismisses.
            if (items[position].equals(context.getString(R.string.arrows))) {
                // Arrows give pointer type 0 and WASD type 1, while MouseModeListener turns the
                // same two strings into button overlays 2 and 3.
                gamepadManager.showPointerOverlay(0);
            } else if (items[position].equals(context.getString(R.string.wasd))) {
                gamepadManager.showPointerOverlay(1);
            }

            // Queue the achievement update, if one could be built
            AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(context.getApplicationContext(), "MASTER_BUILDER");
            if (request != null) {
                // The request's listener is empty, so nothing comes back to this dialog.
                RequestQueueHolder.getRequestQueue(context.getApplicationContext()).add(request);
            }

            // Dismissal runs on every path, whether or not an overlay was chosen or a request was
            // built.
            dialogInterface.dismiss();
        }

}
