package com.callalia.remotr.api;

import android.content.Context;

import com.a.b.l;
import com.a.b.m;

/**
 * The queue for requests sent from places without one of their own, and the account service's
 * base URL: the system property "remotr.service.url" (default https://service.example).
 */
public final class RequestQueueHolder extends m {
    public static RequestQueueHolder getRequestQueue(Context context) {
        return new RequestQueueHolder();
    }

    public static String url(String path) {
        return System.getProperty("remotr.service.url", "https://service.example") + path;
    }

    public void add(l request) {
        c(request);
    }

    public void addToRequestQueue(l request) {
        c(request);
    }
}
