/*
 * Holds three thread-safe queues into which ConnectionThread sorts received messages by type:
 * video, audio and other data.
 */
package com.callalia.remotr.stream;

import com.callalia.remotr.Packet;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessageQueues {
    public final ConcurrentLinkedQueue<Packet> videoQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Packet> audioQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Packet> dataQueue = new ConcurrentLinkedQueue<>();
}
