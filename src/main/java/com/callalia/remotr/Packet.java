/*
 * Extends ByteArrayOutputStream with a message type and an arrival time that the reader sets.
 * Payload bytes go in through the inherited write methods, and count and buf are read back
 * directly.
 */
package com.callalia.remotr;

import java.io.ByteArrayOutputStream;

/**
 * One received message: its type, the time it arrived and its payload. The payload grows as the
 * parts of a multi-part message are written in.
 */
public final class Packet extends ByteArrayOutputStream {
    public int type;
    public long timestamp;

    public Packet(int capacity) {
        super(capacity);
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public int getCount() {
        return count;
    }

    /** The backing array; only the first getCount() bytes are the payload. */
    public byte[] getData() {
        return buf;
    }

    /**
     * Returns the same live array as getData. A write that outgrows the capacity swaps in a new
     * array, so a reference held from before a write can go stale.
     */
    public byte[] getBuffer() {
        return getData();
    }
}
