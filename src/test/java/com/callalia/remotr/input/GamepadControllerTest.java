/*
 * Drives ConnectionActivity with key and joystick events from fake pads registered through
 * Robolectric's ShadowInputManager, and checks the text lines a local StreamingHost appends to its
 * received log. setUp starts the host, stores an auth token preference and registers pad 5 before
 * any activity exists. Each test then calls connect(), which blocks until AppsRepository holds an
 * app list. The polling loops idle the main looper on every pass so work posted to it runs while
 * the test waits. tearDown stops the host and empties appsJson so the next connect() waits for a
 * fresh session.
 */
package com.callalia.remotr.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.callalia.remotr.AppsRepository;
import com.callalia.remotr.R;
import com.callalia.remotr.activities.ConnectionActivity;
import com.callalia.remotr.gamepad.GamepadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;

import standin.StreamingHost;

@RunWith(RobolectricTestRunner.class)
public class GamepadControllerTest {
    private StreamingHost host;
    private int port;
    private ShadowInputManager inputManager;

    @Before
    public void setUp() throws Exception {
        // The second argument, 7, is the host id and must match the Id extra that connect() puts
        // in its intent; start() returns the port that intent carries.
        host = new StreamingHost(0, 7, "stubs/data/apps.json", "stubs/data/video.h264", "stubs/data/audio.mp3");
        port = host.start();
        // commit() rather than apply() stores the token before the call returns, so it is in place
        // when connect() builds the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("AuthToken", "tok").commit();
        inputManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        // Pad 5 is known before any activity is built, so the manager gives it slot 0; move() also
        // always tags its events with device 5.
        inputManager.addInputDevice(pad(5));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        // AppsRepository is one shared instance, and connect() stops waiting once appsJson is
        // non-empty, so a list left by an earlier test would let it return before this test's
        // session exists.
        AppsRepository.getInstance().appsJson = "";
    }

    private static InputDevice pad(int id) {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName("Pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER}) {
            // Each of the eight axes gets a -1 to 1 range on the joystick source, covering both
            // sticks, the hat and both triggers.
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
        }
        return builder.build();
    }

