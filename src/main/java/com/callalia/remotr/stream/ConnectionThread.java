/*
 * Connects to a target device over TCP, trying its addresses one per step() call, logs in, then
 * reads framed packets and rebuilds multi-packet messages. Finished messages are sorted by type
 * into the shared MessageQueues. Outgoing messages from any thread are copied into a concurrent
 * queue, and a writer thread started for each connection drains it onto the socket. The read loop
 * alternates readHeader() and readBody() through readState, and the login reply decides whether
 * sendIfAuthenticated() lets messages through. When every address has failed, the thread picks a
 * failure reason from network state, reports it to analytics and the handler, and interrupts
 * itself.
 */
package com.callalia.remotr.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.Packet;
import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.PacketParser;
import com.callalia.remotr.activities.ConnectionActivity;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;
import com.callalia.remotr.model.Device;
import com.callalia.remotr.net.IpAddress;
import com.callalia.remotr.net.LargeBufferedInputStream;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Handles the connection with the device. Sends encoded messages
 */
public final class ConnectionThread extends WorkerThread {
    /**
     * The two states that readHeader() and readBody() alternate through; each method returns at
     * once outside its own state, so calling both in turn handles at most one packet.
     */
    private static final class ReadState {
        public static final int HEADER = 1, BODY = ReadState.HEADER + 1;
    }

    /**
     * Sent to the handler with message 18 once addresses run out; the three network-based reasons
     * are only chosen while lastFailure is still CANNOT_CONNECT, so an authentication rejection
     * keeps its own reason.
     */
    public enum FailureReason {
        ABORTED, CANNOT_CONNECT, AUTH_FAILED, AUTH_FAILED_BLOCKED, NO_CONNECTION,
        CANNOT_CONNECT_CELLULAR, NOT_SAME_SUBNET, APPS_LIST_NOT_AVAILABLE, BROKEN_CONNECTION
    }

    private final ConnectionActivity activity;

    private int readState = ReadState.HEADER;

    /**
     * Message being rebuilt: created by a header with packet index 0, appended to by each later
     * body, and handed to a queue after the packet with the last index.
     */
    private Packet currentMessage;
    private final PacketParser packetReader = new PacketParser();

    private LargeBufferedInputStream inputStream;
    /**
     * Chunk buffer for body reads; its length also caps the data size a header may announce.
     */
    private final byte[] buffer = new byte[66560];
    private int bytesRead;

    private BufferedOutputStream outputStream;
    private Thread writerThread;
    /**
     * Gets message 3 before each connection attempt, 4 after a successful connect, and 18 carrying
     * the FailureReason once all addresses are exhausted.
     */
    private final Handler handler;

    private Socket socket = null;
    private final MessageQueues receiveQueues;
    public int width = 0, height = 0;

    /**
     * pendingRequest is set outside this class and cleared by flushPendingRequest(); authenticated
     * turns true only on an accepted login reply and false again after each new successful
     * connect.
     */
    public boolean pendingRequest = false, authenticated = false;
    /**
     * When set, the login packet carries "test" instead of the Wi-Fi MAC address.
     */
    private boolean testMode = false;

    // Time of the last received data; after 1 sec (= 1000 msec) without data a close packet is queued
    private long lastReceiveTime = 0L;

    private final Device target;

    /**
     * Set once any tried target address shares its first three octets with a local IPv4 address;
     * reset by onStart() and used only to choose the failure reason.
     */
    private boolean sameSubnet = false;
    private ArrayList<Inet4Address> localAddresses;
    /**
     * Reset to CANNOT_CONNECT on successful login and overwritten by login rejections.
     */
    private FailureReason lastFailure = FailureReason.CANNOT_CONNECT;
    /**
     * Position in target.addresses across step() calls; null restarts from the first address,
     * which happens on the first step and after each accepted login, so a dropped authenticated
     * session retries every address.
     */
    private Iterator<IpAddress> addressIterator = null;
    private final String clientId;

