/*
 * Turns one device's key and motion events into packets for the host, in one of two modes chosen
 * by useXInput. In mapped mode, a key or trigger is looked up by name in the mapper's bindings and
 * sent as a key or mouse event, and the sticks and hat feed the mapper's joystick controllers. In
 * XInput mode, buttons become negative codes for GamepadButtonHandler and analog values go into
 * the shared ControllerReport. load and saveMapping use the same JSON keys, and showSettings edits
 * the bindings through dialogs.
 */
package com.callalia.remotr.input;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.R;
import com.callalia.remotr.activities.ConnectionActivity;
import com.callalia.remotr.adapters.GamepadMappingAdapter;
import com.callalia.remotr.controls.JoystickController;
import com.callalia.remotr.controls.KeyboardController;
import com.callalia.remotr.dialog.MouseButtonDialog;
import com.callalia.remotr.dialog.MouseModeDialog;
import com.callalia.remotr.gamepad.ControllerMapper;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.model.NamedValue;
import com.callalia.remotr.stream.ConnectionThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One physical pad. Without XInput its keys send their bound key or mouse button and the sticks
 * and hat drive the mapper's JoystickControllers; with XInput everything goes into the report.
 */
public final class GamepadController extends InputHandler {

    public interface ControllerListener {
    }

    /**
     * Events from any other device id return false and are left unhandled here.
     */
    public final int id;
    public ControllerListener controllerListener;
    /**
     * Read on every event, so a change takes effect with the next event; XInput mode never
     * consults the bindings.
     */
    public boolean useXInput = false;
    private boolean unlocked = false;
    /**
     * The side of the 0.5 threshold each analog trigger was last on in mapped mode, so one press
     * sends one down and one up rather than one packet per motion event.
     */
    private boolean leftTriggerDown = false, rightTriggerDown = false;
    private final ConnectionActivity activity;
    /**
     * Shared with the mapper, the button handler and both sticks, so all of them write into the
     * same report object.
     */
    private final ControllerReport report;
    private final ControllerMapper mapper;
    private final MouseButtonHandler mouseButtons;
    private final GamepadButtonHandler padButtons;
    /**
     * Used only in XInput mode; mapped mode drives the mapper's own leftStick and rightStick
     * instead.
     */
    private final JoystickController leftStick, rightStick;

    public GamepadController(int deviceId, ConnectionActivity activity, ConnectionThread connection,
                             ControllerListener controllerListener, ControllerReport report) {
        super(activity, connection);
        this.id = deviceId;
        this.activity = activity;
        this.controllerListener = controllerListener;
        this.report = report;
        this.mapper = new ControllerMapper(activity, connection, report);
        this.mouseButtons = new MouseButtonHandler(connection);
        this.padButtons = new GamepadButtonHandler(activity, connection, report);
        this.leftStick = new JoystickController(activity, connection, report);
        this.leftStick.setJoystickType(0);
        this.rightStick = new JoystickController(activity, connection, report);
        this.rightStick.setJoystickType(1);
    }

