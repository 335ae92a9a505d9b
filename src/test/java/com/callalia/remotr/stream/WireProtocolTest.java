/*
 * Runs the app's connection, probe and broadcast code against a StreamingHost with id 42 that is
 * started before and stopped after each test, plus one parser test that needs no host. Whatever
 * the code under test sends to handler is copied into messages, and tests pick results out by
 * their what code: 4 after login, 18 with the failure reason, 1 with a discovered device. The
 * handler belongs to the main looper, so await() idles it on every pass to get those messages
 * delivered.
 */
package com.callalia.remotr.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callalia.remotr.Packet;
import com.callalia.remotr.activities.ConnectionActivity;
import com.callalia.remotr.model.Device;
import com.callalia.remotr.net.H264ParameterSetParser;
import com.callalia.remotr.net.IpAddress;
import com.callalia.remotr.tasks.HostConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Subscriber;
import standin.StreamingHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's wire-protocol classes against the streaming-host stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class WireProtocolTest {
    private static final int HOST_ID = 42;
    private StreamingHost host;
    private int port;
    private final List<Message> messages = new ArrayList<>();
    /**
     * The callback stores a copy from Message.obtain(m) because the looper recycles the original
     * after dispatch; add() returning true marks the message handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));

    @Before
    public void startHost() throws Exception {
        host = new StreamingHost(0, HOST_ID, "stubs/data/apps.json", "stubs/data/video.h264", "stubs/data/audio.mp3");
        host.partSize = 100; // the app list arrives in several parts
        port = host.start();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    private Device target() {
        Device device = new Device();
        device.addresses.add(new IpAddress("127.0.0.1"));
        device.port = port;
        device.deviceId = HOST_ID;
        return device;
    }

    /** Runs the main looper's posted work until the condition holds (at most 10 s). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Stops at the condition or after 10 s; the final assert checks again so a timeout fails
        // the test instead of returning quietly.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Message message(int what) {
        // Returns the first message with that code, or null when none has arrived yet.
        for (Message m : new ArrayList<>(messages)) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    private ConnectionThread connect(String token, MessageQueues queues) {
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).get();
        // Without the network-state service the thread reports the login's own outcome; with it,
        // a loopback host is never on this device's subnet and the reason becomes a network one.
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectionThread thread = new ConnectionThread(activity, target(), token, queues, handler, true);
        thread.start();
        return thread;
    }

    @Test
    public void acceptedLoginRoutesVideoAudioAndAppListToTheirQueues() throws Exception {
        MessageQueues queues = new MessageQueues();
        ConnectionThread thread = connect("token", queues);
        try {
            // Needs video, audio and two data packets, the version and the app list; finally
            // interrupts the thread even when the wait times out.
            await(() -> !queues.videoQueue.isEmpty() && !queues.audioQueue.isEmpty() && queues.dataQueue.size() >= 2);
        } finally {
            thread.interrupt();
        }
        assertNotNull(message(4));
        assertTrue(queues.videoQueue.peek().isType(1));
        assertTrue(queues.audioQueue.peek().isType(8));
        // The version packet arrives before the app list, so the first poll is the version.
        Packet version = queues.dataQueue.poll(), apps = queues.dataQueue.poll();
        assertEquals(StreamingHost.VERSION, new String(version.toByteArray(), StandardCharsets.UTF_8));
        // The file on disk is UTF-8 while the packet carries UTF-16LE, so both are decoded to
        // strings before comparing.
        assertTrue(apps.isType(7));
        // reassembled from its 100-byte parts
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/apps.json")), StandardCharsets.UTF_8),
                new String(apps.toByteArray(), StandardCharsets.UTF_16LE));
    }

    private Object failureOf(String token) throws Exception {
        ConnectionThread thread = connect(token, new MessageQueues());
        // Waits for the thread to end, then idles once more so the last message it posted is
        // delivered; if no code 18 arrived, reading obj throws.
        await(() -> !thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        return message(18).obj;
    }

    @Test
    public void refusedLoginEndsWithAuthFailed() throws Exception {
        // An empty token is refused with AUTH_FAILED; the token "blocked" below gets the separate
        // blocked reason.
        assertEquals(ConnectionThread.FailureReason.AUTH_FAILED, failureOf(""));
    }

    @Test
    public void blockedLoginEndsWithAuthFailedBlocked() throws Exception {
        assertEquals(ConnectionThread.FailureReason.AUTH_FAILED_BLOCKED, failureOf("blocked"));
    }

    @Test
    public void probeMarksTheHostProxied() throws Exception {
        Device device = target();
        List<Object> results = new ArrayList<>();
        Subscriber<Integer> subscriber = new Subscriber<Integer>() {
            public void onCompleted() {
            }

            public void onError(Throwable e) {
            }

            public void onNext(Integer value) {
                results.add(value);
            }
        };
        new HostConnector(device).call(subscriber);
        assertEquals(1, results.get(0));
        assertTrue(device.proxied);

        // another host at 127.0.0.1 answers "not this host"; the next address, 127.0.0.2, is this host
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             ServerSocket self = new ServerSocket(other.getLocalPort(), 1, InetAddress.getByName("127.0.0.2"))) {
            Thread answers = new Thread(() -> {
                for (ServerSocket server : new ServerSocket[]{other, self}) {
                    try (Socket socket = server.accept()) {
                        socket.getInputStream().read(new byte[17]);
                        socket.getOutputStream().write(new byte[]{82, 77, 65, 80, 27, 1, 0, 1, 0, 1, 0, 0, 0, (byte) (server == self ? 1 : 0)});
                        socket.getInputStream().read();
                    } catch (IOException ignored) {
                    }
                }
            });
            answers.start();
            device.port = other.getLocalPort();
            device.addresses.add(new IpAddress("127.0.0.2"));
            results.clear();
            new HostConnector(device).call(subscriber);
            // The join is bounded so a probe that never reaches self cannot hang the test.
            answers.join(5000);
        }
        assertEquals(1, results.get(0));
        assertTrue(device.proxied);
    }

    @Test
    public void broadcastBecomesADevice() throws Exception {
        BroadcastListener listener = new BroadcastListener(handler);
        listener.start();
        try {
            // The listener posts code 1 with a Device built from the host's broadcast; finally
            // stops it even if nothing arrives.
            await(() -> message(1) != null);
        } finally {
            listener.interrupt();
            listener.onStop();
        }
        Device device = (Device) message(1).obj;
        assertEquals("StandInHost", device.name);
        assertEquals("127.0.0.1", device.addresses.first().toString());
        assertEquals(port, device.port);
        assertEquals(HOST_ID, device.deviceId);
    }

    @Test
    public void spsOfCropped1080pGivesItsPictureSize() {
        // x264's high-profile SPS (1920x1088 coded, 4 crop units at the bottom) and PPS
        String hex = "0000000167640028acd940780227e5c044000003000400000300c83c60c658" + "0000000168ebe3cb22c0";
        // Two hex digits per byte: 62 digits give the 31-byte SPS and 20 give the 10-byte PPS,
        // each beginning with its four-byte start code.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        H264ParameterSetParser parser = new H264ParameterSetParser();
        assertTrue(parser.parse(data, data.length));
        assertEquals(1920, parser.width);
        // 1088 coded rows less 4 crop units of 2 rows each give 1080.
        assertEquals(1080, parser.height);
        // The buffers keep the start codes: the SPS is bytes 0 to 30 and the PPS bytes 31 to 40.
        assertEquals(ByteBuffer.wrap(data, 0, 31), parser.spsBuffer);
        assertEquals(ByteBuffer.wrap(data, 31, 10), parser.ppsBuffer);
    }
}
