/*
 * POSTs an email, a password and a "Mac" value to "/login" as one JSON object, and passes the
 * parsed object answer to the listener.
 */
package com.callalia.remotr.api;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Signs in; the answer holds "token" or "error".
 */
public final class LoginRequest extends ServiceRequest<JSONObject> {
    /**
     * Private, so every body is built through create.
     */
    private LoginRequest(String body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "/login", body, listener, errorListener);
    }

    public static LoginRequest create(String email, String password, String mac, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Each value goes through JSONObject.quote, so a quote or backslash in the password is
        // escaped rather than breaking the JSON.
        return new LoginRequest("{\"Email\":" + JSONObject.quote(email) + ",\"Password\":" + JSONObject.quote(password)
                + ",\"Mac\":" + JSONObject.quote(mac) + "}", listener, errorListener);
    }
}
