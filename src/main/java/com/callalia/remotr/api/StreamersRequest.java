/*
 * GETs "/streamers" for one token and hands the parsed array to the listener.
 */
package com.callalia.remotr.api;

import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONArray;

/**
 * The account's hosts, as Device JSON objects.
 */
public final class StreamersRequest extends ServiceRequest<JSONArray> {
    public StreamersRequest(String token, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // Uri.encode keeps characters such as "&" or "=" in the token from splitting the query.
        super(Method.GET, "/streamers?Token=" + Uri.encode(token), null, listener, errorListener);
    }
}
