// Stand-in for Facebook's app events logger: logs each event instead of sending it.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.d("AppEvents", "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEvents", "deactivateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public void logEvent(String name, Bundle params) {
        // Only writes to logcat, while the Facebook logger queues the event and uploads it.
        Log.d("AppEvents", name + " " + params);
    }

    public void logEvent(String name, double value, Bundle params) {
        Log.d("AppEvents", name + " " + value + " " + params);
    }
}
