/*
 * GETs "/progress" for one token and hands the parsed object to the listener.
 */
package com.callalia.remotr.api;

import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The account's coins, unlocked and total achievements, and pro seconds left.
 */
public final class ProgressRequest extends ServiceRequest<JSONObject> {
    public ProgressRequest(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The token travels in the query string; Uri.encode escapes any "&", "=" or space in it.
        super(Method.GET, "/progress?Token=" + Uri.encode(token), null, listener, errorListener);
    }
}
