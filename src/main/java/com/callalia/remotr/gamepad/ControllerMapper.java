package com.callalia.remotr.gamepad;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.callalia.remotr.controls.JoystickController;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

import java.util.HashMap;

/**
 * Holds the controller report with its helpers, and maps key codes of known controllers to a common layout.
 */
public final class ControllerMapper {

    /**
     * Stored key bindings.
     */
    public final HashMap<String, String> bindings = new HashMap<String, String>();

    /**
     * Tags used only inside mapKeyCode. The numbers carry no meaning outside this class.
     */
    private static final class ControllerType {

        public static final int DEFAULT = 1;

        public static final int RAZER_SERVAL = 2;

        public static final int PLAYSTATION = 3;

        public static final int GENERIC_GAMEPAD = 4;

        public static final int XBOX = 5;

        private static final int[] VALUES = {
                DEFAULT,
                RAZER_SERVAL,
                PLAYSTATION,
                GENERIC_GAMEPAD,
                XBOX
        };

        protected ControllerType() {
        }

    }

    // Attributes
    public final ControllerReport report;

    /**
     * The left stick, right stick and hat each get their own joystick controller, all built with
     * the same thread and report.
     */
    public final JoystickController leftStick;

    public final JoystickController rightStick;

    public final JoystickController hat;

    /**
     * Create this controller mapper for the given controller report.
     *
     * @param context     The Android context.
     * @param thread      The connection thread.
     * @param report      The controller report.
     */
    public ControllerMapper(Context context, ConnectionThread thread, ControllerReport report) {
        this.report = report;
        this.leftStick = new JoystickController(context, thread, report);
        this.rightStick = new JoystickController(context, thread, report);
        this.hat = new JoystickController(context, thread, report);
    }

    /**
     * Store a binding for the given key. An existing binding for that key is replaced.
     */
    public final void bind(String keyId, String code) {
        bindings.put(keyId, code);
    }

    /**
     * Lookup the binding stored for a key. Returns null if no mapping was found.
     */
    public final String lookup(String source) {
        return bindings.get(source);
    }

    /**
     * Maps the key out from the event based on controller type.
     *
     * @param event The key event
     * @return An integer mapping on platform independent key codes on what the controller is identified as.
     */
    public static int mapKeyCode(final KeyEvent event) {

        // Back Key?
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is checked before any per-type remapping, so it becomes Select on every
            // controller type.
            return KeyEvent.KEYCODE_BUTTON_SELECT;
        }

        // Determine type of controller
        final InputDevice device = event.getDevice();
        // A missing device or name gives an empty string. That matches no vendor check, so the
        // type stays DEFAULT.
        final String controllerName = (device != null && device.getName() != null) ? device.getName().toLowerCase() : "";

        int type = ControllerType.DEFAULT;
        // One PlayStation model is matched by its exact name and the other by a substring.
        if (controllerName.equals("sony computer entertainment wireless controller") || controllerName.contains("playstation(r)3")) {
            type = ControllerType.PLAYSTATION;
        } else if (controllerName.contains("razer serval")) {
            type = ControllerType.RAZER_SERVAL;
        }

        // Controllers with right stick axes but without trigger axes
        if (device != null
                && (device.getMotionRange(MotionEvent.AXIS_LTRIGGER, event.getSource()) == null || device.getMotionRange(MotionEvent.AXIS_RTRIGGER, event.getSource()) == null)
                && (device.getMotionRange(MotionEvent.AXIS_BRAKE, event.getSource()) == null || device.getMotionRange(MotionEvent.AXIS_GAS, event.getSource()) == null)
                && device.getMotionRange(MotionEvent.AXIS_RX, event.getSource()) != null
                && device.getMotionRange(MotionEvent.AXIS_RY, event.getSource()) != null) {
            // This block runs after the name checks and overrides them. Any device with
            // right-stick axes and no full trigger or brake/gas pair becomes XBOX or
            // GENERIC_GAMEPAD, even if its name matched PlayStation or Razer Serval.
            if (controllerName.contains("xbox") || controllerName.contains("x-box")) {
                type = ControllerType.XBOX;
            } else {
                type = ControllerType.GENERIC_GAMEPAD;
            }
        }

        // Some playstation keys should be ignored
        if (type == ControllerType.PLAYSTATION) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_R2:
                    // 0 is returned in place of a key code, so L2 and R2 are not passed on for
                    // this type.
                    return 0;

                default:
                    break;
            }
        }

        if (type == ControllerType.GENERIC_GAMEPAD) {
            // The generic set is shifted toward the common layout. For example, B is reported as
            // A, Y as L1 and Start as THUMBR. L1 and R1 are dropped as 0.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    return KeyEvent.KEYCODE_BUTTON_X;

                case KeyEvent.KEYCODE_BUTTON_B:
                    return KeyEvent.KEYCODE_BUTTON_A;

                case KeyEvent.KEYCODE_BUTTON_C:
                    return KeyEvent.KEYCODE_BUTTON_B;

                case KeyEvent.KEYCODE_BUTTON_X:
                    return KeyEvent.KEYCODE_BUTTON_Y;

                case KeyEvent.KEYCODE_BUTTON_Y:
                    return KeyEvent.KEYCODE_BUTTON_L1;

                case KeyEvent.KEYCODE_BUTTON_Z:
                    return KeyEvent.KEYCODE_BUTTON_R1;

                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    return 0;

                case KeyEvent.KEYCODE_BUTTON_L2:
                    return KeyEvent.KEYCODE_BUTTON_SELECT;

                case KeyEvent.KEYCODE_BUTTON_R2:
                    return KeyEvent.KEYCODE_BUTTON_START;

                case KeyEvent.KEYCODE_BUTTON_START:
                    return KeyEvent.KEYCODE_BUTTON_THUMBR;

                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    return KeyEvent.KEYCODE_BUTTON_THUMBL;
            }
        } else if (type == ControllerType.RAZER_SERVAL && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {

            // Only reached when the Serval reports no key code. Scan codes 314 and 315 become
            // Select and Start.
            switch (event.getScanCode()) {

                case 314:
                    return KeyEvent.KEYCODE_BUTTON_SELECT;

                case 315:
                    return KeyEvent.KEYCODE_BUTTON_START;

            }

        } else if (type == ControllerType.XBOX) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                // With no key code, scan codes 0x2c0 to 0x2c3 become D-pad left, right, up and
                // down.
                switch (event.getScanCode()) {

                    case 0x2c0:
                        return KeyEvent.KEYCODE_DPAD_LEFT;

                    case 0x2c1:
                        return KeyEvent.KEYCODE_DPAD_RIGHT;

                    case 0x2c2:
                        return KeyEvent.KEYCODE_DPAD_UP;

                    case 0x2c3:
                        return KeyEvent.KEYCODE_DPAD_DOWN;

                }
            }

        }

        // Anything not remapped passes through unchanged. An unmatched scan code therefore still
        // returns key code 0.
        return event.getKeyCode();

    }

}
