// Stand-in for FirebaseAnalytics under its obfuscated name: logs each event instead of sending it.
package com.google.firebase.a;

import android.os.Bundle;
import android.util.Log;

public class a_2 {
    public void logEvent(String name, Bundle params) {
        Log.d("Firebase", name + " " + params);
    }
}