    /**
     * Filled from any thread by enqueue() and drained only by the writer thread; cleared before
     * each connect so nothing from an earlier session reaches the new socket.
     */
    private final ConcurrentLinkedQueue<byte[]> outgoingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Writes one queued message per millisecond while the socket is up. A failed write closes the
     * socket, which ends the read loop in step(). Once its own thread is interrupted it writes what
     * is still queued (the close packet) and stops.
     */
    private Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            boolean stopping = false;
            while (!stopping || !outgoingQueue.isEmpty()) {
                if (socket != null && socket.isConnected() && outputStream != null) {
                    final byte[] data = outgoingQueue.poll();
                    if (data != null && outputStream != null) {
                        try {
                            outputStream.write(data);
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            closeConnection();
                        }
                    }
                }
                try {
                    // Interrupts are noticed only here, so an interrupt arriving during a write
                    // takes effect after that write.
                    sleep(1);
                } catch (InterruptedException e) {
                    stopping = true;
                }
            }
        }
    };

    /**
     * Only stores its arguments; no network work happens until the thread runs onStart() and
     * step().
     */
    public ConnectionThread(ConnectionActivity activity, Device target, String clientId,
                            MessageQueues receiveQueues, Handler handler, boolean testMode) {
        this.handler = handler;
        this.testMode = testMode;
        this.activity = activity;
        this.target = target;
        this.clientId = clientId;
        this.receiveQueues = receiveQueues;
        packetReader.reset();
        // If this is null, step() skips the network-type checks and reports CANNOT_CONNECT
        // unchanged.
        connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Before login succeeds the message is dropped, not held for later.
     */
    public final void sendIfAuthenticated(byte[] message) {
        if (authenticated) {
            enqueue(message);
        }
    }

    public final void enqueue(byte[] message) {
        outgoingQueue.add(message.clone()); // a copy: reports and templates are changed in place after sending
    }

    /**
     * Answers one outstanding request with a single ack; the flag is cleared even when the ack is
     * dropped because the connection is not authenticated.
     */
    public final void flushPendingRequest() {
        if (pendingRequest) {
            pendingRequest = false;
            sendIfAuthenticated(PacketFactory.getAckPacket());
        }
    }

    /**
     * Wraps the integer in a brightness packet, which is dropped before login like every
     * authenticated send.
     */
    public final void sendCommand(int command) {
        new StringBuilder().append(command);
        sendIfAuthenticated(PacketFactory.buildBrightnessPacket(command));
    }

    /**
     * Reads one header through packetReader and switches to BODY only for a complete header with
     * an acceptable size; each rejected header resets the parser and leaves the state at HEADER.
     */
    private void readHeader() throws IOException, InterruptedException {
        if (!(readState == ReadState.HEADER)) {
            return;
        }
        if (socket.isClosed() || !socket.isConnected()) {
            return;
        }

        packetReader.reset();
        bytesRead = packetReader.read(inputStream);

        // A read returning fewer bytes than a full header discards it, and the next loop pass
        // reads again.
        if (bytesRead != packetReader.header.length) {
            packetReader.reset();
            return;
        }
        // Verify received packet size
        if (packetReader.getDataSize() > buffer.length || packetReader.getDataSize() < 0) {
            // Example: a header announcing 70000 bytes exceeds the 66560-byte buffer and is
            // skipped, as is any negative size.
            packetReader.reset();
            return;
        }
        // Ignore this packet type
        if (packetReader.getDataSize() == 0 && packetReader.getType() == 1) {
            packetReader.reset();
            return;
        }
        // Only the first packet of a message allocates the Packet, one byte larger than this
        // packet's data size, and stamps the arrival time that VideoDecoder compares against for
        // latency.
        if (packetReader.getPacketIndex() == 0) {
            currentMessage = new Packet(packetReader.getDataSize() + 1);
            currentMessage.setType(packetReader.getType());
            currentMessage.timestamp = System.currentTimeMillis();
        }

        // Expect body
        bytesRead = 0;
        readState = ReadState.BODY;
    }

    /**
     * Reads exactly the data size the header announced into currentMessage, dispatches the message
     * if this was its last packet, and always returns to HEADER.
     */
    private void readBody() throws IOException {
        if (!(readState == ReadState.BODY)) {
            return;
        }
        if (socket.isClosed() || !socket.isConnected()) {
            return;
        }

        // Read whole body
        bytesRead = 0;
        // One read may return only part of the body, so this repeats until the announced size is
        // reached.
        while (bytesRead < packetReader.getDataSize()) {
            int expected = packetReader.getDataSize() - bytesRead;
            if (expected > buffer.length) {
                expected = buffer.length;
            }
            int partialCount = inputStream.read(buffer, 0, expected);
            if (partialCount > 0) {
                bytesRead += partialCount;
                currentMessage.write(buffer, 0, partialCount);
            }
        }
        // Only body data refreshes the receive time that step() checks, so headers with empty
        // bodies do not count.
        if (bytesRead > 0) {
            lastReceiveTime = System.currentTimeMillis();
        }

        // Last packet of this message
        if (packetReader.getPacketIndex() == packetReader.getPacketCount() - 1) {
            // Type 18 is treated as the login reply: first byte 1 accepts, 2 sets
            // AUTH_FAILED_BLOCKED, any other value sets AUTH_FAILED, and both rejections close the
            // socket so step() moves to the next address.
            if (currentMessage.type == 18) {
                if (currentMessage.toByteArray()[0] == 1) {
                    // authenticated is set before resume and ping are queued, since
                    // sendIfAuthenticated() would drop them otherwise.
                    addressIterator = null;
                    lastFailure = FailureReason.CANNOT_CONNECT;
                    authenticated = true;
                    sendIfAuthenticated(PacketFactory.getResumePacket());
                    sendIfAuthenticated(PacketFactory.getPingPacket());
                } else if (currentMessage.toByteArray()[0] == 2) {
                    lastFailure = FailureReason.AUTH_FAILED_BLOCKED;
                    closeConnection();
                } else {
                    lastFailure = FailureReason.AUTH_FAILED;
                    closeConnection();
                }
            } else {
                // Hand the message to the queue for its type
                switch (currentMessage.type) {
                    case 0:
                    case 7:
                    case 12:
                    case 16:
                    case 18:
                    case 22:
                    case 25:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 35:
                    case 37:
                        receiveQueues.dataQueue.offer(currentMessage);
                        break;
                    case 1:
                        receiveQueues.videoQueue.offer(currentMessage);
                        break;
                    case 8:
                    case 11:
                        receiveQueues.audioQueue.offer(currentMessage);
                        break;
                    // Messages of any unlisted type are dropped.
                    default:
                        break;
                }
            }
        }
        // Also reached after a non-final packet, so the next header continues the same message.
        readState = ReadState.HEADER;
    }

    @Override
    public final void onStart() {
        // Local addresses are collected once per thread start, not per connection attempt.
        sameSubnet = false;
        localAddresses = findLocalIpv4Addresses();
    }

    @Override
    public final void onStop() {
        // The writer thread is already stopped by step()'s finally block by the time this runs.
        closeConnection();
    }

    private final ConnectivityManager connectivityManager;

    /**
     * Gathers every non-loopback IPv4 address of every interface; a SocketException returns what
     * was found so far, and an empty list leaves sameSubnet false.
     */
    private static ArrayList<Inet4Address> findLocalIpv4Addresses() {
        ArrayList<Inet4Address> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces;
            interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface n = interfaces.nextElement();
                Enumeration<InetAddress> addrs;
                addrs = n.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr.isLoopbackAddress()) continue;
                    if (addr instanceof Inet4Address) {
                        addresses.add((Inet4Address) addr);

                    }
                }
            }
        } catch (SocketException e) {
        }
        return addresses;
    }

    /**
     * Socket.isConnected() stays true after close, hence the added isClosed() check.
     */
    public final boolean isConnected() {
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    /**
     * One connection attempt per call: take the next address, connect, log in and read until the
     * socket closes, then clean up so the next call tries the next address.
     */
    @Override
    public final void step() throws InterruptedException {
        if (addressIterator == null) {
            addressIterator = target.addresses.iterator();
        }

        IpAddress ip;
        if (addressIterator.hasNext()) {
            handler.sendEmptyMessage(3);
            ip = addressIterator.next();
        } else {
            new StringBuilder("No more ips ").append(lastFailure.name());
            // A session that had logged in and then failed on every address is reported as
            // BROKEN_CONNECTION.
            if (authenticated) {
                lastFailure = FailureReason.BROKEN_CONNECTION;
            } else if (lastFailure == FailureReason.CANNOT_CONNECT && connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        if (!sameSubnet) {
                            lastFailure = FailureReason.NOT_SAME_SUBNET;
                        }
                    } else {
                        lastFailure = FailureReason.CANNOT_CONNECT_CELLULAR;
                    }
                } else {
                    lastFailure = FailureReason.NO_CONNECTION;
                }
            }
            AnalyticsTracker.getTracker(activity.getApplicationContext()).send(
                    new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("ConnectionStatus")
                            .setAction(lastFailure.name())
                            .build());
            Bundle bundle = new Bundle();
            bundle.putString("cause", lastFailure.name());

            FirebaseAnalytics.getInstance(activity).logEvent("connection_failed", bundle);

            new StringBuilder("Connection status: ").append(lastFailure.name());
            handler.sendMessage(
                    Message.obtain(handler, 18, lastFailure));
            // Interrupting itself ends WorkerThread.run() after this step returns, which then
            // calls onStop().
            interrupt();
            return;
        }

        new StringBuilder("Connecting ").append(ip).append("...");
        // The comparison uses the first three octets only and ignores the interface's netmask; one
        // match sets sameSubnet and later attempts skip this loop.
        if (!sameSubnet && localAddresses != null) {
            for (Inet4Address local : localAddresses) {
                try {
                    IpAddress addr = new IpAddress(local.getHostAddress());
                    boolean ok = addr.octets != null && addr.octets.length >= 4
                            && ip.octets[0] == addr.octets[0]
                            && ip.octets[1] == addr.octets[1]
                            && ip.octets[2] == addr.octets[2];
                    if (ok) {
                        sameSubnet = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Emptying all queues first keeps stale outgoing messages and received media from a
            // previous session out of the new one.
            outgoingQueue.clear();
            receiveQueues.videoQueue.clear();
            receiveQueues.audioQueue.clear();
            receiveQueues.dataQueue.clear();
            socket = new Socket();
            // Reads block at most 20 s, the connect below waits at most 500 ms, and the receive
            // buffer is twice the 66560-byte chunk buffer.
            socket.setSoTimeout(20000);
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(133120);

            socket.connect(
                    new InetSocketAddress(ip.toString(), target.port), 500);
            // Cleared only after a successful connect, so attempts that fail to connect keep the
            // previous value for the failure check above.
            authenticated = false;
            AnalyticsTracker.getTracker(activity.getApplicationContext()).send(
                    new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("ConnectionStatus")
                            .setAction("SUCCESS")
                            .build());
            if (ip.local) {
                AchievementUpdateRequest request = AchievementUpdateRequest
                        .forAchievement(activity.getApplicationContext(), "PROXY_CONNECTED");
                if (request != null) {
                    RequestQueueHolder.getRequestQueue(activity
                            .getApplicationContext()).add(request);
                }
            }
            FirebaseAnalytics.getInstance(activity).logEvent("connection_succeeded", null);
            handler.sendEmptyMessage(4);

            // Streams exist before the writer starts, since the writer polls nothing while
            // outputStream is null.
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            inputStream = new LargeBufferedInputStream(
                    socket.getInputStream(), (byte) 0);

            writerThread = new Thread(writerTask);
            writerThread.start();

            String macAddress = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).
                    getConnectionInfo().getMacAddress();

            // The login packet is the first message in the freshly cleared queue, so it is written
            // first.
            enqueue(PacketFactory.buildLoginPacket((testMode ? "test" : macAddress), target.deviceId, clientId));
            // The loop ends on interrupt, on a closed socket after a login rejection or write
            // failure, or through an IOException.
            while (!isInterrupted() && !socket.isClosed() && socket.isConnected()) {
                readHeader();
                readBody();

                if (System.currentTimeMillis() - lastReceiveTime > 1000) {
                    enqueue(PacketFactory.getClosePacket());
                }
                sleep(1);
            }
            new StringBuilder("Socket connected ").append(socket.isClosed())
                    .append(" ").append(socket.isConnected());
        } catch (IOException e) {
            // An IOException ends only this attempt; the finally block still runs and the next
            // step tries the next address.
            new StringBuilder("Worker exception: ").append(e);
        } finally {
            // Stops the writer and closes the socket on every exit, so the next step starts clean.
            // The writer is waited for, so what is still queued is written before the socket closes.
            if (writerThread != null) {
                boolean interrupted = interrupted(); // cleared for the join, set again after it
                writerThread.interrupt();
                try {
                    // Waits up to 1 s for the writer to drain its queue; the socket is closed
                    // afterwards either way.
                    writerThread.join(1000);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                if (interrupted) {
                    interrupt();
                }
                writerThread = null;
            }
            closeConnection();
        }
        sleep(1);
    }

    /**
     * Closes at most once and ignores any failure; isConnected() turns false afterwards.
     */
    private void closeConnection() {
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception e) {
            new StringBuilder("Couldnt close connection: ").append(e);
        }
    }
}
