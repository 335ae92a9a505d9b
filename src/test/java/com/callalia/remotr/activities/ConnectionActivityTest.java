/*
 * Runs ConnectionActivity against a StreamingHost started on a free port with app id 7, the same
 * id the intent passes. Decoders registered with Robolectric record the video format the app
 * configures and the audio bytes it feeds in. A test can therefore wait until both media paths and
 * the apps list have arrived. Sessions are built by connect, which stores the token first.
 * Failures are read from the ConnectionFailedActivity intent. waitFor is the shared polling
 * helper, also used by AppsActivityTest.
 */
package com.callalia.remotr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.callalia.remotr.AppsRepository;
import com.callalia.remotr.R;
import com.callalia.remotr.adapters.MainPagerAdapter;
import com.callalia.remotr.input.TouchpadGestureHandler;
import com.callalia.remotr.model.Game;
import com.callalia.remotr.stream.ConnectionThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import standin.StreamingHost;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    private StreamingHost host;
    private int port;
    private MediaFormat videoFormat;
    private byte[] audioInput;

    @Before
    public void startHost() throws Exception {
        host = new StreamingHost(0, 7, "stubs/data/apps.json", "stubs/data/video.h264", "stubs/data/audio.mp3");
        // start returns the port actually bound, which connect passes as the Port extra.
        port = host.start();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
        // The apps JSON that the session loads lives in a singleton, so it is cleared for the next
        // test.
        AppsRepository.getInstance().appsJson = "";
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds. The deadline is asserted before each idle, and the condition
        // is evaluated again after each 20 ms sleep.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<ConnectionActivity> connect(int port, String token) {
        // The token is stored before the activity is built, so the connection sends it; an empty
        // token makes the host refuse the login, as refusedLoginAndClosedPortOpenFailureScreen
        // shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("AuthToken", token).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class)
                .putExtra("IP", "127.0.0.1").putExtra("Port", port).putExtra("Id", 7);
        // setup drives the activity through create, start and resume before returning the
        // controller.
        return Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
    }

    private void registerDecoders() {
        // Lists an AVC decoder so the app finds a codec for the H.264 stream; its name ties it to
        // the decoder config registered below.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Input and output buffers are 65536 bytes each. The video codec produces no output; it
        // only records the format it is configured with.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                videoFormat = format;
            }
        }));
        // Registered under the decoder name the app asks for with MP3 audio. process keeps the
        // latest input buffer, so its first bytes can be checked as a frame header.
        ShadowMediaCodec.addDecoder("OMX.google.mp3.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] data = new byte[in.remaining()];
                in.get(data);
                audioInput = data;
            }
        }));
    }

    @Test
    public void sessionPlaysStreamAndLaunchesPickedApp() throws Exception {
        registerDecoders();
        AppsActivityTest.offlinePicasso();
        // Robolectric starts with every stream at volume 0, which the audio decoder treats as muted.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        final ConnectionActivity activity = connect(port, "tok").get();
        // A 320 by 240 surface texture gives the video decoder a surface to render to.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitFor(() -> videoFormat != null && audioInput != null && !AppsRepository.getInstance().appsJson.isEmpty());
        // The SPS of the stand-in's stream says 320x240; audio arrives as MPEG frames (sync word 0xFFE).
        assertEquals(320, videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(0xFF, audioInput[0] & 0xFF);
        assertEquals(0xE0, audioInput[1] & 0xE0);

        // The launch item opens AppsActivity for a result; that same intent is reused to build the
        // picker.
        activity.onInGameMenuItem(activity.inGameMenu.launchAppIndex);
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, pickIntent).setup().get();
        ViewPager pager = apps.findViewById(R.id.container);
        AppsFragment games = (AppsFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(0);
        // Space Miner is looked up in the Games tab of the list received from the host.
        int position = games.adapter.filteredApps.indexOf(findGame(games, "Space Miner"));
        // The click is simulated with the position alone; both view arguments are null.
        games.onItemClick(null, null, position, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(apps).getResultCode());

        // Delivers the picker's result back to the session, as Android would after the picker
        // finishes.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(apps).getResultIntent());
        // "json " marks the command the host received; its payload must carry app id 102 as args,
        // along with the app name.
        waitFor(() -> host.received.toString().contains("json "));
        assertTrue(host.received.toString().contains("\"args\":\"102\""));
        assertTrue(host.received.toString().contains("\"name\":\"Space Miner\""));
        assertEquals(View.VISIBLE, activity.startingGameView.getVisibility());
        // Without ad-free time the ad view on the starting screen holds one child.
        assertEquals(1, activity.startingGameView.adView.getChildCount());
        TextView countdown = activity.findViewById(R.id.startingGameText);
        // The countdown text is polled until it ends with " 15".
        waitFor(() -> countdown.getText().toString().endsWith(" 15"));
    }

    /**
     * Returns null when no game has that name.
     */
    private static Game findGame(AppsFragment fragment, String name) {
        for (Game game : fragment.adapter.filteredApps) {
            if (game.name.equals(name)) {
                return game;
            }
        }
        return null;
    }

    /**
     * Builds a session and waits for it to finish. It then returns the reason passed in the
     * connection_problem extra of the failure screen that was opened.
     */
    private ConnectionThread.FailureReason failureOf(int port, String token) throws Exception {
        final ConnectionActivity activity = connect(port, token).get();
        waitFor(() -> activity.isFinishing());
        Intent failed = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionFailedActivity.class.getName(), failed.getComponent().getClassName());
        return (ConnectionThread.FailureReason) failed.getSerializableExtra("connection_problem");
    }

    @Test
    public void refusedLoginAndClosedPortOpenFailureScreen() throws Exception {
        // The host refuses an empty token, which gives AUTH_FAILED.
        assertEquals(ConnectionThread.FailureReason.AUTH_FAILED, failureOf(port, ""));
        int closedPort;
        // The socket is closed on leaving the block, so a connection to that port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Robolectric's active network is a cellular one.
        assertEquals(ConnectionThread.FailureReason.CANNOT_CONNECT_CELLULAR, failureOf(closedPort, "tok"));
    }

    @Test
    public void disconnectStopsAllThreads() throws Exception {
        ActivityController<ConnectionActivity> controller = connect(port, "tok");
        final ConnectionActivity activity = controller.get();
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitFor(() -> !AppsRepository.getInstance().appsJson.isEmpty());
        // writerThread is private to ConnectionThread, so it is read by reflection to check that
        // it stops too.
        Field writerField = ConnectionThread.class.getDeclaredField("writerThread");
        writerField.setAccessible(true);
        Thread writer = (Thread) writerField.get(activity.connectionThread);

        activity.onInGameMenuItem(activity.inGameMenu.disconnectIndex);
        assertTrue(activity.isFinishing());
        // Driving the controller on to destroy runs the activity's teardown after finish.
        controller.pause().stop().destroy();
        waitFor(() -> host.received.contains("close")); // the queued close packet is written before the socket closes
        for (Thread thread : new Thread[]{activity.connectionThread, writer, activity.dispatcher, activity.audioDecoder, activity.videoDecoder}) {
            // Each thread gets five seconds to end; a thread still alive after that fails the
            // test.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void adFreeStartingScreenHasNoAd() throws Exception {
        // Sixty pro seconds counted from now make this session ad-free.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("ProSecondsLeft", 60).putLong("ProSince", System.currentTimeMillis()).commit();
        ConnectionActivity activity = connect(port, "tok").get();
        // Launching directly, without the picker, shows the starting screen at once.
        activity.launchApp(102, "Space Miner");
        assertEquals(View.VISIBLE, activity.startingGameView.getVisibility());
        assertEquals(View.GONE, activity.startingGameView.adView.getVisibility());
        assertEquals(0, activity.startingGameView.adView.getChildCount());
        // Back during the countdown opens the in-game menu drawn above the starting screen
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.inGameMenu.isVisible());
        ViewGroup root = (ViewGroup) activity.inGameMenu.getParent();
        // A child with a higher index is drawn later, so the menu lies above the starting screen.
        assertTrue(root.indexOfChild(activity.inGameMenu) > root.indexOfChild(activity.startingGameView));
        activity.startingGameView.hide();
    }

    @Test
    public void failureScreenShowsItsReasonElseTheDefault() {
        Intent blocked = new Intent(RuntimeEnvironment.getApplication(), ConnectionFailedActivity.class)
                .putExtra("connection_problem", ConnectionThread.FailureReason.AUTH_FAILED_BLOCKED);
        TextView reason = Robolectric.buildActivity(ConnectionFailedActivity.class, blocked).setup().get().findViewById(R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error_auth_blocked), reason.getText().toString());
        // With no reason extra the default message is shown.
        TextView none = Robolectric.setupActivity(ConnectionFailedActivity.class).findViewById(R.id.message);
        assertEquals("Could not connect to the PC.", none.getText().toString());
    }

    @Test
    public void menuTogglesMouseModeOpensCreatorAndOptions() throws Exception {
        // a mouse acceleration that is no number counts as the default, 1; a number is read on resume
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mouse_acceleration", ".").commit();
        ActivityController<ConnectionActivity> controller = connect(port, "tok");
        ConnectionActivity activity = controller.get();
        // The value "." is not a number, so the factor falls back to 1.
        assertEquals(1f, activity.gamepadManager.mouseHandler.accelerationFactor, 0);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mouse_acceleration", "2.5").commit();
        // Pausing and resuming makes the activity read the new value.
        controller.pause().resume();
        assertEquals(2.5f, activity.gamepadManager.mouseHandler.accelerationFactor, 0);
        GridView grid = activity.findViewById(R.id.in_game_menu_grid);
        int toggle = activity.inGameMenu.toggleMouseIndex;
        // The mode is static and shared across tests, so its starting value is read rather than
        // assumed.
        boolean relative = TouchpadGestureHandler.getRelativeMode();
        // Clicked twice, so the static mode is left as found.
        for (boolean expected : new boolean[]{!relative, relative}) {
            grid.performItemClick(null, toggle, 0);
            assertEquals(expected, TouchpadGestureHandler.getRelativeMode());
            // After each click the menu item's on flag follows the mode.
            assertEquals(expected, activity.inGameMenu.getMenuItem(toggle).on);
        }
        assertFalse(activity.creatorMenu.isVisible());
        activity.onInGameMenuItem(activity.inGameMenu.openCreatorIndex);
        assertTrue(activity.creatorMenu.isVisible());
        // Opening the creator menu leaves the gamepad unlocked.
        assertFalse(activity.gamepadManager.locked);
        activity.onInGameMenuItem(activity.inGameMenu.optionsIndex);
        // The options item starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
