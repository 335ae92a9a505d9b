/*
 * Shows one page of an intro sequence: a single text view in a light typeface, whose string is
 * chosen by the section number passed through newInstance.
 */
package com.callalia.remotr.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalia.remotr.R;

public final class IntroFragment extends Fragment {

    TextView descriptionView;

    /**
     * onCreateView reads the arguments without a null check, so instances must be built here.
     */
    public static IntroFragment newInstance(int sectionNumber) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        // the TextView showing the intro description
        descriptionView = rootView.findViewById(R.id.intro_description);
        // The typeface is loaded from assets each time the view is created.
        Typeface ralewayLight = Typeface.createFromAsset(getActivity().getAssets(),"Raleway-Light.ttf");
        descriptionView.setTypeface(ralewayLight);

        // pick the text for this section from the passed fragment arguments
        int sectionNumber = getArguments().getInt("section_number");
        // Section 0 shows intro1 and section 1 shows intro2; any other number keeps the text set
        // by the layout.
        switch (sectionNumber) {

            case 0:
                descriptionView.setText(R.string.intro1);
                break;

            case 1:
                descriptionView.setText(R.string.intro2);
                break;

            default:
                break;
        }

        return rootView;
    }
}
