// Stand-in for the HTTP request library's retry policy: here only the connect and read timeout.
package com.a.b;

public class d {
    public final int timeoutMs;

    public d(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
