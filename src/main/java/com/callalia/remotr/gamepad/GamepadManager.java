package com.callalia.remotr.gamepad;

import android.content.Context;
import android.hardware.input.InputManager;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;
import com.callalia.remotr.activities.ConnectionActivity;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.controls.ControlOverlay;
import com.callalia.remotr.controls.DpadView;
import com.callalia.remotr.controls.JoystickView;
import com.callalia.remotr.controls.KeyButton;
import com.callalia.remotr.controls.KeyboardController;
import com.callalia.remotr.gamepad.dialog.DpadModeListener;
import com.callalia.remotr.gamepad.dialog.GamepadBindListener;
import com.callalia.remotr.gamepad.dialog.MouseButtonListener;
import com.callalia.remotr.gamepad.dialog.MouseModeListener;
import com.callalia.remotr.input.GamepadController;
import com.callalia.remotr.input.GyroJoystickHandler;
import com.callalia.remotr.input.TouchMouseHandler;
import com.callalia.remotr.input.TouchpadGestureHandler;
import com.callalia.remotr.input.TurretMouseHandler;
import com.callalia.remotr.stream.ConnectionThread;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamepadManager
        extends InterfaceManager
        implements InputManager.InputDeviceListener {
    /**
     * Indexed by slot. After a removal the array may have gaps, so every loop over it checks for
     * null.
     */
    public final GamepadController[] controllers = new GamepadController[4];
    /**
     * number of gamepads currently occupying a slot
     */
    public int connectedCount = 0;
    public KeyboardController keyboard = null;
    /**
     * Starts locked, so controls and pads created before any unlock call are locked.
     */
    public boolean locked = true;
    public final TouchpadGestureHandler mouseHandler;
    public final TouchMouseHandler touchHandler;
    public final TurretMouseHandler razerHandler;
    public final GyroJoystickHandler keyboardHandler;
    public boolean xInputEnabled = false;
    private GamepadController.ControllerListener controllerListener;
    private static final String DEFAULT_BUNDLE = "{\"key_mapping\":{\"LEFT_TRIGGER\":\"-2;0\",\"GAMEPAD_100\":\"23;0\",\"RIGHT_TRIGGER\":\"-1;0\",\"GAMEPAD_99\":\"19;0\",\"GAMEPAD_102\":\"42;0\",\"GAMEPAD_97\":\"18;0\",\"GAMEPAD_96\":\"57;0\",\"GAMEPAD_103\":\"29;0\"},\"left_stick_controller\":3,\"right_stick_controller\":4,\"hat_controller\":2,\"type\":\"gamepad_controller_bundle\"}";

    /**
     * Creates a GamepadManager wrapping the specified activity and container.
     *
     * @param activity   activity to wrap
     * @param container  container to hold our overlays
     * @param connThread remote host control stream thread
     */
    public GamepadManager(ConnectionActivity activity,
                          FrameLayout container, ConnectionThread connThread) {
        super(activity, container, connThread);
        this.keyboardHandler = new GyroJoystickHandler(activity, connThread, pads[0]);
        this.mouseHandler = new TouchpadGestureHandler(activity, connThread);
        this.touchHandler = new TouchMouseHandler(activity, connThread);
        // enumerate gamepads
        InputManager im = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // With a null handler, callbacks arrive on the calling thread's looper. Existing devices
        // are then fed through the same add path, so non-gamepads are filtered the same way.
        // Controllers created here get a null listener until setControllerListener runs.
        im.registerInputDeviceListener(this, null);
        for (int i : im.getInputDeviceIds()) {
            this.onInputDeviceAdded(i);
        }
        // Razer Forge devices get an extra mouse handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                Build.MODEL == null || !Build.MODEL.equals("Forge") ||
                Build.MANUFACTURER == null || !Build.MANUFACTURER.equals("razer")) {
            // The turret handler exists only on API 21+ with model exactly "Forge" and
            // manufacturer exactly "razer". The comparisons are case-sensitive, and on every other
            // device this field is null.
            this.razerHandler = null;
        } else {
            this.razerHandler = new TurretMouseHandler(activity, connThread);
            this.razerHandler.inputMode = new TurretMouseHandler.InputMode() {
            };
        }
    }

    /**
     * Set this manager's controller callback
     *
     * @param controllerListener callback to accept
     */
    public final void setControllerListener(GamepadController.ControllerListener controllerListener) {
        // The field is stored for controllers added later, and the loop patches those already
        // created by the constructor's enumeration.
        this.controllerListener = controllerListener;
        for (GamepadController controller : this.controllers)
            if (controller != null) controller.controllerListener = controllerListener;
    }

    /**
     * keyboard is dereferenced without a null check, so setupKeyboard must have run before any key
     * reaches here. Priority order: the visible on-screen keyboard, then controllers in slot
     * order, then the gyro handler, then the mouse handler.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyboardController keyboard = this.keyboard;
        // The target point lands this many pixels past the selected key's edge, inside the
        // neighbour. For a key at x=100, y=40, 60 wide and 50 tall, DOWN moves to (130, 100) and
        // RIGHT to (170, 65).
        int stepX = 10, stepY = 10;
        boolean consumed;
        if (keyboard.keyboardView.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // The first navigation or confirm press with nothing selected only selects the
                // first key and does not move or type. The key list must not be empty.
                if (keyboard.selectedKey == null) {
                    keyboard.selectedKey = keyboard.keyboard.getKeys().get(0);
                    keyboard.updateCursor();
                } else {
                    keyboard.moveTo(keyboard.selectedKey.x + keyboard.selectedKey.width / 2,
                            keyboard.selectedKey.y + keyboard.selectedKey.height + stepY);
                }
                keyboard.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (keyboard.selectedKey == null) {
                    keyboard.selectedKey = keyboard.keyboard.getKeys().get(0);
                    keyboard.updateCursor();
                } else {
                    keyboard.moveTo(keyboard.selectedKey.x + keyboard.selectedKey.width / 2,
                            keyboard.selectedKey.y - stepY);
                }
                keyboard.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (keyboard.selectedKey == null) {
                    keyboard.selectedKey = keyboard.keyboard.getKeys().get(0);
                    keyboard.updateCursor();
                } else {
                    keyboard.moveTo(keyboard.selectedKey.x - stepX,
                            keyboard.selectedKey.y + keyboard.selectedKey.height / 2);
                }
                keyboard.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (keyboard.selectedKey == null) {
                    keyboard.selectedKey = keyboard.keyboard.getKeys().get(0);
                    keyboard.updateCursor();
                } else {
                    keyboard.moveTo(keyboard.selectedKey.x + keyboard.selectedKey.width + stepX,
                            keyboard.selectedKey.y + keyboard.selectedKey.height / 2);
                }
                keyboard.keyboardView.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                if (keyboard.selectedKey == null) {
                    keyboard.selectedKey = keyboard.keyboard.getKeys().get(0);
                    keyboard.updateCursor();
                } else {
                    // Only the first code of a multi-code key is sent.
                    int pressedKey = keyboard.selectedKey.codes[0];
                    // simulate a press on this button
                    keyboard.onPress(pressedKey);
                    keyboard.onRelease(pressedKey);
                }
                keyboard.keyboardView.playSoundEffect(SoundEffectConstants.CLICK);
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                // While a key listener is pending, BACK/B notifies it once with empty text and
                // code -1000, then drops it, and the keyboard stays visible. The keyboard is
                // hidden only when no listener is pending.
                if (keyboard.keyListener != null) {
                    keyboard.keyListener.onKeySelected("", -1000, keyboard.modifiers);
                    keyboard.keyListener = null;
                } else keyboard.hide();
                consumed = true;
            } else consumed = false;
        } else consumed = false;
        if (!consumed) {
            // forward gamepads to their respective controllers.
            // totally eat keystroke if any controller handles an event.
            for (GamepadController controller : this.controllers) {
                // The first controller that handles the key ends dispatch, so the gyro and mouse
                // handlers never see it.
                if (controller != null && controller.onKeyDown(keyCode, event)) {
                    return true;
                }
            }
            // check gyro joystick handler
            consumed = this.keyboardHandler.onKeyDown(keyCode, event);
            if (!consumed)
                // check mouse button handler
                consumed = this.mouseHandler.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * show an "arrows vs. WASD" popup, where we'll enter the D-Pad creation stuff.
     */
    public final void showDpadModeDialog() {
        final Context context = this.activity;
        final String[] items = {context.getResources().getString(R.string.arrows), context.getResources().getString(R.string.wasd)};
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new DpadModeListener(items, context, this))
                .show();
    }

    /**
     * directional pad
     */
    public final void showPointerOverlay(int mode) {
        Context context = this.activity;
        DpadView view = new DpadView(context, this.container, this.connectionThread, this.pads[0], mode);
        // The new control copies the manager's current lock state so it behaves like the controls
        // already on screen.
        this.container.addView(view);
        // determine lock status
        if (this.locked) view.lock();
        else view.unlock();
        // fade the new control in
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    /**
     * show mouseMode selection dialog
     */
    public final void showMouseModeDialog() {
        final Context context = this.activity;
        final String[] items = {context.getResources().getString(R.string.mouse_move),
                context.getResources().getString(R.string.mouse_move_plus_left_button),
                context.getResources().getString(R.string.mouse_move_plus_middle_button),
                context.getResources().getString(R.string.mouse_move_plus_right_button),
                context.getResources().getString(R.string.arrows),
                context.getResources().getString(R.string.wasd),
        };
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, 0, new MouseModeListener(items, context, this))
                .show();
    }

    public final void showButtonOverlay(int mode) {
        Context context = this.activity;
        JoystickView view = new JoystickView(context, this.container, this.connectionThread, this.pads[0], mode);
        this.container.addView(view);
        // determine lock status
        if (this.locked) view.lock();
        else view.unlock();
        // fade the new control in
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    public final void showTextOverlay(String text, int height, int width) {
        Context context = this.activity;
        KeyButton keyButton = new KeyButton(context, this.container, this.connectionThread, this.pads[0], text, height, width);
        this.container.addView(keyButton);
        // determine lock status
        if (this.locked) keyButton.lock();
        else keyButton.unlock();
        // fade the new control in
        keyButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
    }

    /**
     * Display the mouse button selection dialog to allow the user to select
     * the next mouse button control to add.
     */
    public final void showMouseButtonDialog() {
        final Context context = this.activity;
        String[] buttons = {context.getString(R.string.left_mouse_button),
                context.getString(R.string.right_mouse_button),
                context.getString(R.string.middle_mouse_button),
                context.getString(R.string.mouse_wheel_forward),
                context.getString(R.string.mouse_wheel_backward),
                context.getResources().getString(R.string.mouse_bundle)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(buttons, 0,
                new MouseButtonListener(buttons, context, this));
        builder.show();
    }

    /**
     * Initialize our keyboard controller and register it as part of this manager
     *
     * @param keyboardView view to run the keyboard in
     * @param hideButton   button to hide the keyboard
     */
    public final void setupKeyboard(KeyboardView keyboardView, ImageView hideButton) {
        this.keyboard = new KeyboardController(keyboardView, hideButton, this.connectionThread);
    }

    /**
     * Lock this manager (locking the gamepads and all controls)
     */
    public final void lock() {
        // The flag is set first so overlays and controllers created afterwards start locked.
        // Container children that are not ControlOverlay are left untouched.
        this.locked = true;
        // forward to gamepad
        for (GamepadController controller : this.controllers) {
            if (controller != null) controller.setUnlocked(false);
        }
        // forward to on-screen control locks
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof ControlOverlay)
                ((ControlOverlay) container.getChildAt(i)).lock();
        }
    }

    /**
     * Unlock this manager (unlocking the gamepads and all controls)
     */
    public final void unlock() {
        // Same order as lock: the flag first, then existing controllers and overlays.
        this.locked = false;
        // forward to gamepad
        for (GamepadController controller : this.controllers) {
            if (controller != null) controller.setUnlocked(true);
        }
        // forward to on-screen control unlocks
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof ControlOverlay)
                ((ControlOverlay) container.getChildAt(i)).unlock();
        }
    }

    @Override
    public final boolean loadInterface(String name) {
        // load this manager's interface using superclass behavior
        boolean result = super.loadInterface(name);
        // the loaded controls start locked: give them the manager's lock state, as the add methods do
        if (!this.locked) unlock();
        // load gamepads after superclass.
        for (GamepadController controller : this.controllers)
            if (controller != null) {
                // The default is built only if the superclass load left no bundle and at least one
                // controller exists. It is stored in the field, so later loads reuse it. If
                // parsing fails the field stays null and controllers receive null.
                if (this.gamepadBundle == null)
                    try {
                        // default gamepad mapping
                        this.gamepadBundle = new JSONObject(DEFAULT_BUNDLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                controller.load(this.gamepadBundle);
            }
        return result;
    }

    @Override
    public final void saveInterface(String name) {
        // Only slot 0's mapping is saved. If slot 0 is empty, the previous bundle is kept even
        // when other slots hold pads.
        if (this.connectedCount > 0 && this.controllers[0] != null) {
            // save new gamepad.
            this.gamepadBundle = this.controllers[0].saveMapping();
        }
        // continue with normal interface save
        super.saveInterface(name);
    }

    /**
     * Enable gamepad input using XInput. Immediate effect if gamepad was
     * connected at time of call. Otherwise, if we have no gamepads
     * connected, applies the "XInput" layout to our overlay.
     */
    public final void enableGamepadInput() {
        // The flag is set first so controllers added later pick it up. With pads connected,
        // on-screen widgets are cleared. With none, the XInput layout is applied instead.
        this.xInputEnabled = true;
        if (this.connectedCount > 0) {
            // will get installed when a controller is added.
            // enable already installed controllers.
            for (GamepadController controller : this.controllers)
                if (controller != null)
                    controller.useXInput = true;
            // clear existing widgets now.
            clearWidgets();
        } else {
            this.applyLayout("XInput", this.defaultLayout);
        }
    }

    /**
     * Disable gamepad input through XInput.
     */
    public final void disableGamepadInput() {
        // Only the flag and the controllers change. Widgets cleared or layout applied by
        // enableGamepadInput are not restored here.
        this.xInputEnabled = false;
        for (GamepadController controller : this.controllers)
            if (controller != null)
                controller.useXInput = false;
    }

    /**
     * Display the knob / key selection dialog to allow the user to select
     * the next GamePad button, hat, or stick control to add.
     */
    public final void showGamepadBindDialog() {
        final Context context = this.activity;
        String[] buttons = new String[]{
                context.getString(R.string.dpad),
                context.getString(R.string.abxy_buttons),
                context.getString(R.string.left_stick),
                context.getString(R.string.right_stick),
                context.getString(R.string.lb),
                context.getString(R.string.rb),
                context.getString(R.string.lt),
                context.getString(R.string.rt),
                context.getString(R.string.left_stick_button),
                context.getString(R.string.right_stick_button),
                context.getString(R.string.start),
                context.getString(R.string.back_button)
        };
        new AlertDialog.Builder(context).setSingleChoiceItems(buttons, 0, new GamepadBindListener(buttons, context, this)).show();
    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        // The count is rebuilt from the slot array on every add rather than trusted, so it always
        // matches the number of non-null slots before it is used.
        this.connectedCount = 0;
        for (int i = 0; i < 4; i++) {
            if (this.controllers[i] != null) {
                // controller exists in pool.
                connectedCount++;
            }
        }
        // no free gamepad slot
        if (this.connectedCount >= 4) return;
        // ignore devices that don't report as a gamepad or joystick.
        InputDevice device = InputDevice.getDevice(deviceId);
        boolean isGamepad;
        // InputDevice.getDevice returns null for an id that no longer exists, which can happen if
        // the device left between the callback and this lookup.
        if (device == null) return;
        else {  // check joystick classifications. be loose.
            final int sources = device.getSources();
            // Either source class alone is enough. The comparison uses the full constant, so only
            // the complete gamepad or joystick source bits count.
            isGamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        }
        if (isGamepad) con:{
            int slot = -1;
            for (int i = 0; i < 4; i++) {
                if (this.controllers[i] != null) {
                    continue;
                }
                slot = i;
                break;
            }
            // This cannot trigger once the count check above passed, because a count under 4 means
            // at least one slot is null.
            if (slot == -1) break con;
            // we know we have a free gamepad slot now. add us here.
            GamepadController controller = new GamepadController(deviceId, this.activity, this.connectionThread, this.controllerListener, this.pads[slot]);
            controller.setUnlocked(!this.locked);
            // should we enable XInput?
            if (this.xInputEnabled) controller.useXInput = true;
            else controller.useXInput = false;
            // The count goes up before the analytics hit, so PlayerIndex is 1-based: the first pad
            // in an empty pool is logged as "1".
            connectedCount++;
            // add controller to the pool.
            this.controllers[slot] = controller;
            // the new pad takes the loaded layout's mapping, the default one when none is loaded
            try {
                controller.load(this.gamepadBundle != null ? this.gamepadBundle : new JSONObject(DEFAULT_BUNDLE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // analytics: log names of controllers.
            String name = device.getName();
            Context context = this.activity.getApplicationContext();
            if (name != null) {
                // log this for stats
                AnalyticsTracker.getTracker(context).send(new HitBuilders.EventBuilder()
                        .setCategory("Gamepads").setAction("Names")
                        .setLabel(name).build());
            }
            // log this connection for stats.
            AnalyticsTracker.getTracker(context).send(new HitBuilders.EventBuilder()
                    .setCategory("Gamepads").setAction("PlayerIndex").setLabel(String.valueOf(this.connectedCount)).build());
            // update achievement
            AchievementUpdateRequest request = AchievementUpdateRequest.forAchievement(context, "GAMEPAD_CONNECTED");
            // Achievement requests are queued only when one is returned. A null request is skipped
            // without error.
            if (request != null) {
                RequestQueueHolder requestQueue = RequestQueueHolder.getRequestQueue(context);
                requestQueue.addToRequestQueue(request);
            }
        }
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        // The count is rebuilt first and then decremented only when a matching slot is found, so
        // removing a keyboard or any other non-pooled device leaves the count equal to the
        // occupied slots.
        this.connectedCount = 0;
        for (int i = 0; i < 4; i++) {
            if (this.controllers[i] != null) {
                // controller exists in pool.
                connectedCount++;
            }
        }
        int slot = -1;
        for (int i = 0; i < 4; i++) {
            if (this.controllers[i] == null || this.controllers[i].id != deviceId) {
                continue;
            }
            // we found the controller's slot
            slot = i;
            break;
        }
        if (slot == -1) return;
        // now deregister this controller and remove it.
        this.connectedCount--;
        // Other controllers are not shifted down. The freed slot is the lowest free one, so the
        // next added gamepad takes it.
        this.controllers[slot] = null;
    }

    /**
     * Changes are ignored, so a device keeps its slot, or lack of one, even if its reported
     * sources change.
     */
    @Override
    public final void onInputDeviceChanged(int deviceId) {
    }
}
