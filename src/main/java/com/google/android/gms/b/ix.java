/*
 * Callback that takes an error and a raw message; a_2 ignores both.
 */
package com.google.android.gms.b;

public interface ix {

    public static final class a_2 implements ix {
        @Override
        public final void b(Throwable error, String rawMessage) {
        }
    }
    void b(Throwable error, String rawMessage);
}
