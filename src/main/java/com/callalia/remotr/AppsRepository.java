/*
 * Holds one app-wide instance with the app list as a public text field, empty until the first list
 * arrives, and a public list of listeners. Callers add to and walk that list themselves.
 */
package com.callalia.remotr;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's last app list (JSON text) for the app picker. ConnectionActivity sets appsJson and
 * tells the listeners; the picker's pages register while shown.
 */
public final class AppsRepository {
    private static final AppsRepository instance = new AppsRepository();

    public String appsJson = "";
    /**
     * There is no locking, so registering, removing and notifying all belong on the main thread,
     * where ConnectionActivity's handler runs.
     */
    public final List<OnAppsUpdatedListener> listeners = new ArrayList<>();

    public static AppsRepository getInstance() {
        return instance;
    }

    public interface OnAppsUpdatedListener {
        void onAppsUpdated(String json);
    }
}
