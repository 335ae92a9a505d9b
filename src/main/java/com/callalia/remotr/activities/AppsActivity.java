/*
 * Lets the user pick an app from a pager of AppsFragment pages and hands the choice back to the
 * caller as an activity result. onResume resets the result to canceled with a fresh intent. On a
 * "launch" URI, onLaunchUri fills that intent with the app's name and id, logs the choice to three
 * analytics services and finishes. The overridden finish always delivers whatever result is
 * current. Search text and sort menu choices go to the fragment on the visible page, and sort
 * choices are also persisted.
 */
package com.callalia.remotr.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.adapters.AppSelectAdapter;
import com.callalia.remotr.adapters.MainPagerAdapter;

public class AppsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, OnLaunchUriListener {

    /**
     * Static so other code can ask through isRunning whether an instance is between onResume and
     * onPause.
     */
    private static boolean running = false;
    private int resultCode = 0;
    private int sortType = AppSelectAdapter.SortMode.MODE_RANK;

    private Intent resultIntent;
    private SharedPreferences prefs = null;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private MoPubView adView;

    private FirebaseAnalytics analyticsLogger;

    /**
     * Depends on onResume having created resultIntent. URIs with any other authority are ignored
     * and leave the result canceled.
     */
    public final void onLaunchUri(Uri launchUri) {
        if (launchUri != null && "launch".equals(launchUri.getAuthority())) {
            int appId = Integer.parseInt(launchUri.getQueryParameter("ID_PARAM"));
            String appName = launchUri.getQueryParameter("NAME_PARAM");
            resultCode = Activity.RESULT_OK;
            AnalyticsTracker.getTracker(getApplicationContext()).send(new HitBuilders.EventBuilder().setCategory("AppSelectActivity").setAction("AppSelected").setLabel(appName).build());
            resultIntent.putExtra("name", appName);
            resultIntent.putExtra("id", appId);
            Bundle params = new Bundle();
            params.putString("fb_currency", "USD");
            params.putString("fb_content_type", "game");
            params.putString("fb_content_id", appName);

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("fb_mobile_content_view", 0.00, params);

            // Firebase gets null parameters when the URI has no NAME_PARAM, so the event is still
            // logged, just without an app name.
            Bundle firebaseParams = null;
            if (appName != null) {
                firebaseParams = new Bundle();
                firebaseParams.putString("app_name", appName);
            }

            analyticsLogger.logEvent("open_game", firebaseParams);

            // Through the overridden finish, this delivers RESULT_OK and the filled intent to the
            // caller.
            finish();
        }
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        // Filters the fragment that pagerAdapter returns for the current page; if that fragment's
        // adapter is not set yet, the text is ignored. Returning false lets SearchView apply its
        // default handling.
        AppsFragment fragment = (AppsFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment.adapter != null) {
            fragment.adapter.getFilter().filter(newText);
        }
        return false;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Loads the default shared preferences on first use and reuses them afterwards.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Called only so the preferences are cached before any menu action needs them.
        getPrefs();

        analyticsLogger = FirebaseAnalytics.getInstance(this);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);

        viewPager = findViewById(R.id.container);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }

        adView = findViewById(R.id.appsListAd);
        if (adView != null) {
            adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            // Ads load only for users whose session is not ad-free; the view is still destroyed in
            // onDestroy either way.
            if (!UserSession.getInstance(getApplicationContext()).isAdFree()) {
                adView.loadAd();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    public void onResume() {
        super.onResume();
        // Every resume starts the result over as canceled with an empty intent, so leaving without
        // choosing reports RESULT_CANCELED.
        resultCode = RESULT_CANCELED;
        resultIntent = new Intent();
        running = true;
    }

    public void onPause() {
        super.onPause();
        running = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.apps_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Search wiring is skipped if either the action view or the search service is missing,
        // leaving the menu item without a listener.
        if (searchView != null && searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.sort_most_recent:
                handled = true;
                sortType = AppSelectAdapter.SortMode.MODE_RANK;
                break;

            case R.id.sort_az:
                handled = true;
                sortType = AppSelectAdapter.SortMode.MODE_NAME;
                break;

            case R.id.sort_za:
                handled = true;
                sortType = AppSelectAdapter.SortMode.MODE_NAME_DESC;
                break;
            // Up navigation finishes right away, delivering the current result without reaching
            // the sort handling below.
            case android.R.id.home:
                finish();
                return true;
        }

        if (handled) {
            SharedPreferences prefs = getPrefs();
            // Stores one less than the mode constant under app_list_sort_type; choosing sort_az,
            // for example, stores MODE_NAME - 1. The new mode is then applied only to the current
            // page's fragment.
            prefs.edit().putInt("app_list_sort_type", (sortType - 1)).apply();
            AppsFragment fragment = (AppsFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            fragment.setSortType(sortType);
        }

        // Sort items still fall through to the superclass, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every exit through finish, including up navigation and a chosen app, reports resultCode and
     * resultIntent as they stand at that moment.
     */
    public void finish() {
        setResult(resultCode, resultIntent);
        super.finish();
    }
}
