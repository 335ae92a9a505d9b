/*
 * Fills a fixed 13-byte array from a stream and decodes its fields on demand. Every getter reads
 * the array as it stands, so they are only meaningful after read has returned 13.
 */
package com.callalia.remotr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the 13-byte header: "RMAP", the type (byte 4), the packet number counted from 1 (bytes
 * 5-6), the packet count (bytes 7-8) and the payload size (bytes 9-12), all little-endian.
 */
public final class PacketParser {
    public final byte[] header = new byte[13];

    /**
     * read overwrites only the bytes it gets, so zeroing first keeps a short read from leaving the
     * last header's bytes behind.
     */
    public void reset() {
        Arrays.fill(header, (byte) 0);
    }

    /** Returns the number of header bytes read; fewer than 13 only when the stream ended. */
    public int read(InputStream in) throws IOException {
        int n = 0;
        // Loops until all 13 bytes arrive or read returns -1 at end of stream. Chunks of 8 and
        // then 5 bytes give n = 13.
        for (int r; n < header.length && (r = in.read(header, n, header.length - n)) > 0; n += r) ;
        return n;
    }

    public int readFrom(InputStream in) throws IOException {
        return read(in);
    }

    private int u16(int at) {
        // Reads an unsigned little-endian 16-bit value. The bytes 0x01 0x02 give 0x0201 = 513.
        return (header[at] & 0xFF) | (header[at + 1] & 0xFF) << 8;
    }

    public int getType() {
        return header[4] & 0xFF;
    }

    /** The packet number less one: the first part is 0, the last is getPacketCount() - 1. */
    public int getPacketIndex() {
        return u16(5) - 1;
    }

    public int getIndex() {
        return getPacketIndex();
    }

    public int getPacketCount() {
        return u16(7);
    }

    public int getCount() {
        return getPacketCount();
    }

    public int getDataSize() {
        // The low half comes from bytes 9-10 and the high half from bytes 11-12, shifted up 16
        // bits. A size of 2^31 or more comes out negative in an int.
        return u16(9) | u16(11) << 16;
    }
}
