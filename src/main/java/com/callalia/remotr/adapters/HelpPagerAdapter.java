/*
 * Builds one fragment per entry of the help_pages string array, each showing that entry's text.
 * The pager asks getCount for the number of pages and getItem for each page it needs.
 */
package com.callalia.remotr.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalia.remotr.R;

/**
 * Help pages, one text each, from the help_pages string array.
 */
public final class HelpPagerAdapter extends FragmentPagerAdapter {
    private final String[] pages;

    public HelpPagerAdapter(final FragmentManager fm, final Context context) {
        super(fm);
        pages = context.getResources().getStringArray(R.array.help_pages);
    }

    @Override
    public Fragment getItem(final int position) {
        // FragmentPagerAdapter calls getItem only when the page's fragment is not already in the
        // manager, so a new fragment here is normal.
        final Fragment page = new HelpPage();
        final Bundle args = new Bundle();
        // The text is passed in the arguments, so a fragment the system recreates with HelpPage's
        // no-argument constructor still has its text.
        args.putString("text", pages[position]);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public static final class HelpPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each page is a bare TextView, with no layout and no styling.
            final TextView textView = new TextView(getActivity());
            textView.setText(getArguments().getString("text"));
            return textView;
        }
    }
}
