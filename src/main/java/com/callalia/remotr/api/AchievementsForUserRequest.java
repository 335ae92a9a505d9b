package com.callalia.remotr.api;

import android.net.Uri;

import com.a.b.n;

import org.json.JSONArray;

/**
 * The account's achievements, as Achievement JSON objects.
 */
public final class AchievementsForUserRequest extends ServiceRequest<JSONArray> {
    public AchievementsForUserRequest(String token, n.b_2<JSONArray> listener, n.a_2 errorListener) {
        super("GET", "/achievements?Token=" + Uri.encode(token), null, listener, errorListener);
    }
}
