/*
 * Supplies the two intro pages of a welcome ViewPager; both are built eagerly when the adapter is
 * constructed.
 */
package com.callalia.remotr.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.callalia.remotr.R;
import com.callalia.remotr.activities.IntroFragment;

import java.util.Locale;

public final class WelcomePagerAdapter extends FragmentPagerAdapter {

    /**
     * Created in the field initializer, so each adapter makes its own fragments for pages 0 and 1,
     * and getItem returns these same instances every time.
     */
    private IntroFragment[] pages = new IntroFragment[] {IntroFragment.newInstance(0), IntroFragment.newInstance(1)};
    private final Context context;

    public WelcomePagerAdapter(final FragmentManager fm, final Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(final int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Uppercasing follows the default locale's case rules.
        final Locale currentLocale = Locale.getDefault();

        // Both pages get the same title, the welcome string in capitals; any other position gets
        // null.
        switch (position) {
            case 0: return context.getString(R.string.welcome_to_remotr).toUpperCase(currentLocale);
            case 1: return context.getString(R.string.welcome_to_remotr).toUpperCase(currentLocale);
        }

        return null;
    }
}
