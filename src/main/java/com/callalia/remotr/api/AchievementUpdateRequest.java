/*
 * Builds a POST to "/achievement_update" that carries the session token and an achievement
 * identifier. When no token is stored, callers get null instead of a request and must check for it
 * before queueing.
 */
package com.callalia.remotr.api;

import android.content.Context;

import com.android.volley.Response;
import com.callalia.remotr.UserSession;

import org.json.JSONObject;

/**
 * Adds one point to an achievement of the signed-in account; the answer is not needed.
 */
public final class AchievementUpdateRequest extends ServiceRequest<JSONObject> {
    private AchievementUpdateRequest(String body) {
        // The listener ignores the answer and no error listener is given, so no outcome ever
        // reaches the caller.
        super(Method.POST, "/achievement_update", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, null);
    }

    /** Null when signed out. */
    public static AchievementUpdateRequest forAchievement(Context context, String id) {
        String token = UserSession.getInstance(context).getAuthToken();
        // JSONObject.quote escapes and wraps each value, so the id MASTER_BUILDER becomes
        // "Identifier":"MASTER_BUILDER" in the body.
        return token.isEmpty() ? null : new AchievementUpdateRequest(
                "{\"Token\":" + JSONObject.quote(token) + ",\"Identifier\":" + JSONObject.quote(id) + "}");
    }
}
