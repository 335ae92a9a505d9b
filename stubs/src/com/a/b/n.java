// Stand-in for the HTTP request library's listener types: answer and error callbacks.
package com.a.b;

public class n {
    /** Gets a request's parsed answer, on the main thread. */
    public interface b_2<T> {
        void onResponse(T response);
    }

    /** Told on the main thread that a request failed (no connection, timeout, non-2xx answer, unparsable text). */
    public interface a_2 {
        void V();
    }
}
