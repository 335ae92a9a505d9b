/*
 * Connects a ConnectionActivity to a local StreamingHost before each test, and checks the input it
 * sends by reading the host's received log. It covers touch taps, drags and long presses sent as
 * relative mouse events, a real mouse and hardware keys, and the soft keyboard. It also covers the
 * controls creator, which adds, moves, saves, loads and deletes on-screen controls, plus a tilt
 * joystick fed by shadow sensors, two-finger zoom and pan that send nothing, and turret mouse
 * reports. expect consumes the log in order, so each test's expectations must follow the order in
 * which the host logged the lines.
 */
package com.callalia.remotr.activities;

import static com.callalia.remotr.activities.ConnectionActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.callalia.remotr.R;
import com.callalia.remotr.controls.ControlOverlay;
import com.callalia.remotr.controls.DpadView;
import com.callalia.remotr.controls.JoystickView;
import com.callalia.remotr.controls.KeyButton;
import com.callalia.remotr.customviews.ContentImageView;
import com.callalia.remotr.model.ToggleItem;
import com.razerzone.turretmouse.turretMouseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

import standin.StreamingHost;

/** Remote input and the controls editor, checked by what the streaming-host stand-in prints. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class RemoteInputTest {
    private StreamingHost host;
    private ActivityController<ConnectionActivity> controller;
    private ConnectionActivity activity;
    /**
     * Accelerometer and magnetic sensors are registered on this shadow before the activity is
     * built. sensor() later sends readings through it.
     */
    private ShadowSensorManager sensors;

    @Before
    public void connect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        host = new StreamingHost(0, 7, "stubs/data/apps.json", "stubs/data/video.h264", "stubs/data/audio.mp3");
        int port = host.start();
        // commit writes synchronously, so the token is stored before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AuthToken", "tok").commit();
        // The intent carries the loopback address, the bound port and Id 7, the id the
        // StreamingHost was built with.
        controller = Robolectric.buildActivity(ConnectionActivity.class, new Intent(app, ConnectionActivity.class)
                .putExtra("IP", "127.0.0.1").putExtra("Port", port).putExtra("Id", 7)).setup();
        activity = controller.get();
        // waitFor comes from ConnectionActivityTest. Each test starts only once the connection
        // thread marks itself authenticated.
        waitFor(() -> activity.connectionThread.authenticated);
    }

    /**
     * turretMouseReportsReachHost calls this mid-test and then calls connect again, so both
     * methods must be safe to run twice.
     */
    @After
    public void disconnect() throws Exception {
        controller.pause().stop().destroy();
        host.stop();
    }

    /** Waits for the host to print a line containing text; returns it and drops it and the lines before. */
    private String expect(String text) throws Exception {
        // Waits until the log's text contains the string. Then, under the list's monitor, it drops
        // lines from the front until the first match and removes and returns that match. For
        // example, with lines A, B x, C, expect("x") returns "B x" and leaves only C, so lines
        // skipped this way can't be expected later.
        waitFor(() -> host.received.toString().contains(text));
        synchronized (host.received) {
            while (!host.received.get(0).contains(text)) {
                host.received.remove(0);
            }
            return host.received.remove(0);
        }
    }

    /**
     * Splits the whole logged line on spaces and parses the token at the index, counting from 0.
     * The move checks read indices 2 and 3 as the x and y deltas.
     */
    private static int value(String line, int index) {
        return Integer.parseInt(line.split(" ")[index]);
    }

    /**
     * Single pointer with meta state 0. The touchscreen source makes the activity treat it as a
     * finger rather than a mouse.
     */
    private static MotionEvent event(int action, long downTime, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /**
     * Down and up at one point. The gap between downTime and upTime decides between a tap (50 ms
     * below) and a long press (600 ms).
     */
    private void touch(long downTime, long upTime, float x, float y) {
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, downTime, downTime, x, y));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, downTime, upTime, x, y));
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, such as delayed
     * releases.
     */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void touchMouseAndKeysReachHost() throws Exception {
        // Gestures use the real uptime clock and are spaced 1000 ms apart, so one gesture's timing
        // doesn't run into the next.
        long t = SystemClock.uptimeMillis();
        touch(t, t + 50, 100, 100);
        expect("EVENT_MOUSE_LEFT_DOWN_RELATIVE");
        idle(200); // the release waits for a possible second tap
        expect("EVENT_MOUSE_LEFT_UP_RELATIVE");

        t += 1000;
        // A 30 by 10 pixel drag. The relative move must report at least the finger's travel on
        // each axis.
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 300, 300));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, t, t + 20, 330, 310));
        String move = expect("EVENT_MOUSE_MOVE_RELATIVE");
        assertTrue(move, value(move, 2) >= 30 && value(move, 3) >= 10);
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, t + 40, 330, 310));

        t += 1000;
        // Held 600 ms without moving, the touch is sent as a right button down followed by up.
        touch(t, t + 600, 500, 300);
        expect("EVENT_MOUSE_RIGHT_DOWN_RELATIVE");
        expect("EVENT_MOUSE_RIGHT_UP_RELATIVE");

        // a second tap holds the button for a drag; a cancelled drag releases it and drops the finger indicators
        t += 1000;
        // The second down comes 100 ms after the first, before any idle, so the first tap's
        // delayed release is still pending when it arrives.
        touch(t, t + 50, 200, 200);
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t + 100, t + 100, 200, 200));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, t + 100, t + 150, 200, 200));
        expect("EVENT_MOUSE_LEFT_DOWN_RELATIVE");
        expect("EVENT_MOUSE_LEFT_UP_RELATIVE");
        assertEquals(0, activity.indicatorLayer.getChildCount());

        // A real mouse: its position maps to 0..1000 over the video, its buttons go as they are.
        View video = activity.contentImage;
        // Hands over a surface of the video's size so mouse positions can be scaled. The video's
        // centre then maps to 500 500.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
        MotionEvent mouse = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, video.getWidth() / 2f, video.getHeight() / 2f, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        // A hover move with the primary button already down sends the absolute move first, then
        // the left press.
        mouse.setButtonState(MotionEvent.BUTTON_PRIMARY);
        activity.dispatchGenericMotionEvent(mouse);
        expect("EVENT_MOUSE_MOVE(0) 500 500");
        expect("EVENT_MOUSE_LEFT_DOWN(2)");

        // With META_SHIFT_ON set, the last field of the key line is 4. The media keys below, sent
        // with no meta state, end in 0.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        expect("EVENT_KEY_DOWN(41) 0x1e 4");
        // media and volume keys are extended keys, not letters
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        expect("EVENT_KEY_DOWN(41) 0xe030 0");
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        expect("EVENT_KEY_DOWN(41) 0xe022 0");
    }

    @Test
    public void softKeyboardTypesWithShift() throws Exception {
        // idle(1000) runs the delayed work of showing the keyboard before its visibility is
        // checked.
        activity.onInGameMenuItem(activity.inGameMenu.toggleKeyboardIndex);
        idle(1000);
        assertTrue(activity.gamepadManager.keyboard.isVisible());
        // The first press selects Esc; down twice reaches Shift, right from there is 'a'.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            // Centre on Shift sends its own down, 0x2a with 4. The letter's down and up that
            // follow also carry modifier 4.
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        expect("EVENT_KEY_DOWN(41) 0x2a 4");
        expect("EVENT_KEY_DOWN(41) 0x1e 4");
        expect("EVENT_KEY_UP(40) 0x1e 4");
        // hidden during play, the keyboard brings no creator menu
        activity.onInGameMenuItem(activity.inGameMenu.toggleKeyboardIndex);
        idle(1000);
        // The second toggle hides the keyboard, and neither it nor creatorMenu is left showing.
        assertFalse(activity.gamepadManager.keyboard.isVisible() || activity.creatorMenu.isVisible());
    }

    /**
     * Finds the laid-out creator row whose ToggleItem id matches and taps it with touch events 10
     * px inside its on-screen corner. Child i is paired with adapter item i, so only rows from the
     * first position onward that are laid out can be found; anything else ends in fail.
     */
    private void creatorItem(int id) {
        idle(100);
        for (int i = 0; i < activity.creatorMenu.getChildCount(); i++) {
            if (((ToggleItem) activity.creatorMenu.getAdapter().getItem(i)).id == id) {
                View item = activity.creatorMenu.getChildAt(i);
                int[] at = new int[2];
                item.getLocationOnScreen(at);
                long t = SystemClock.uptimeMillis();
                activity.creatorMenu.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, at[0] + 10, at[1] + 10));
                activity.creatorMenu.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, t + 10, at[0] + 10, at[1] + 10));
                idle(100);
                return;
            }
        }
        fail("no creator item " + id);
    }

    /**
     * Picks a row in the latest AlertDialog, the picker that the creator item just opened.
     */
    private static void pick(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
    }

    /**
     * Tap at the view's own origin, 10 ms long.
     */
    private static void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 0, 0));
        button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, t + 10, 0, 0));
    }

    /** Each control past the two fixed children: kind, key or type, and size. */
    private String controls() {
        StringBuilder text = new StringBuilder();
        FrameLayout container = activity.controlsContainer;
        // Children 0 and 1 are fixed. Any control that is neither a KeyButton nor a DpadView is
        // cast to JoystickView, so another ControlOverlay kind would throw here.
        for (int i = 2; i < container.getChildCount(); i++) {
            ControlOverlay control = (ControlOverlay) container.getChildAt(i);
            int key = control instanceof KeyButton ? ((KeyButton) control).getKey()
                    : control instanceof DpadView ? ((DpadView) control).getDpadType() : ((JoystickView) control).getJoystickType();
            text.append(control.getClass().getSimpleName()).append(key).append(' ').append(control.getSizeNormalized()).append(';');
        }
        return text.toString();
    }

    /**
     * Horizontal centre in container pixels, from leftMargin plus half the width. It compares
     * positions across a save and a load.
     */
    private int centreX(int child) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.controlsContainer.getChildAt(child).getLayoutParams();
        return lp.leftMargin + lp.width / 2;
    }

    /**
     * The creator item opens InterfaceListActivity for result, with the request code also sent as
     * the REQUEST_CODE extra. The list screen is then built from that same intent.
     */
    private InterfaceListActivity layoutList(int id) {
        creatorItem(id);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(id, intent.getIntExtra("REQUEST_CODE", 0));
        return Robolectric.buildActivity(InterfaceListActivity.class, intent).setup().get();
    }

    /**
     * Hands the list screen's result back to the connection activity for the intent it started.
     */
    private void returnResult(InterfaceListActivity list) {
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    @Test
    public void creatorAddsControlsThatSendWhenLockedAndLayoutLoadsBack() throws Exception {
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        creatorItem(1); // a key button: the key is picked on the on-screen keyboard, in the menu's place
        idle(1000);
        assertFalse(activity.creatorMenu.isVisible());
        // Pressing and releasing key 57 on the keyboard picks that key for the new button. The
        // lock check later expects 0x39, which is 57 in hex.
        activity.gamepadManager.keyboard.onPress(57);
        activity.gamepadManager.keyboard.onRelease(57);
        idle(1000);
        assertTrue(activity.creatorMenu.isVisible()); // back once the keyboard hides
        creatorItem(2);
        pick(0); // left mouse button
        creatorItem(3);
        pick(0); // arrow keys d-pad
        creatorItem(4);
        pick(5); // WASD joystick
        creatorItem(5);
        pick(4); // LB
        idle(100);
        FrameLayout container = activity.controlsContainer;
        // Two fixed children plus the five controls just added.
        assertEquals(7, container.getChildCount());

        // Unlocked, a control is dragged by the finger's way.
        ControlOverlay key = (ControlOverlay) container.getChildAt(2);
        int left = ((FrameLayout.LayoutParams) key.getLayoutParams()).leftMargin;
        long t = SystemClock.uptimeMillis();
        key.onTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 100, 100));
        key.onTouchEvent(event(MotionEvent.ACTION_MOVE, t, t + 10, 400, 100));
        assertEquals(left + 300, ((FrameLayout.LayoutParams) key.getLayoutParams()).leftMargin);

        InterfaceListActivity save = layoutList(ConnectionActivity.REQUEST_SAVE_INTERFACE);
        assertEquals(0, ((ListView) save.findViewById(R.id.interfacesList)).getCount()); // none saved yet: no blank row
        assertTrue((save.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ((EditText) save.findViewById(R.id.saveText)).setText("mine");
        save.findViewById(R.id.saveButton).performClick();
        returnResult(save);
        // Snapshot of the controls' kinds, keys and sizes, and of the dragged control's centre,
        // for comparison after loading.
        String saved = controls();
        int dragged = centreX(2);

        creatorItem(0); // lock: now each control sends its input
        press(key.getChildAt(0));
        assertTrue(expect("0x39").contains("EVENT_KEY_DOWN(41) 0x39 0")); // picking the key sent nothing
        expect("EVENT_KEY_UP(40) 0x39 0");
        // Children 3 to 6 follow the order they were added: mouse button, d-pad, joystick, then
        // gamepad button.
        press(((KeyButton) container.getChildAt(3)).getChildAt(0));
        expect("EVENT_MOUSE_LEFT_DOWN_RELATIVE");
        // The d-pad's first child is itself a KeyButton whose first child takes the press. With
        // arrow keys picked, it sends 0xe048.
        press(((KeyButton) ((DpadView) container.getChildAt(4)).getChildAt(0)).getChildAt(0));
        expect("EVENT_KEY_DOWN(41) 0xe048 0");
        JoystickView joystick = (JoystickView) container.getChildAt(5);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) joystick.getLayoutParams();
        t = SystemClock.uptimeMillis();
        // Touch at the joystick's top edge, horizontally centred.
        joystick.onTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, lp.leftMargin + lp.width / 2f, lp.topMargin));
        expect("EVENT_KEY_DOWN(41) 0x11 0"); // pushed up: W
        press(((KeyButton) container.getChildAt(6)).getChildAt(0));
        // The LB control goes out as a gamepad report with buttons=0x100, not as a key event.
        assertTrue(expect("report").startsWith("report buttons=0x100 "));

        // clearWidgets empties the controls first, so matching controls afterwards must come from
        // the saved layout.
        activity.gamepadManager.clearWidgets();
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        InterfaceListActivity load = layoutList(ConnectionActivity.REQUEST_LOAD_INTERFACE);
        ListView names = load.findViewById(R.id.interfacesList);
        // Row 0 is "mine", the only saved layout.
        names.performItemClick(null, 0, 0);
        returnResult(load);
        assertEquals(saved, controls());
        // The loaded centre may differ from the saved one by up to 2 px.
        assertEquals(dragged, centreX(2), 2);
        // loaded in the open editor, a control is unlocked: it is dragged
        ControlOverlay loaded = (ControlOverlay) container.getChildAt(2);
        t = SystemClock.uptimeMillis();
        loaded.onTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 100, 100));
        loaded.onTouchEvent(event(MotionEvent.ACTION_MOVE, t, t + 10, 200, 100));
        // While unlocked, a 100 px drag moves the loaded control's centre 100 px to the right.
        assertEquals(dragged + 100, centreX(2), 2);
    }

    @Test
    public void cancelledTouchesReleaseControlsAndRepeatedWheelDownsStopOnUp() throws Exception {
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        creatorItem(2);
        pick(0); // left mouse button
        creatorItem(4);
        pick(5); // WASD joystick
        creatorItem(2);
        pick(3); // wheel forward
        creatorItem(0);
        FrameLayout container = activity.controlsContainer;
        View button = ((KeyButton) container.getChildAt(2)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A cancel on a held mouse button sends the left release and clears its pressed state.
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 0, 0));
        button.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, t, t + 10, 0, 0));
        expect("EVENT_MOUSE_LEFT_UP_RELATIVE");
        assertFalse(button.isPressed());

        JoystickView joystick = (JoystickView) container.getChildAt(3);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) joystick.getLayoutParams();
        // A cancel on the pushed-up joystick releases the key it held.
        joystick.onTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, lp.leftMargin + lp.width / 2f, lp.topMargin));
        joystick.onTouchEvent(event(MotionEvent.ACTION_CANCEL, t, t + 10, lp.leftMargin + lp.width / 2f, lp.topMargin));
        expect("EVENT_KEY_UP(40) 0x11 0");

        View wheel = ((KeyButton) container.getChildAt(4)).getChildAt(0);
        wheel.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 0, 0));
        // After a second down with no up between, two forwards are expected. The log is cleared
        // 300 ms after the up, then must stay free of WHEEL for 500 ms, more than two repeat
        // periods. So no repeat survives the extra down.
        wheel.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t + 10, 0, 0)); // a repeated down
        wheel.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, t + 20, 0, 0));
        expect("EVENT_MOUSE_WHEEL_FORWARD");
        expect("EVENT_MOUSE_WHEEL_FORWARD");
        Thread.sleep(300);
        host.received.clear();
        Thread.sleep(500); // the wheel repeats every 200 ms while held
        assertFalse(host.received.toString(), host.received.toString().contains("WHEEL"));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void creatorMenuKeysWrapPastItemsNotLaidOut() throws Exception {
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        idle(1000);
        // At 320 by 480 dp, the creator menu lays out fewer children than its adapter has, so the
        // last item has no view.
        assertTrue(activity.creatorMenu.getChildCount() < activity.creatorMenu.getAdapter().getCount());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)); // to the last item
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); // round to the first
        // Left from the start wraps to the last item, which is not laid out. Right wraps back, and
        // the first laid-out child ends up selected.
        assertTrue(activity.creatorMenu.getChildAt(0).isSelected());
    }

    @Test
    public void tiltJoystickSendsStickFromSensors() throws Exception {
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        // Item 6 opens the tilt settings dialog.
        creatorItem(6);
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.enabled)).setChecked(true);
        settings.findViewById(R.id.close).performClick(); // the next reading becomes the neutral pose
        idle(100);
        // Readings go through the shadow manager to registered listeners. Both an accelerometer
        // and a magnetic reading are sent before the tilted accelerometer reading.
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        sensor(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.3f); // tilted sideways: the stick (mouse move by default) moves
        String move = expect("EVENT_MOUSE_MOVE_RELATIVE");
        // The y delta, at index 3, must be nonzero.
        assertNotEquals(move, 0, value(move, 3));
    }

    /**
     * Two finger pointers with ids 0 and 1 at the same height. obtain is given 2 pointers, meta
     * and button state 0, precision 1, device 0, the touchscreen source and no flags.
     */
    private static MotionEvent twoFingers(int action, long t, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void twoFingersZoomAndPanTheVideoAndSendNothing() throws Exception {
        ContentImageView video = activity.contentImage;
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 500, 300));
        // The second finger goes down at index 1, shifted into the action bits, 100 px right of
        // the first.
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 500, 600, 300));
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, t + 10, 500, 700, 300));
        // The fingers' spread grows from 100 to 200, so zoom is 2 about x 600. That gives left =
        // 600 - 2 * 600 = -600.
        assertEquals(2.0, video.zoom, 1e-6); // fingers twice as far apart: 2x about their centre (600, 300)
        assertEquals(-600, video.left, 0.5);
        // Both fingers move 40 right, so left goes from -600 to -560 and zoom stays 2.
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, t + 20, 540, 740, 300));
        assertEquals(40, video.offset.x, 0); // both moved 40 right at the same distance: a pan only
        assertEquals(-560, video.left, 0.5);
        assertEquals(2.0, video.zoom, 1e-6);
        // The key gives the log a known line. expect drops everything up to it, and the rest is
        // then checked for MOUSE.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        expect("EVENT_KEY_DOWN");
        assertFalse(host.received.toString(), String.join("", host.received).contains("MOUSE"));
    }

    @Test
    public void controlDroppedOnDeleteButtonIsRemoved() throws Exception {
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        creatorItem(2);
        pick(0); // left mouse button, unlocked while the creator is open
        idle(100);
        FrameLayout container = activity.controlsContainer;
        ControlOverlay control = (ControlOverlay) container.getChildAt(2);
        int top = ((FrameLayout.LayoutParams) control.getLayoutParams()).topMargin;
        // Offsetting the container by 200 px makes screen and container coordinates differ during
        // the drag.
        container.setTranslationY(200); // the controls' frame is not at the screen's top
        long t = SystemClock.uptimeMillis();
        // Touching down on an unlocked control shows the delete button.
        control.onTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, 100, 500));
        assertEquals(View.VISIBLE, container.findViewById(R.id.delete_button).getVisibility());
        // The finger moves up by the control's topMargin.
        control.onTouchEvent(event(MotionEvent.ACTION_MOVE, t, t + 10, 100, 500 - top)); // up to the button at the top
        idle(100);
        control.onTouchEvent(event(MotionEvent.ACTION_UP, t, t + 20, 100, 500 - top));
        idle(1000);
        // Only the two fixed children remain, so the control was removed.
        assertEquals(2, container.getChildCount());
    }

    @Test
    public void turretMouseReportsReachHost() throws Exception {
        // Drops the connection made before the test, then sets the device model, manufacturer and
        // location permission. It also binds the service before connecting again, so the new
        // activity sees all of them when it is created.
        disconnect(); // the turret handler exists only on a Razer Forge with the location permission
        ShadowBuild.setModel("Forge");
        ShadowBuild.setManufacturer("razer");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        turretMouseService mouse = Robolectric.setupService(turretMouseService.class);
        // Binding to turretMouseService hands back this instance's binder, so reports fed to it
        // reach the activity.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, turretMouseService.class), mouse.onBind(null));
        connect();
        // In this report, 1 in the first field presses left, 5 and -3 move the mouse, and the last
        // 1 scrolls forward. The all-zero report that follows releases the left button.
        mouse.feedReport(new int[]{1, 5, -3, 1});
        expect("EVENT_MOUSE_MOVE_RELATIVE(5) 5 -3");
        expect("EVENT_MOUSE_LEFT_DOWN_RELATIVE");
        expect("EVENT_MOUSE_WHEEL_FORWARD");
        mouse.feedReport(new int[]{0, 0, 0, 0});
        expect("EVENT_MOUSE_LEFT_UP_RELATIVE");
    }

    /**
     * Sends one reading to listeners of the default sensor of that type, stamped with the current
     * elapsed time in nanoseconds.
     */
    private void sensor(int type, float x, float y, float z) {
        Sensor sensor = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
}
