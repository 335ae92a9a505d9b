package com.callalia.remotr.api;

import com.a.b.l;
import com.a.b.n;

import org.json.JSONTokener;

/**
 * A request to the account service: a path under the base URL, answered with a JSON object or array.
 */
abstract class ServiceRequest<T> extends l<T> {
    ServiceRequest(String method, String path, String body, n.b_2<T> listener, n.a_2 errorListener) {
        super(method, RequestQueueHolder.url(path), body, listener, errorListener);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T parse(String text) throws Exception {
        return (T) new JSONTokener(text).nextValue();
    }
}
