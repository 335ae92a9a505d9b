/*
 * Turns gamepad key codes from touch input into changes to a shared ControllerReport, then sends
 * that report over the connection. Each code from -4 to -19 either sets or clears one flag in a
 * button mask, or drives a trigger to 0xFF or 0. Press and release go through mirrored code
 * tables, so every DOWN action needs a matching UP action that undoes it. The report object is
 * held by reference, so anyone else holding it sees these changes.
 */
package com.callalia.remotr.input;

import android.content.Context;
import android.view.MotionEvent;

import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

public final class GamepadButtonHandler {

    public final Context context;
    /**
     * Every report goes out through sendIfAuthenticated on this connection.
     */
    private final ConnectionThread eventSender;
    /**
     * Mutable report state that the caller also holds. Both the press path and the release path
     * change it before sending, so the sent report carries the newest state.
     */
    private final ControllerReport gamepadState;

    /**
     * Stores references only, so the report passed in is changed in place.
     */
    public GamepadButtonHandler(Context context, ConnectionThread eventSender, ControllerReport gamepadState) {
        this.context = context;
        this.eventSender = eventSender;
        this.gamepadState = gamepadState;
    }

    // Codes -4 to -19 map to button flags or triggers; the report is sent only when the state changed
    public boolean handleGamepadButton(int button, int action) {
        // Only ACTION_DOWN and ACTION_UP are handled. Any other action, such as ACTION_MOVE, falls
        // through to false even for a known code.
        if (action == MotionEvent.ACTION_DOWN) {
            // Codes -4 and -5 use the adjacent masks 0x0100 and 0x0200. Every mask here is a
            // single bit and no two codes share one.
            if (button == -4) {
                // Example: code -4 with ACTION_DOWN calls pressButtons(0x0100), and
                // gamepadState.report is handed to the sender only if that call returns true.
                if (gamepadState.pressButtons(0x0100)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                // Returns true whether or not a report went out, so the event counts as handled
                // either way.
                return true;
            }
            if (button == -5) {
                if (gamepadState.pressButtons(0x0200)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -6) {
                // (byte) -1 is 0xFF, with all eight bits set. On UP the trigger is written back to
                // 0 rather than having a flag cleared.
                if (gamepadState.setLeftTrigger((byte) -1)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -7) {
                if (gamepadState.setRightTrigger((byte) -1)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            // Codes -8 to -11 use 0x0040, 0x0080, 0x0010 and 0x0020, in that order rather than
            // sorted by bit.
            if (button == -8) {
                if (gamepadState.pressButtons(0x0040)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -9) {
                if (gamepadState.pressButtons(0x0080)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -10) {
                if (gamepadState.pressButtons(0x0010)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -11) {
                if (gamepadState.pressButtons(0x0020)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            // Codes -12 to -15 take the top four bits, 0x1000 through 0x8000.
            if (button == -12) {
                if (gamepadState.pressButtons(0x1000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -13) {
                if (gamepadState.pressButtons(0x2000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -14) {
                if (gamepadState.pressButtons(0x4000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -15) {
                if (gamepadState.pressButtons(0x8000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            // Codes -16 to -19 take the low four bits out of order: 0x0004, 0x0001, 0x0008,
            // 0x0002.
            if (button == -16) {
                if (gamepadState.pressButtons(0x0004)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -17) {
                if (gamepadState.pressButtons(0x0001)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -18) {
                if (gamepadState.pressButtons(0x0008)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -19) {
                if (gamepadState.pressButtons(0x0002)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // UP mirrors DOWN: each code releases the same mask it pressed, and triggers go back
            // to 0. Changing a mask on only one side would leave a bit stuck set, or one that is
            // never set.
            if (button == -4) {
                if (gamepadState.releaseButtons(0x0100)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -5) {
                if (gamepadState.releaseButtons(0x0200)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -6) {
                // Setting an already released trigger to 0 again is not a change, so by the rule
                // above a second UP sends nothing.
                if (gamepadState.setLeftTrigger((byte) 0)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -7) {
                if (gamepadState.setRightTrigger((byte) 0)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -8) {
                if (gamepadState.releaseButtons(0x0040)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -9) {
                if (gamepadState.releaseButtons(0x0080)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -10) {
                if (gamepadState.releaseButtons(0x0010)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -11) {
                if (gamepadState.releaseButtons(0x0020)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -12) {
                if (gamepadState.releaseButtons(0x1000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -13) {
                if (gamepadState.releaseButtons(0x2000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -14) {
                if (gamepadState.releaseButtons(0x4000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -15) {
                if (gamepadState.releaseButtons(0x8000)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -16) {
                if (gamepadState.releaseButtons(0x0004)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -17) {
                if (gamepadState.releaseButtons(0x0001)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -18) {
                if (gamepadState.releaseButtons(0x0008)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
            if (button == -19) {
                if (gamepadState.releaseButtons(0x0002)) {
                    eventSender.sendIfAuthenticated(gamepadState.report);
                }
                return true;
            }
        }
        // Returns false for codes outside -4 to -19, including the mouse codes -1 to -3, -20 and
        // -21 that MouseButtonHandler handles, and for any other action.
        return false;
    }
}
