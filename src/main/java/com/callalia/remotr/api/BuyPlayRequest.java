package com.callalia.remotr.api;

import com.a.b.n;

import org.json.JSONObject;

/**
 * Reports a Play purchase (with the session token) to the service.
 */
public final class BuyPlayRequest extends ServiceRequest<JSONObject> {
    public BuyPlayRequest(JSONObject purchase, n.b_2<JSONObject> listener, n.a_2 errorListener) {
        super("POST", "/buy", purchase.toString(), listener, errorListener);
    }
}
