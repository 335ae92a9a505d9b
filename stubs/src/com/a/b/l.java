// Stand-in for the HTTP request library's request: one HTTP call whose answer text a subclass parses.
//
// How a subclass uses it:
//   public class StreamersRequest extends l<JSONArray> {
//       public StreamersRequest(String token, n.b_2<JSONArray> listener, n.a_2 errorListener) {
//           super("GET", baseUrl + "/streamers?token=" + token, null, listener, errorListener);
//       }
//       protected JSONArray parse(String text) throws Exception { return new JSONArray(text); }
//   }
// method is "GET", "POST", ...; body (may be null) is sent as JSON (Content-Type application/json).
// m.c(request) sends it on a worker thread; a 2xx answer goes through parse() there and then to the
// listener on the main thread; no connection, a timeout (bi, 2500 ms unless set), another status or
// a parse exception go to the error listener's V() on the main thread. Callers set mTag for m.cancelAll.
package com.a.b;

public abstract class l<T> {
    public Object mTag;
    public d bi = new d(2500);
    final String method;
    final String url;
    final String body;
    final n.b_2<T> listener;
    final n.a_2 errorListener;
    volatile boolean cancelled;

    protected l(String method, String url, String body, n.b_2<T> listener, n.a_2 errorListener) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    protected abstract T parse(String text) throws Exception;
}
