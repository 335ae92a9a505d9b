/*
 * Keeps one shared instance that passes analytics hit maps on to a single Tracker. Both static
 * getters ignore the context and return that same instance, and sendEvent does exactly what send
 * does.
 */
package com.callalia.remotr;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Hands the app's analytics hits to the tracker.
 */
public final class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();
    private final Tracker tracker = new Tracker();

    public static AnalyticsTracker getInstance(Context context) {
        return instance;
    }

    public static AnalyticsTracker getTracker(Context context) {
        return instance;
    }

    public void send(Map<String, String> hit) {
        tracker.send(hit);
    }

    public void sendEvent(Map<String, String> hit) {
        send(hit);
    }
}