    public final void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return onKey(event, MotionEvent.ACTION_DOWN);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        return onKey(event, MotionEvent.ACTION_UP);
    }

    // While the interface is unlocked for editing, the pad sends nothing and the keys go on to the menus.
    private boolean onKey(KeyEvent event, int action) {
        if (event.getDeviceId() != id || unlocked) return false;
        int code = ControllerMapper.mapKeyCode(event);
        // Repeats are not filtered on this path, so each repeated down also goes to the button
        // handler.
        if (useXInput) return padButtons.handleGamepadButton(xInputCode(code), action);
        // a held key repeats its down: sent once, the host holds the key by itself
        return event.getRepeatCount() > 0 ? mapper.lookup(bindingName(code)) != null : send(bindingName(code), action);
    }

    /**
     * The L2 and R2 keys share the names the analog triggers use, so one binding serves a pad that
     * reports its triggers as keys as well as one that reports them as axes; KEYCODE_BUTTON_A, 96,
     * becomes "GAMEPAD_96".
     */
    private static String bindingName(int code) {
        return code == KeyEvent.KEYCODE_BUTTON_L2 ? "LEFT_TRIGGER"
                : code == KeyEvent.KEYCODE_BUTTON_R2 ? "RIGHT_TRIGGER" : "GAMEPAD_" + code;
    }

    // The codes GamepadButtonHandler turns into XInput button bits and triggers
    private static int xInputCode(int code) {
        // Any key not listed yields 0.
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_A: return -12;
            case KeyEvent.KEYCODE_BUTTON_B: return -13;
            case KeyEvent.KEYCODE_BUTTON_X: return -14;
            case KeyEvent.KEYCODE_BUTTON_Y: return -15;
            case KeyEvent.KEYCODE_BUTTON_L1: return -4;
            case KeyEvent.KEYCODE_BUTTON_R1: return -5;
            case KeyEvent.KEYCODE_BUTTON_L2: return -6;
            case KeyEvent.KEYCODE_BUTTON_R2: return -7;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return -8;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return -9;
            case KeyEvent.KEYCODE_BUTTON_START: return -10;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return -11;
            case KeyEvent.KEYCODE_DPAD_LEFT: return -16;
            case KeyEvent.KEYCODE_DPAD_UP: return -17;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -18;
            case KeyEvent.KEYCODE_DPAD_DOWN: return -19;
            default: return 0;
        }
    }

    // A binding "<scan>;<modifier>" sends that key; a negative code is a mouse button.
    private boolean send(String name, int action) {
        String binding = mapper.lookup(name);
        if (binding == null) return false;
        // A binding of "-2" yields code -2 for the mouse handler, and a binding with no ";" part
        // is sent with modifier 0; a first part that is not an integer throws
        // NumberFormatException.
        String[] parts = binding.split(";");
        int code = Integer.parseInt(parts[0]);
        if (code < 0) return mouseButtons.handleMouseButton(code, action);
        connection.sendIfAuthenticated(PacketFactory.buildEventPacket(action == MotionEvent.ACTION_DOWN
                        ? PacketFactory.EventType.EVENT_KEY_DOWN : PacketFactory.EventType.EVENT_KEY_UP,
                code, parts.length > 1 ? Integer.parseInt(parts[1]) : 0));
        return true;
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // The source must contain every SOURCE_JOYSTICK bit; other motion from the same device is
        // left unhandled.
        if (event.getDeviceId() != id || unlocked
                || (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
        // sticks run -1..1, JoystickController takes -0.5..0.5
        float x = axis(event, MotionEvent.AXIS_X) / 2, y = axis(event, MotionEvent.AXIS_Y) / 2;
        // Adding the Z/RZ pair to the RX/RY pair gives the same right-stick value whichever pair a
        // pad reports, as long as the unused pair reads 0; halving then gives -0.5..0.5, as for
        // the left stick.
        float rx = (axis(event, MotionEvent.AXIS_Z) + axis(event, MotionEvent.AXIS_RX)) / 2;
        float ry = (axis(event, MotionEvent.AXIS_RZ) + axis(event, MotionEvent.AXIS_RY)) / 2;
        float hx = axis(event, MotionEvent.AXIS_HAT_X), hy = axis(event, MotionEvent.AXIS_HAT_Y);
        float lt = Math.max(axis(event, MotionEvent.AXIS_LTRIGGER), axis(event, MotionEvent.AXIS_BRAKE));
        float rt = Math.max(axis(event, MotionEvent.AXIS_RTRIGGER), axis(event, MotionEvent.AXIS_GAS));
        if (useXInput) {
            leftStick.setStick(x, y);
            rightStick.setStick(rx, ry);
            // a pad whose D-pad comes as keys has no hat axes that could release them
            if (event.getDevice().getMotionRange(MotionEvent.AXIS_HAT_X) != null) {
                // Every direction is re-sent on each event as down or up, using a 0.5 threshold:
                // an hx of -1 sends -16 down and -18 up, and an hx of 0 releases both.
                padButtons.handleGamepadButton(-16, hx < -0.5f ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
                padButtons.handleGamepadButton(-18, hx > 0.5f ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
                padButtons.handleGamepadButton(-17, hy < -0.5f ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
                padButtons.handleGamepadButton(-19, hy > 0.5f ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
            }
            // The non-short-circuit | runs both setters even when the first returns true, and the
            // report is sent only when either returns true. A fully pressed trigger, 1.0, becomes
            // 255, which casts to the byte -1 with bit pattern 0xFF.
            if (report.setLeftTrigger((byte) (lt * 255)) | report.setRightTrigger((byte) (rt * 255)))
                connection.sendIfAuthenticated(report.report);
            return true;
        }
        mapper.leftStick.setStick(x, y);
        mapper.rightStick.setStick(rx, ry);
        // The hat's -1..1 range is halved to the -0.5..0.5 range the sticks get.
        mapper.hat.setStick(hx / 2, hy / 2);
        // Sends only when the trigger crosses 0.5: a left trigger moving through 0.3, 0.7, 0.9 and
        // 0.4 sends down at 0.7, nothing at 0.9, and up at 0.4.
        if (lt > 0.5f != leftTriggerDown) {
            leftTriggerDown = !leftTriggerDown;
            send("LEFT_TRIGGER", leftTriggerDown ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
        }
        if (rt > 0.5f != rightTriggerDown) {
            rightTriggerDown = !rightTriggerDown;
            send("RIGHT_TRIGGER", rightTriggerDown ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
        }
        return true;
    }

    private static float axis(MotionEvent event, int axis) {
        return KeyboardController.getFilteredAxis(event, event.getDevice(), axis);
    }

    public final void load(JSONObject bundle) {
        // Clearing first means a key absent from the new bundle ends up unbound rather than kept
        // from before; a bundle without "key_mapping" leaves no bindings at all.
        mapper.bindings.clear();
        JSONObject keys = bundle.optJSONObject("key_mapping");
        if (keys != null) {
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String key = it.next();
                mapper.bind(key, keys.optString(key));
            }
        }
        // A missing type becomes -1.
        mapper.leftStick.setJoystickType(bundle.optInt("left_stick_controller", -1));
        mapper.rightStick.setJoystickType(bundle.optInt("right_stick_controller", -1));
        mapper.hat.setJoystickType(bundle.optInt("hat_controller", -1));
    }

    public final JSONObject saveMapping() {
        JSONObject bundle = new JSONObject();
        try {
            // Writes the same keys load reads, so passing the result back to load restores the
            // same bindings and types.
            bundle.put("key_mapping", new JSONObject(mapper.bindings));
            bundle.put("left_stick_controller", mapper.leftStick.joystickType);
            bundle.put("right_stick_controller", mapper.rightStick.joystickType);
            bundle.put("hat_controller", mapper.hat.joystickType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Lists the pad's controls with their bindings. A stick or the hat picks its mode, a trigger a
     * mouse button, any other button a key from the on-screen keyboard.
     */
    public final void showSettings() {
        // Runs parallel to the rows shown. The first four are the A, B, X and Y key codes 96, 97,
        // 99 and 100, and the last three are the load keys of the sticks and the hat.
        final String[] values = {"GAMEPAD_96", "GAMEPAD_97", "GAMEPAD_99", "GAMEPAD_100", "GAMEPAD_102",
                "GAMEPAD_103", "LEFT_TRIGGER", "RIGHT_TRIGGER", "GAMEPAD_106", "GAMEPAD_107", "GAMEPAD_108",
                "GAMEPAD_109", "left_stick_controller", "right_stick_controller", "hat_controller"};
        final int[] labels = {R.string.lb, R.string.rb, R.string.lt, R.string.rt, R.string.left_stick_button,
                R.string.right_stick_button, R.string.start, R.string.back_button, R.string.left_stick,
                R.string.right_stick, R.string.dpad};
        final GamepadMappingAdapter adapter = new GamepadMappingAdapter(activity, mapper);
        for (int i = 0; i < values.length; i++) {
            // Rows 0 to 3 take one letter of "ABXY", and row i from 4 on takes labels[i - 4]; so
            // row 4, GAMEPAD_102, is labelled lb, and row 14, hat_controller, is labelled dpad.
            adapter.add(new NamedValue(i < 4 ? "ABXY".substring(i, i + 1) : activity.getString(labels[i - 4]), values[i]));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.gamepad_controller_settings_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String value = values[which];
                        // Rows 12, 13 and 14 are the left stick, the right stick and the hat, in
                        // the order of values.
                        if (which >= 12) {
                            MouseModeDialog.createMouseModeDialog(activity, which == 12 ? mapper.leftStick
                                    : which == 13 ? mapper.rightStick : mapper.hat).show();
                        } else if (value.endsWith("TRIGGER")) {
                            MouseButtonDialog.createMouseDialog(activity, value, mapper).show();
                        } else {
                            final KeyboardController keyboard = activity.gamepadManager.keyboard;
                            // The keyboard has one listener, and it is replaced on every pick, so
                            // a selected key goes to the row opened last.
                            keyboard.keyListener = new KeyboardController.KeyListener() {
                                @Override
                                public void onKeySelected(String label, int key, int modifiers) {
                                    // Key -1000 stores nothing but still hides the keyboard; any
                                    // other key is stored as "key;modifiers", the form send
                                    // splits.
                                    if (key != -1000) mapper.bind(value, key + ";" + modifiers);
                                    keyboard.hide();
                                }
                            };
                            keyboard.show();
                        }
                    }
                }).show();
    }
}
