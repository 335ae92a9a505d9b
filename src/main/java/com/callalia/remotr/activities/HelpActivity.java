/*
 * Shows a full-screen help screen: swipeable pages from a HelpPagerAdapter in a ViewPager, plus a
 * continue button wired to ContinueClickListener.
 */
package com.callalia.remotr.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.callalia.remotr.R;
import com.callalia.remotr.adapters.HelpPagerAdapter;

public class HelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        // The support fragment manager lets the adapter's page fragments be managed by this
        // activity.
        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager()
                , this);
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(helpPagerAdapter);

        View continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new ContinueClickListener(this));
    }

}
