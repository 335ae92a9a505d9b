/*
 * GETs "/achievements" for one token and hands the parsed array to the listener.
 */
package com.callalia.remotr.api;

import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONArray;

/**
 * The account's achievements, as Achievement JSON objects.
 */
public final class AchievementsForUserRequest extends ServiceRequest<JSONArray> {
    public AchievementsForUserRequest(String token, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // The token goes in the query string, so Uri.encode percent-escapes characters such as "&"
        // or "=" that would split it.
        super(Method.GET, "/achievements?Token=" + Uri.encode(token), null, listener, errorListener);
    }
}
