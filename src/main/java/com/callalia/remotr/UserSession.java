/*
 * Reads and writes the account state in the default SharedPreferences, so every instance sees the
 * same values. Storing a login sets off a Volley request, and its answer records the pro seconds
 * together with the time they arrived. getProSecondsLeft then subtracts the time that has passed
 * since that answer.
 */
package com.callalia.remotr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.callalia.remotr.api.ProgressRequest;
import com.callalia.remotr.api.RequestQueueHolder;

import org.json.JSONObject;

/**
 * The signed-in account: token and email in the default preferences, and the pro time left as the
 * account service last gave it, with the time it came.
 */
public final class UserSession {
    private final Context context;
    private final SharedPreferences prefs;

    private UserSession(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a fresh instance on every call, tied to the application context so that a caller
     * never holds on to an activity. All state lives in the preferences.
     */
    public static UserSession getInstance(Context context) {
        return new UserSession(context.getApplicationContext());
    }

    /** "" when signed out. */
    public String getAuthToken() {
        return prefs.getString("AuthToken", "");
    }

    public void storeLogin(String token, String email) {
        prefs.edit().putString("AuthToken", token).putString("Email", email).apply();
        // apply updates the in-memory preferences at once, so this request already carries the new
        // token.
        refreshProStatus();
    }

    public void saveCredentials(String token, String email) {
        storeLogin(token, email);
    }

    public boolean isAdFree() {
        return getProSecondsLeft() > 0;
    }

    public long getProSecondsLeft() {
        // Counts down the time passed since the answer; a date before it can't tell that time, so none is left.
        long passed = System.currentTimeMillis() - prefs.getLong("ProSince", 0);
        // With 3600 s stored and 600 000 ms passed, 3600 - 600 = 3000 s remain. With nothing
        // stored, ProSince is 0, so the elapsed time is huge and the result is 0.
        return passed < 0 ? 0 : Math.max(0, prefs.getLong("ProSecondsLeft", 0) - passed / 1000);
    }

    /** Asks the service for the pro time left. */
    public void refreshProStatus() {
        // No error listener is given, so a failed request leaves the stored values as they were.
        RequestQueueHolder.getRequestQueue(context).add(new ProgressRequest(getAuthToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optLong gives 0 when the field is missing, which counts as no pro time.
                prefs.edit().putLong("ProSecondsLeft", response.optLong("ProSecondsLeft"))
                        .putLong("ProSince", System.currentTimeMillis()).apply();
            }
        }, null));
    }
}
