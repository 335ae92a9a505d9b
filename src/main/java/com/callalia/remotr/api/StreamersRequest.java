package com.callalia.remotr.api;

import android.net.Uri;

import com.a.b.n;

import org.json.JSONArray;

/**
 * The account's hosts, as Device JSON objects.
 */
public final class StreamersRequest extends ServiceRequest<JSONArray> {
    public StreamersRequest(String token, n.b_2<JSONArray> listener, n.a_2 errorListener) {
        super("GET", "/streamers?Token=" + Uri.encode(token), null, listener, errorListener);
    }
}
