package com.callalia.remotr.api;

import com.a.b.n;

import org.json.JSONObject;

/**
 * Signs in; the answer holds "token" or "error".
 */
public final class LoginRequest extends ServiceRequest<JSONObject> {
    private LoginRequest(String body, n.b_2<JSONObject> listener, n.a_2 errorListener) {
        super("POST", "/login", body, listener, errorListener);
    }

    public static LoginRequest create(String email, String password, String mac, n.b_2<JSONObject> listener, n.a_2 errorListener) {
        return new LoginRequest("{\"Email\":" + JSONObject.quote(email) + ",\"Password\":" + JSONObject.quote(password)
                + ",\"Mac\":" + JSONObject.quote(mac) + "}", listener, errorListener);
    }
}
