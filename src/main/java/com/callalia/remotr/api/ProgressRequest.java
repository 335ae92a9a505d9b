package com.callalia.remotr.api;

import android.net.Uri;

import com.a.b.n;

import org.json.JSONObject;

/**
 * The account's coins, unlocked and total achievements, and pro seconds left.
 */
public final class ProgressRequest extends ServiceRequest<JSONObject> {
    public ProgressRequest(String token, n.b_2<JSONObject> listener, n.a_2 errorListener) {
        super("GET", "/progress?Token=" + Uri.encode(token), null, listener, errorListener);
    }
}
