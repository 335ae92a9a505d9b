/*
 * Runs one remote session. onCreate builds the connection thread, the command dispatcher and the
 * audio decoder over shared message queues, connects the gamepad manager's input handlers to the
 * video view, and then starts the threads. The workers report back through a Handler on this
 * activity, and handleMessage switches on msg.what to update the UI. Input callbacks offer each
 * event to the gamepad parts first, and anything left goes to the host as a key packet. onDestroy
 * queues a close packet and interrupts every thread.
 */
package com.callalia.remotr.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callalia.remotr.AppsRepository;
import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.adapters.MenuItemAdapter;
import com.callalia.remotr.controls.KeyboardController;
import com.callalia.remotr.customviews.ContentImageView;
import com.callalia.remotr.customviews.CountdownTask;
import com.callalia.remotr.customviews.HorizontalListView;
import com.callalia.remotr.customviews.InGameMenuView;
import com.callalia.remotr.customviews.StartingGameView;
import com.callalia.remotr.gamepad.CreatorMenuListener;
import com.callalia.remotr.gamepad.GamepadManager;
import com.callalia.remotr.input.GamepadController;
import com.callalia.remotr.input.TouchpadGestureHandler;
import com.callalia.remotr.model.Device;
import com.callalia.remotr.model.Marker;
import com.callalia.remotr.model.ToggleItem;
import com.callalia.remotr.stream.AudioDecoder;
import com.callalia.remotr.stream.CommandDispatcher;
import com.callalia.remotr.stream.ConnectionThread;
import com.callalia.remotr.stream.MessageQueues;
import com.callalia.remotr.stream.VideoDecoder;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The screen of a running session: creates the stream threads and the input parts and joins them.
 * The threads run from onCreate to onDestroy; the video decoder while the video view has a surface.
 */
public class ConnectionActivity extends Activity implements Handler.Callback, TextureView.SurfaceTextureListener {
    /**
     * The save and load codes are also the ids of two creator-menu items, so one number both picks
     * the menu action and marks the result that comes back.
     */
    static final int REQUEST_APP = 1, REQUEST_SAVE_INTERFACE = 21, REQUEST_LOAD_INTERFACE = 20;

    /**
     * Created while the activity is constructed, on the main thread, so handleMessage runs on the
     * UI thread and may touch views.
     */
    final Handler handler = new Handler(this);
    /**
     * The queues are handed to the connection thread and read by the dispatcher (dataQueue), the
     * audio decoder (audioQueue) and the video decoder (videoQueue).
     */
    final MessageQueues queues = new MessageQueues();
    Device target;
    public ConnectionThread connectionThread;
    CommandDispatcher dispatcher;
    AudioDecoder audioDecoder;
    /**
     * Null until the video view has a surface, and again once that surface is destroyed.
     */
    VideoDecoder videoDecoder;
    public GamepadManager gamepadManager;

