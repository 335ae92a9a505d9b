/*
 * POSTs a purchase JSON object to "/buy" unchanged; the body holds only the fields the caller put
 * in it.
 */
package com.callalia.remotr.api;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Reports a Play purchase (with the session token) to the service.
 */
public final class BuyPlayRequest extends ServiceRequest<JSONObject> {
    public BuyPlayRequest(JSONObject purchase, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // toString serializes the caller's object compactly, with no fields added or removed.
        super(Method.POST, "/buy", purchase.toString(), listener, errorListener);
    }
}
