/*
 * Base of every service request. It resolves the path through RequestQueueHolder.url and parses
 * every answer with one parser that yields either an object or an array, so subclasses only choose
 * the method, path, body and listeners.
 */
package com.callalia.remotr.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONTokener;

/**
 * A request to the account service: a path under the base URL, answered with a JSON object or array.
 */
abstract class ServiceRequest<T> extends JsonRequest<T> {
    ServiceRequest(int method, String path, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, RequestQueueHolder.url(path), body, listener, errorListener);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in Content-Type, falling back to UTF-8 when none is
            // named.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // nextValue returns whatever JSON value the text begins with, which lets JSONObject
            // and JSONArray subclasses share this parser; cache headers are passed on for Volley's
            // cache.
            return Response.success((T) new JSONTokener(text).nextValue(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, from an unknown charset to malformed JSON, reaches the error listener
            // as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