    ContentImageView contentImage;
    FrameLayout indicatorLayer;
    FrameLayout controlsContainer;
    ImageView remoteCursor;
    View progress;
    HorizontalListView creatorMenu;
    MenuItemAdapter creatorMenuAdapter;
    InGameMenuView inGameMenu;
    StartingGameView startingGameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connection);
        contentImage = findViewById(R.id.content_image);
        // The surface arrives after onCreate, so the listener has to be in place before then for
        // onSurfaceTextureAvailable to start the video decoder.
        contentImage.setSurfaceTextureListener(this);
        indicatorLayer = findViewById(R.id.indicator_layer);
        controlsContainer = findViewById(R.id.controls_container);
        remoteCursor = findViewById(R.id.remote_cursor);
        progress = findViewById(R.id.connection_progress);
        creatorMenu = findViewById(R.id.creator_menu);
        inGameMenu = findViewById(R.id.in_game_menu);
        startingGameView = findViewById(R.id.starting_game);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Rebuilds the host from the extras that MainActivity wrote with saveToIntent.
        target = new Device(getIntent());
        // The token is "" when signed out. test_mode defaults to false.
        connectionThread = new ConnectionThread(this, target, UserSession.getInstance(this).getAuthToken(),
                queues, handler, prefs.getBoolean("test_mode", false));
        dispatcher = new CommandDispatcher(queues.dataQueue, handler);
        audioDecoder = new AudioDecoder(this, queues.audioQueue);

        gamepadManager = new GamepadManager(this, controlsContainer, connectionThread);
        gamepadManager.setupKeyboard((KeyboardView) findViewById(R.id.keyboard), (ImageView) findViewById(R.id.keyboard_cursor));
        // These view references are assigned after the manager is constructed, so its handlers
        // must not use them in their constructors.
        gamepadManager.mouseHandler.contentImage = contentImage;
        gamepadManager.mouseHandler.indicatorLayer = indicatorLayer;
        gamepadManager.touchHandler.contentImage = contentImage;
        gamepadManager.keyboardHandler.joystickContainer = controlsContainer;
        // The Razer handler is optional. Binding happens only when it exists, and onDestroy
        // unbinds it the same way.
        if (gamepadManager.razerHandler != null) {
            gamepadManager.razerHandler.contentImage = contentImage;
            gamepadManager.razerHandler.bindMouseService();
        }

        setupCreatorMenu();
        inGameMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onInGameMenuItem(position);
            }
        });

        // The threads start last, once every view and handler they may reach through messages has
        // been set.
        connectionThread.start();
        dispatcher.start();
        audioDecoder.start();
    }

    private void setupCreatorMenu() {
        ArrayList<ToggleItem> items = new ArrayList<>();
        items.add(new ToggleItem(android.R.drawable.ic_lock_lock, getString(R.string.creator_lock), 0));
        items.add(new ToggleItem(android.R.drawable.ic_menu_add, getString(R.string.custom_button), 1));
        items.add(new ToggleItem(android.R.drawable.ic_menu_add, getString(R.string.creator_mouse_button), 2));
        items.add(new ToggleItem(android.R.drawable.ic_menu_add, getString(R.string.dpad), 3));
        items.add(new ToggleItem(android.R.drawable.ic_menu_add, getString(R.string.creator_joystick), 4));
        items.add(new ToggleItem(android.R.drawable.ic_menu_add, getString(R.string.xinput_widgets), 5));
        items.add(new ToggleItem(android.R.drawable.ic_menu_rotate, getString(R.string.accelerometer_dialog_title), 6));
        items.add(new ToggleItem(android.R.drawable.ic_menu_manage, getString(R.string.gamepad_controller_settings_title), 7));
        // Ids 0-7 go to CreatorMenuListener. The save and load ids carry the request codes
        // themselves.
        items.add(new ToggleItem(android.R.drawable.ic_menu_save, getString(R.string.save_interface), REQUEST_SAVE_INTERFACE));
        items.add(new ToggleItem(android.R.drawable.ic_menu_upload, getString(R.string.load_interface), REQUEST_LOAD_INTERFACE));
        creatorMenuAdapter = new MenuItemAdapter(this, R.layout.creator_menu_item, items);
        creatorMenu.setAdapter(creatorMenuAdapter);
        final CreatorMenuListener listener = new CreatorMenuListener(this, gamepadManager, new CreatorMenuListener.CloseListener() {
            @Override
            public void onClose() {
                creatorMenu.hide();
            }
        });
        // A key picked for a new button hides the keyboard: the editor's menu comes back, not so during play.
        gamepadManager.keyboard.hideListener = new KeyboardController.HideListener() {
            @Override
            public void onHide() {
                if (!gamepadManager.locked) {
                    creatorMenu.show();
                }
            }
        };
        creatorMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are matched by item id rather than by position, so reordering the list
                // keeps each item's action.
                int itemId = ((ToggleItem) parent.getItemAtPosition(position)).id;
                // Saving and loading a layout go through the layout list; ids 0-7 are the editor's.
                if (itemId == REQUEST_SAVE_INTERFACE || itemId == REQUEST_LOAD_INTERFACE) {
                    startActivityForResult(new Intent(ConnectionActivity.this, InterfaceListActivity.class)
                            .putExtra("REQUEST_CODE", itemId), itemId);
                } else {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    void onInGameMenuItem(int position) {
        // The menu is hidden first, so a position that matches no index just closes it.
        inGameMenu.hide();
        if (position == inGameMenu.launchAppIndex) {
            startActivityForResult(new Intent(this, AppsActivity.class), REQUEST_APP);
        } else if (position == inGameMenu.openCreatorIndex) {
            creatorMenu.show();
            // Unlocking enables editing. It also makes the keyboard's hide listener bring the
            // creator menu back.
            gamepadManager.unlock();
        } else if (position == inGameMenu.toggleMouseIndex) {
            // Relative mode is static, so the switch outlasts this activity. The menu item is then
            // set to the new value.
            TouchpadGestureHandler.setRelativeMode(!TouchpadGestureHandler.getRelativeMode());
            inGameMenu.setItemOn(position, TouchpadGestureHandler.getRelativeMode());
        } else if (position == inGameMenu.toggleKeyboardIndex) {
            if (gamepadManager.keyboard.isVisible()) {
                gamepadManager.keyboard.hide();
            } else {
                gamepadManager.keyboard.show();
            }
        } else if (position == inGameMenu.optionsIndex) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (position == inGameMenu.disconnectIndex) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_APP) {
            // A missing id is read as 0.
            launchApp(data.getIntExtra("id", 0), data.getStringExtra("name"));
        } else if (requestCode == REQUEST_SAVE_INTERFACE) {
            gamepadManager.saveInterface(data.getStringExtra("INTERFACE"));
        } else if (requestCode == REQUEST_LOAD_INTERFACE) {
            gamepadManager.loadInterface(data.getStringExtra("INTERFACE"));
        }
    }

    /**
     * Asks the host to start the app, then shows the starting screen counting down from 15 s, with
     * its ad unless the user is ad-free.
     */
    void launchApp(int id, String name) {
        // The launch request only goes out if the session is authenticated. The starting screen is
        // shown either way.
        connectionThread.sendIfAuthenticated(PacketFactory.buildJsonPacket("launch", String.valueOf(id), null, name));
        boolean adFree = UserSession.getInstance(this).isAdFree();
        startingGameView.adView.setVisibility(adFree ? View.GONE : View.VISIBLE);
        if (!adFree) {
            startingGameView.adView.loadAd();
        }
        startingGameView.setVisibility(View.VISIBLE);
        startingGameView.timer = new Timer();
        // CountdownTask runs at once and then every 1000 ms. onDestroy cancels this timer.
        startingGameView.timer.schedule(new CountdownTask(startingGameView), 0, 1000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 3 and 4 show and hide the connection progress.
            case 3:
                progress.setVisibility(View.VISIBLE);
                break;
            case 4:
                progress.setVisibility(View.GONE);
                break;
            // The failure reason is optional. finish() means Back on the failure screen does not
            // return to the dead session.
            case 18:
                Intent intent = new Intent(this, ConnectionFailedActivity.class);
                if (msg.obj != null) {
                    intent.putExtra("connection_problem", (ConnectionThread.FailureReason) msg.obj);
                }
                startActivity(intent);
                finish();
                break;
            // The new list is stored before the listeners are told, so a page that registers later
            // can read appsJson.
            case 2:
                AppsRepository apps = AppsRepository.getInstance();
                apps.appsJson = (String) msg.obj;
                for (AppsRepository.OnAppsUpdatedListener listener : apps.listeners) {
                    listener.onAppsUpdated(apps.appsJson);
                }
                break;
            case 10:
                showRemoteCursor((Marker) msg.obj);
                break;
            case 19:
                gamepadManager.setVersion((String) msg.obj);
                break;
            // Marks a request as pending and then flushes it on the connection thread.
            case 7:
                connectionThread.pendingRequest = true;
                connectionThread.flushPendingRequest();
                break;
        }
        // Returns true for every code, including unknown ones, so no message falls through to
        // other handling.
        return true;
    }

    /**
     * The host's cursor at its place on the shown video (x and y are fractions of the video).
     */
    private void showRemoteCursor(Marker marker) {
        // A marker without a bitmap moves the cursor and keeps its last image.
        if (marker.bitmap != null) {
            remoteCursor.setImageBitmap(marker.bitmap);
        }
        // With translateLeft 100, x 0.5, scaled width 800 and zoom 2, the cursor lands at 100 +
        // 0.5 * 800 * 2 = 900 px.
        remoteCursor.setTranslationX((float) (contentImage.getTranslateLeft() + marker.x * contentImage.getScaledWidth() * contentImage.getZoom()));
        remoteCursor.setTranslationY((float) (contentImage.getTranslateTop() + marker.y * contentImage.getScaledHeight() * contentImage.getZoom()));
        remoteCursor.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first handler to return true wins: touch, then mouse, then the default.
        return gamepadManager.touchHandler.onTouchEvent(event) || gamepadManager.mouseHandler.onTouchEvent(event)
                || super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (gamepadManager.touchHandler.onGenericMotionEvent(event)) {
            return true;
        }
        // While the keyboard is shown, a stick steps its cursor from key to key.
        if (gamepadManager.keyboard.isVisible()) {
            // Only the filtered tilt is stored here. The keyboard steps its cursor from these
            // values elsewhere.
            gamepadManager.keyboard.tiltX = KeyboardController.getFilteredAxis(event, event.getDevice(), MotionEvent.AXIS_X);
            gamepadManager.keyboard.tiltY = KeyboardController.getFilteredAxis(event, event.getDevice(), MotionEvent.AXIS_Y);
            return true;
        }
        // Null controller slots are skipped, and the first controller to take the event ends the
        // search.
        for (GamepadController controller : gamepadManager.controllers) {
            if (controller != null && controller.onGenericMotionEvent(event)) {
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The gamepad manager comes first, so a key it maps never opens the menu or reaches the
        // host.
        if (gamepadManager.onKeyDown(keyCode, event)) {
            return true;
        }
        // Back toggles the in-game menu instead of leaving. The menu's disconnect item is what
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inGameMenu.isVisible()) {
                inGameMenu.hide();
            } else {
                inGameMenu.show();
            }
            return true;
        }
        return sendKey(PacketFactory.EventType.EVENT_KEY_DOWN, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up goes only to the controllers, not through gamepadManager.onKeyDown's path.
        for (GamepadController controller : gamepadManager.controllers) {
            if (controller != null && controller.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return sendKey(PacketFactory.EventType.EVENT_KEY_UP, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Hardware keys go to the host as key events; keys without a scan code are left to Android.
     */
    private boolean sendKey(PacketFactory.EventType type, KeyEvent event) {
        byte[] packet = PacketFactory.buildKeyPacket(type, event);
        if (packet != null) {
            connectionThread.sendIfAuthenticated(packet);
        }
        // Returns whether a packet was built, even when sendIfAuthenticated does not send it.
        return packet != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // "1.5" becomes a factor of 1.5. The value is read again on every resume, so a change
            // made in Settings applies on return.
            gamepadManager.mouseHandler.accelerationFactor = Float.parseFloat(prefs.getString("mouse_acceleration", "1"));
        } catch (NumberFormatException e) { // an emptied or malformed setting counts as its default
            gamepadManager.mouseHandler.accelerationFactor = 1;
        }
        // Only audio follows the activity's pause and resume. The network and decoder threads keep
        // running.
        audioDecoder.resumePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        audioDecoder.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The close packet lets the host end the session, which also ends a read in progress.
        connectionThread.enqueue(PacketFactory.getClosePacket());
        connectionThread.interrupt();
        dispatcher.interrupt();
        audioDecoder.interrupt();
        // Null when the surface was already destroyed.
        if (videoDecoder != null) {
            videoDecoder.interrupt();
        }
        gamepadManager.keyboardHandler.stop();
        ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(gamepadManager);
        if (gamepadManager.razerHandler != null) {
            gamepadManager.razerHandler.unbindMouseService();
        }
        // Null if no app was launched in this session.
        if (startingGameView.timer != null) {
            startingGameView.timer.cancel();
        }
        startingGameView.adView.destroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The video fills the view, so touches and mouse moves map over the whole of it.
        contentImage.setVideoSize(width, height);
        // A new decoder is made for each surface, drawing into a Surface that wraps the texture.
        videoDecoder = new VideoDecoder(this, new Surface(texture), queues.videoQueue, connectionThread, handler);
        videoDecoder.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets TextureView release the texture, so the decoder is stopped first.
        // Clearing the field lets onDestroy skip it and lets the next surface start a new one.
        videoDecoder.interrupt();
        videoDecoder = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