    private ConnectionActivity connect() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class)
                .putExtra("IP", "127.0.0.1").putExtra("Port", port).putExtra("Id", 7);
        // setup() runs create, start, resume and visible, so the connection is under way when the
        // loop below begins.
        final ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
        // the app list follows the login answer and the host's version (report size)
        for (long end = System.currentTimeMillis() + 10000; AppsRepository.getInstance().appsJson.isEmpty(); Thread.sleep(20)) {
            assertTrue("no session", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private void waitFor(String line) throws Exception {
        // Matches anywhere in the host's whole log, so a line sent earlier in the same test also
        // satisfies it; that is why the rebinding test clears received before its last check.
        for (long end = System.currentTimeMillis() + 10000; !host.received.toString().contains(line); Thread.sleep(20)) {
            assertTrue("no " + line + " in " + host.received, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void press(ConnectionActivity activity, int padId, int keyCode) {
        // The ten-argument constructor puts padId in the device id and SOURCE_GAMEPAD in the
        // source, with zero times, meta state, scan code and flags; down is always sent before up.
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, padId, 0, 0, InputDevice.SOURCE_GAMEPAD));
        activity.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, padId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private static void move(ConnectionActivity activity, int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        // Only the given axis is set, so every other axis reads 0 and each call also returns the
        // untouched stick and triggers to rest. The event's device is then set to pad 5, so this
        // helper can only move pad 5.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 5, 0, InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(5));
        activity.onGenericMotionEvent(event);
    }

    @Test
    public void defaultMappingSendsKeysMouseButtonsAndWasd() throws Exception {
        ConnectionActivity activity = connect();
        press(activity, 5, KeyEvent.KEYCODE_BUTTON_A);
        // Waits for the release first: the press is sent before it, so once the up line is logged
        // the down line is already there.
        waitFor("EVENT_KEY_UP(40) 0x39 0");
        assertTrue(host.received.toString().contains("EVENT_KEY_DOWN(41) 0x39 0"));
        // the left trigger is bound to the right mouse button, the left stick to WASD
        move(activity, MotionEvent.AXIS_LTRIGGER, 1);
        waitFor("EVENT_MOUSE_RIGHT_DOWN_RELATIVE");
        move(activity, MotionEvent.AXIS_Y, -1);
        waitFor("EVENT_KEY_DOWN(41) 0x11 0");
        // Since move() sets only Y, this event also carries LTRIGGER = 0, so it releases both the
        // right mouse button and the stick's key.
        move(activity, MotionEvent.AXIS_Y, 0);
        waitFor("EVENT_MOUSE_RIGHT_UP_RELATIVE");
        waitFor("EVENT_KEY_UP(40) 0x11 0");
    }

    @Test
    public void xInputButtonSetsItsBitAndStickItsAxis() throws Exception {
        ConnectionActivity activity = connect();
        // Switches the pad from key mapping to state reports, so the checks below look for report
        // lines and for no EVENT_KEY line at all.
        activity.gamepadManager.enableGamepadInput();
        // Only a down event is sent, so B (0x2000) is still held in the next report.
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD));
        waitFor("report buttons=0x2000 lt=0 rt=0 lx=0");
        move(activity, MotionEvent.AXIS_X, 1);
        // Full deflection of 1 on X is reported as lx=32767, the largest signed 16-bit value.
        waitFor("report buttons=0x2000 lt=0 rt=0 lx=32767 ly=0 rx=0 ry=0 pad=0");
        assertEquals(0, host.received.toString().split("EVENT_KEY").length - 1);
    }

    @Test
    public void reboundButtonSendsNewKeyAfterSaveAndLoad() throws Exception {
        ConnectionActivity activity = connect();
        activity.gamepadManager.controllers[0].showSettings();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        TextView mapping = list.getAdapter().getView(0, null, list).findViewById(R.id.mappingView);
        assertEquals("Space", mapping.getText().toString());
        // A, then the on-screen keyboard's "a" key (scan code 0x1e)
        list.performItemClick(null, 0, 0);
        activity.gamepadManager.keyboard.onPress(0x1e);
        press(activity, 5, KeyEvent.KEYCODE_BUTTON_A);
        waitFor("EVENT_KEY_UP(40) 0x1e 0");
        // The layout is saved under a name and loaded by the next activity, so the binding must
        // outlive the first activity.
        activity.gamepadManager.saveInterface("pad layout");
        activity.finish();

        ConnectionActivity next = connect();
        next.gamepadManager.loadInterface("pad layout");
        // Clears the log so the 0x1e lines from the first activity cannot satisfy the wait below.
        host.received.clear();
        press(next, 5, KeyEvent.KEYCODE_BUTTON_A);
        waitFor("EVENT_KEY_DOWN(41) 0x1e 0");
    }

    @Test
    public void removedPadFreesItsSlotForTheNext() throws Exception {
        // Added before connect() and after pad 5, so the manager places it in slot 1.
        inputManager.addInputDevice(pad(6));
        ConnectionActivity activity = connect();
        GamepadManager manager = activity.gamepadManager;
        assertEquals(6, manager.controllers[1].id);
        // Removing pad 5 empties slot 0 rather than shifting pad 6 down from slot 1.
        inputManager.removeInputDevice(5);
        manager.onInputDeviceRemoved(5);
        assertNull(manager.controllers[0]);
        inputManager.addInputDevice(pad(8));
        // Pad 8 fills the lowest free slot, 0, not a new slot 2 after pad 6.
        manager.onInputDeviceAdded(8);
        assertEquals(8, manager.controllers[0].id);
        // the new pad reports as slot 0, not as the other pad's slot
        manager.enableGamepadInput();
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 8, 0, 0, InputDevice.SOURCE_GAMEPAD));
        waitFor("report buttons=0x1000");
        assertTrue(host.received.toString().contains("pad=0"));
    }
}
