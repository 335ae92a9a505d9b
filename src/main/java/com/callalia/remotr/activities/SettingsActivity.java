/*
 * Shows the general preferences from pref_general with an up button in the action bar and hides
 * the bar in television UI mode. Each preference change the activity receives is sent to
 * analytics, with the preference key as the action and the new value as the label.
 */
package com.callalia.remotr.activities;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;

public class SettingsActivity extends PreferenceBaseActivity implements Preference.OnPreferenceChangeListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The support action bar comes from the delegate that PreferenceBaseActivity provides;
        // when there is no bar, none of this setup runs.
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setHomeButtonEnabled(true);
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                getDelegate().getSupportActionBar().hide();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The up arrow only finishes, which returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Preferences are added after the base class's onPostCreate has run.
        addPreferencesFromResource(R.xml.pref_general);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is logged through toString, so a checkbox change is labelled true or
        // false.
        AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder()
                .setCategory("SettingsActivity")
                .setAction(preference.getKey())
                .setLabel(newValue.toString())
                .build());
        // true lets the new value be saved
        return true;
    }
}
