/*
 * Drives an AppCompatDelegate alongside PreferenceActivity's own lifecycle so preference screens
 * can use AppCompat views and the action bar. Each lifecycle call is forwarded to the delegate in
 * the order AppCompat expects.
 */
package com.callalia.remotr.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity with an AppCompat delegate, so preference screens get the AppCompat action bar.
 */
public abstract class PreferenceBaseActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate inflates anything, or the views
        // are not swapped for their AppCompat forms.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarded after super, once the content exists.
        getDelegate().onPostCreate(savedInstanceState);
    }

    /** Through the delegate, which hands onContentChanged on: PreferenceActivity finds its list there. */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Made once, on first use, with no callback, so every call shares the same delegate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
