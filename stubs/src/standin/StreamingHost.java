// Stand-in for the streaming host (the PC program the app connects to). A small TCP server on
// 127.0.0.1 speaking the app's wire protocol: it answers login (type 19 -> 18) and the
// probe (26 -> 27); after an accepted login it sends its version (37), the app list (7, UTF-16LE
// JSON from a file), H.264 access units (1) from an Annex-B file and MPEG audio frames (8) from
// an MP3 file, looping both. It prints each input event (3), controller report (30) and JSON
// request (34) it receives, ends the session on a close (0), and broadcasts itself every second
// to 127.0.0.1:8195 as "127.0.0.1:port:StandInHost:-:-:hostId".
// Run: java -cp "target/classes:$(cat target/classpath.txt)" standin.StreamingHost \
//          [port=8193] [hostId=1] [appsJson] [h264File] [mp3File]   (files default to stubs/data/)
package standin;

import com.callalia.remotr.PacketFactory;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StreamingHost {
    public static final String VERSION = "1.0.1131";
    /** Every line printed (login, probe, input, report, json, close), kept for tests. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Largest payload of one packet; longer messages go out in several numbered parts. */
    public int partSize = 65536;

    private final int port, hostId;
    private final byte[] apps;
    private final List<byte[]> video, audio = new ArrayList<>();
    private long audioFrameMicros = 26122;
    private final Map<Integer, String> eventNames = new HashMap<>();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;
    private volatile boolean running;

    public StreamingHost(int port, int hostId, String appsJson, String h264File, String mp3File) throws IOException {
        this.port = port;
        this.hostId = hostId;
        apps = new String(Files.readAllBytes(Paths.get(appsJson)), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
        video = accessUnits(Files.readAllBytes(Paths.get(h264File)));
        splitMpegAudio(Files.readAllBytes(Paths.get(mp3File)));
        for (PacketFactory.EventType t : PacketFactory.EventType.values()) {
            eventNames.put(PacketFactory.buildEventPacket(t)[13] & 0xFF, t.name());
        }
    }

    public static void main(String[] args) throws Exception {
        StreamingHost host = new StreamingHost(args.length > 0 ? Integer.parseInt(args[0]) : 8193,
                args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? args[2] : "stubs/data/apps.json",
                args.length > 3 ? args[3] : "stubs/data/video.h264",
                args.length > 4 ? args[4] : "stubs/data/audio.mp3");
        System.out.println("Streaming host on 127.0.0.1:" + host.start() + ", host id " + host.hostId);
    }

    /** Listens on 127.0.0.1 (port 0: a free port) and starts broadcasting; returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
        new Thread(() -> {
            try (DatagramSocket udp = new DatagramSocket()) {
                byte[] text = ("127.0.0.1:" + server.getLocalPort() + ":StandInHost:-:-:" + hostId).getBytes(StandardCharsets.UTF_8);
                while (running) {
                    udp.send(new DatagramPacket(text, text.length, InetAddress.getByName("127.0.0.1"), 8195));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        server.close();
        synchronized (clients) {
            for (Socket s : clients) {
                s.close();
            }
        }
    }

    private void log(String line) {
        System.out.println(line);
        received.add(line);
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            byte[] header = new byte[13];
            while (true) {
                in.readFully(header);
                ByteBuffer p = ByteBuffer.wrap(new byte[ByteBuffer.wrap(header, 9, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
                in.readFully(p.array());
                p.order(ByteOrder.LITTLE_ENDIAN);
                String text = new String(p.array(), StandardCharsets.UTF_8);
                switch (header[4]) {
                    case 19: {
                        String token = new JSONObject(text).optString("token");
                        int answer = token.isEmpty() ? 0 : token.equals("blocked") ? 2 : 1;
                        log("login " + text + " -> " + (answer == 1 ? "accepted" : answer == 2 ? "blocked" : "refused"));
                        send(out, 18, new byte[]{(byte) answer});
                        if (answer == 1) {
                            send(out, 37, VERSION.getBytes(StandardCharsets.UTF_8));
                            send(out, 7, apps);
                            new Thread(() -> stream(out)).start();
                        }
                        break;
                    }
                    case 26: {
                        int id = p.getInt();
                        log("probe id " + id + (id == hostId ? " -> this host" : " -> not this host"));
                        send(out, 27, new byte[]{(byte) (id == hostId ? 1 : 0)});
                        break;
                    }
                    case 3: {
                        int code = p.get() & 0xFF, v1 = p.getShort(), v2 = p.getShort();
                        log("input " + eventNames.get(code) + "(" + code + ") "
                                + (code >= 40 && code <= 42 ? "0x" + Integer.toHexString(v1 & 0xFFFF) : v1) + " " + v2);
                        break;
                    }
                    case 30:
                        log("report buttons=0x" + Integer.toHexString(p.getShort() & 0xFFFF) + " lt=" + (p.get() & 0xFF)
                                + " rt=" + (p.get() & 0xFF) + " lx=" + p.getShort() + " ly=" + p.getShort()
                                + " rx=" + p.getShort() + " ry=" + p.getShort() + (p.hasRemaining() ? " pad=" + p.get() : ""));
                        break;
                    case 34:
                        log("json " + text);
                        break;
                    case 0:
                        log("close");
                        socket.close();
                        break;
                    // 6 ping, 13 ack, 36 resume and the rest need no answer
                }
            }
        } catch (Exception e) {
            // client gone
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends video at 10 frames a second and audio at its frame rate, looping, until the socket fails. */
    private void stream(OutputStream out) {
        long start = System.currentTimeMillis();
        try {
            for (int v = 0, a = 0; ; Thread.sleep(5)) {
                long now = (System.currentTimeMillis() - start) * 1000;
                if (now >= v * 100000L) {
                    send(out, 1, video.get(v++ % video.size()));
                }
                if (now >= a * audioFrameMicros) {
                    send(out, 8, audio.get(a++ % audio.size()));
                }
            }
        } catch (Exception e) {
            // socket closed
        }
    }

    /** Writes data as one message of the given type, in parts of at most partSize bytes. */
    private void send(OutputStream out, int type, byte[] data) throws IOException {
        int count = Math.max(1, (data.length + partSize - 1) / partSize);
        synchronized (out) {
            for (int i = 0; i < count; i++) {
                int size = Math.min(partSize, data.length - i * partSize);
                out.write(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put("RMAP".getBytes(StandardCharsets.US_ASCII))
                        .put((byte) type).putShort((short) (i + 1)).putShort((short) count).putInt(size).array());
                out.write(data, i * partSize, size);
            }
            out.flush();
        }
    }

    /** Splits Annex-B data into access units: a new one starts at a non-slice NAL or a first slice after a slice. */
    static List<byte[]> accessUnits(byte[] d) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        boolean hasSlice = false;
        for (int i = 0; i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                // A four-byte start code (00 00 00 01) is cut at its leading zero, so each unit
                // keeps the whole code. The low five bits of the byte after the code give the
                // H.264 NAL type.
                int type = d[i + 3] & 0x1F, at = i > 0 && d[i - 1] == 0 ? i - 1 : i;
                boolean slice = type == 1 || type == 5;
                // A split happens only once the current unit holds a slice, so parameter sets and
                // SEI before a picture stay with its slice. Only types 1 and 5 count as slices.
                // For them, a set top bit in the next byte means first_mb_in_slice is 0, which
                // marks the first slice of a new picture.
                if (hasSlice && (!slice || (i + 4 < d.length && (d[i + 4] & 0x80) != 0))) {
                    units.add(Arrays.copyOfRange(d, start, at));
                    start = at;
                    hasSlice = false;
                }
                if (start < 0) {
                    start = at;
                }
                hasSlice |= slice;
                i += 2;
            }
        }
        if (start >= 0) {
            units.add(Arrays.copyOfRange(d, start, d.length));
        }
        return units;
    }

    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Splits MPEG Layer III data (after any ID3v2 tag) into frames; bytes between frames are skipped. */
    private void splitMpegAudio(byte[] d) {
        // The ID3v2 header is 10 bytes, and its size is spread over four 7-bit bytes. A v2.4
        // footer is not counted in that size, so the frame search below skips over it byte by byte
        // instead.
        int i = d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3'
                ? 10 + ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | (d[9] & 0x7F)) : 0;
        for (; i + 4 <= d.length; i++) {
            int version = (d[i + 1] >> 3) & 3, layer = (d[i + 1] >> 1) & 3; // version 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
            int kbps = (d[i + 2] >> 4) & 15, rateIndex = (d[i + 2] >> 2) & 3;
            if ((d[i] & 0xFF) != 0xFF || (d[i + 1] & 0xE0) != 0xE0 || version == 1 || layer != 1
                    || kbps == 0 || kbps == 15 || rateIndex == 3) {
                continue;
            }
            int rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            // The Layer III frame length is 144000 × kbps / rate for MPEG-1 and 72000 × kbps /
            // rate for MPEG-2 and 2.5, plus one byte when the padding bit is set. For example, 128
            // kbps at 44100 Hz gives 417 bytes, or 418 with padding.
            int length = (version == 3 ? 144000 * MPEG1_L3_KBPS[kbps] : 72000 * MPEG2_L3_KBPS[kbps]) / rate + ((d[i + 2] >> 1) & 1);
            if (i + length > d.length) {
                break;
            }
            audio.add(Arrays.copyOfRange(d, i, i + length));
            // An MPEG-1 Layer III frame carries 1152 samples, and MPEG-2 or 2.5 frames carry 576.
            // So 44100 Hz gives 1152 × 1000000 / 44100 = 26122 µs, the field's starting value.
            audioFrameMicros = (version == 3 ? 1152 : 576) * 1000000L / rate;
            i += length - 1;
        }
    }
}
