/*
 * Turns taps on creator-menu entries into interface-editor actions. onItemClick reads the
 * ToggleItem at the tapped position, logs its title as an analytics event, then switches on the
 * item's id (0 to 7) to lock the layout, open the on-screen keyboard to add a button, or open one
 * of the editor's dialogs. The editor (GamepadManager) owns the keyboard, the dialogs and the
 * connected controllers, so this listener only dispatches to it and reports a close through
 * CloseListener. Each branch that runs to its break also sends its own InterfaceEditor analytics
 * event.
 */
package com.callalia.remotr.gamepad;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.analytics.HitBuilders;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.customviews.HorizontalListView;
import com.callalia.remotr.controls.KeyboardController;
import com.callalia.remotr.model.ToggleItem;

/**
 * A class responsible for listening for events triggered from the Creator Menu.
 */
public final class CreatorMenuListener implements AdapterView.OnItemClickListener {

    /**
     * Invoked only from the lock branch (id 0); no other branch calls it.
     */
    private final CloseListener closeListener;
    final Context context;
    final GamepadManager editor;

    /**
     * @param context          The Android context.
     * @param editor           The interface editor
     * @param closeListener    A close listener, to be called when the menu should be closed.
     */
    public CreatorMenuListener(Context context, GamepadManager editor, CloseListener closeListener) {
        this.context = context;
        this.editor = editor;
        this.closeListener = closeListener;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // The adapter must hold ToggleItem objects, or this cast fails. A null item at the
        // position makes the whole click a no-op, including the analytics event.
        final ToggleItem item = (ToggleItem) parent.getItemAtPosition(position);
        if (item != null) {
            AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                    .setCategory("ConnectionActivity")
                    .setAction("CreatorMenuItemSelected")
                    .setLabel(item.title).build());

            // Ids without a case below still send the generic event above and do nothing else.
            switch (item.id) {
                case 0:
                    // Locking comes before onClose, so the close callback runs with the editor
                    // already locked.
                    editor.lock();

                    closeListener.onClose();

                    // Track this action
                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("LockInterface").build());

                    break;
                case 1:
                    // Assumes the menu is shown in a HorizontalListView; the list is hidden below
                    // while the keyboard is shown.
                    HorizontalListView listView = (HorizontalListView) parent;

                    // Runs when the user picks on the keyboard. A real key adds a widget through
                    // showTextOverlay, logs AddButton with the key's label and queues a
                    // MASTER_BUILDER achievement update. The keyboard is hidden afterwards whether
                    // or not a key was chosen.
                    final KeyboardController.KeyListener keyListener = new KeyboardController.KeyListener() {
                        @Override
                        public final void onKeySelected(String label, int key, int modifier) {
                            // -1000 means no key was chosen
                            if (key != -1000) {

                                // Track this action
                                AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                                        .setCategory("ConnectionActivity")
                                        .setAction("AddButton")
                                        .setLabel(label).build()); // Track which button was added

                                // Add the chosen button to the interface
                                editor.showTextOverlay(label, key, modifier);

                                // Update achievement
                                final AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(context, "MASTER_BUILDER");
                                // forAchievement may return null, and then no request is queued.
                                if (request != null) {
                                    RequestQueueHolder.getRequestQueue(context.getApplicationContext()).add(request);
                                }
                            }

                            // Hide the keyboard
                            if (editor.keyboard != null) {
                                editor.keyboard.hide();
                            }

                        }
                    };

                    // The listener is attached before show(), so the first selection already
                    // reaches it. With no keyboard nothing opens, but the AddButton event below is
                    // still sent.
                    if (editor.keyboard != null) {
                        editor.keyboard.keyListener = keyListener;
                        listView.hide();
                        editor.keyboard.show();
                    }

                    // Track this action
                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("AddButton").build());
                    break;
                case 2:
                    editor.showMouseButtonDialog();

                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("AddMouseButton").build());

                    break;
                case 3:
                    editor.showDpadModeDialog();

                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("AddDpad").build());

                    break;
                case 4:
                    editor.showMouseModeDialog();

                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("AddJoystick").build());
                    break;

                case 5:
                    // item.on decides between the gamepad bind dialog and a not-supported alert.
                    // The AddXInputWidget event is sent in both cases.
                    if (item.on) {
                        editor.showGamepadBindDialog();
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.xinput_widgets)
                                .setMessage(R.string.xinput_not_supported)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("AddXInputWidget").build());
                    break;

                case 6:
                    // Accelerometer calibration is handed to the editor's keyboardHandler rather
                    // than to the editor itself.
                    editor.keyboardHandler.showCalibrationDialog();
                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("AccelerometerControls").build());
                    break;

                case 7:
                    // Settings open only when a first controller exists and the item is on.
                    // Otherwise the alert shows which condition failed: gamepad_connected_xinput
                    // when a controller is present but the item is off, and gamepad_not_connected
                    // when there is no controller.
                    if (editor.controllers[0] == null || !item.on) {

                        new AlertDialog.Builder(context)
                                .setTitle(R.string.gamepad_controller_settings_title)
                                .setMessage(editor.controllers[0] != null ? R.string.gamepad_connected_xinput : R.string.gamepad_not_connected)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        // Returning here skips the GamepadSettings analytics event that the other
                        // branches send.
                        return;

                    }

                    editor.controllers[0].showSettings();

                    AnalyticsTracker.getTracker(context.getApplicationContext()).send(new HitBuilders.EventBuilder()
                            .setCategory("ConnectionActivity")
                            .setAction("InterfaceEditor")
                            .setLabel("GamepadSettings").build());
                    break;
            }
        }
    }

    /**
     * A listener interface, notified when the creator menu should be closed.
     */
    public interface CloseListener {
        /**
         * Called when the menu should be closed.
         */
        void onClose();
    }

}
