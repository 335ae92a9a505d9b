/*
 * Creates Volley queues for callers that need to send a request, and builds full service URLs from
 * paths. The base URL is read from the system property on every call, so changing the property
 * affects later requests.
 */
package com.callalia.remotr.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The queue for requests sent from places without one of their own, and the account service's
 * base URL: the system property "remotr.service.url" (default https://service.example).
 */
public final class RequestQueueHolder {
    private final RequestQueue requestQueue;

    private RequestQueueHolder(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueueHolder getRequestQueue(Context context) {
        return new RequestQueueHolder(context);
    }

    public static String url(String path) {
        // The path is appended as-is, so it must begin with "/" as every request path here does;
        // "/login" becomes the base followed by "/login".
        return System.getProperty("remotr.service.url", "https://service.example") + path;
    }

    public void add(Request<?> request) {
        requestQueue.add(request);
    }

    public void addToRequestQueue(Request<?> request) {
        // Same as add; both names hand the request to the wrapped queue.
        add(request);
    }
}
