/*
 * Supplies three AppsFragment pages to a ViewPager. Each page is created on first request and kept
 * in an array, so later requests for the same position return the same instance. Page titles come
 * from localized string resources.
 */
package com.callalia.remotr.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.callalia.remotr.R;
import com.callalia.remotr.activities.AppsFragment;

public final class MainPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    /**
     * Only passed to AppsFragment.newInstance; the titles shown to the user come from
     * getPageTitle.
     */
    private final String[] titles =  {"Games", "Apps", "Media"};
    private final Fragment[] fragments = {null, null, null};

    public MainPagerAdapter(final FragmentManager fm, final Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(final int position) {
        // Positions outside 0 to 2 throw ArrayIndexOutOfBoundsException.
        if (fragments[position] == null) {
            fragments[position] = AppsFragment.newInstance(titles[position]);
        }

        return fragments[position];
    }

    @Override
    public int getCount() { return fragments.length; }

    @Override
    public CharSequence getPageTitle(final int position) {
        switch (position) {
            case 0: return context.getString(R.string.games_fragment_title);
            case 1: return context.getString(R.string.apps_fragment_title);
            case 2: return context.getString(R.string.media_fragment_title);
        }

        // Reached for any position other than 0, 1 or 2.
        return null;
    }
}
