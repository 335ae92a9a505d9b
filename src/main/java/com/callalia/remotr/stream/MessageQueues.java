package com.callalia.remotr.stream;

import com.callalia.remotr.Packet;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Per-type inboxes filled by the ConnectionThread reader and drained by other threads.
 */
public final class MessageQueues {
    public final ConcurrentLinkedQueue<Packet> ackQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Packet> infoQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Packet> dataQueue = new ConcurrentLinkedQueue<>();
}
