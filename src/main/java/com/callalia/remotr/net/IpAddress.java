/*
 * Parses dotted IPv4 text into four checked octets and orders addresses octet by octet, using the
 * local flag only to break ties. equals is defined through compareTo, so the same octets with
 * different local flags are unequal. hashCode hashes only the octets, which still gives equal
 * objects equal hashes.
 */
package com.callalia.remotr.net;

import java.util.Arrays;

/**
 * A dotted IPv4 address. local marks the address given as the host's proxy address. Ordered by
 * its octets (then local), so a TreeSet of them keeps one entry per address.
 */
public final class IpAddress implements Comparable<IpAddress> {
    public final int[] octets = new int[4];
    public final boolean local;

    /** Throws IllegalArgumentException (or NumberFormatException) unless text is a.b.c.d. */
    public IpAddress(String text, boolean local) {
        this.local = local;
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and then fails in
        // parseInt rather than passing the length check.
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + text);
        }
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] < 0 || octets[i] > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + text);
            }
        }
    }

    public IpAddress(String text) {
        this(text, false);
    }

    @Override
    public int compareTo(IpAddress o) {
        for (int i = 0; i < 4; i++) {
            if (octets[i] != o.octets[i]) {
                return octets[i] - o.octets[i];
            }
        }
        return Boolean.compare(local, o.local);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && compareTo((IpAddress) o) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(octets);
    }

    @Override
    public String toString() {
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
    }
}
