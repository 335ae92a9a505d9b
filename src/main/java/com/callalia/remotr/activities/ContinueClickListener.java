/*
 * Moves the activity's pager, looked up by id on each click, one page on, and finishes the
 * activity on the last page. With 3 pages, index 1 goes to 2, and a click at index 2 closes the
 * activity.
 */
package com.callalia.remotr.activities;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.callalia.remotr.R;

/**
 * Moves the activity's pager one page on, and closes the activity from the last page.
 */
public final class ContinueClickListener implements View.OnClickListener {
    private final Activity activity;

    public ContinueClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ViewPager pager = activity.findViewById(R.id.pager);
        if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            activity.finish();
        }
    }
}
