/*
 * Wraps a socket stream in a BufferedInputStream with a 133120-byte buffer and turns the -1
 * end-of-stream result of the array read into an EOFException. Both constructors build the same
 * stream.
 */
package com.callalia.remotr.net;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered socket stream with room for a whole packet body. Its callers loop until they have
 * the bytes they want and never check for -1, so the end of the stream is thrown as an
 * EOFException, which ends their session.
 */
public final class LargeBufferedInputStream extends BufferedInputStream {
    public LargeBufferedInputStream(InputStream in) {
        super(in, 133120);
    }

    /** The byte (ConnectionThread passes 0) carries no meaning the callers show; it is ignored. */
    public LargeBufferedInputStream(InputStream in, byte unused) {
        this(in);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A short read is returned as it is; only -1 becomes an exception.
        if (n < 0) {
            throw new EOFException();
        }
        return n;
    }
}
