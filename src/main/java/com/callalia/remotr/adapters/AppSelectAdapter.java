/*
 * Shows a searchable, sortable list of Game entries, each row with the game's name and a cover
 * image loaded with Picasso. Callers fill allApps with the full set. The filter narrows it by a
 * case-insensitive name substring into filteredApps, which is the only list the rows read. After
 * each filter pass, sort() reorders filteredApps by sortMode and notifies the list view. A change
 * to sortMode therefore takes effect on the next sort() call or the next filter result.
 */
package com.callalia.remotr.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.model.Game;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class AppSelectAdapter extends BaseAdapter implements Filterable {

    /**
     * Full, unfiltered set of games; only the filter reads it.
     */
    public List<Game> allApps = new LinkedList<>();
    /**
     * Rows shown by the list; replaced with a fresh list every time filter results are published.
     */
    public List<Game> filteredApps = new LinkedList<>();
    /**
     * One of the SortMode constants; MODE_NONE leaves filteredApps in filter order.
     */
    public int sortMode = SortMode.MODE_NONE;

    private final Context context;
    private final AppFilter appFilter = new AppFilter();



    public AppSelectAdapter(final Context context) {
        this.context = context;
    }


    /**
     * Sorts filteredApps in place, then notifies observers even when no sort ran, so it also works
     * as a plain refresh. For MODE_RANK the list is sorted by name and then by rank.
     * Collections.sort is stable, so name order is kept among ties.
     */
    public void sort() {
        if (sortMode == SortMode.MODE_NAME) {
            Collections.sort(filteredApps, nameComparator);
        } else if (sortMode == SortMode.MODE_NAME_DESC) {
            Collections.sort(filteredApps, nameDescComparator);
        } else if (sortMode == SortMode.MODE_RANK) {
            Collections.sort(filteredApps, nameComparator);
            Collections.sort(filteredApps, rankComparator);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The null check keeps the count at zero if filteredApps has been set to null.
        return filteredApps != null ? filteredApps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return filteredApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Game game = filteredApps.get(position);
        ViewHolder vh;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_select_list_view_item, parent, false);
            vh = new ViewHolder();
            convertView.setTag(vh);

            vh.title = convertView.findViewById(R.id.title);
            vh.image = convertView.findViewById(R.id.image);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, including recycled rows, so the tag always matches the game shown.
        vh.title.setTag(game.id);

        if (!vh.title.getText().equals(game.name)) {
            vh.title.setText(game.name);
        }

        // Rows are recycled, so a game without a cover clears the image; otherwise the previous
        // game's cover would stay visible.
        if (!game.coverUrl.isEmpty()) {
            // load the cover with a transparent placeholder
            Picasso.with(context).load(game.coverUrl).placeholder(R.drawable.transparent).fit().into(vh.image, null);
        } else {
            vh.image.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return appFilter;
    }

    private final class ViewHolder {
        TextView title;
        ImageView image;

        private ViewHolder() {
        }
    }

    private final class AppFilter extends Filter {

        /**
         * Runs on the Filter's worker thread and reads allApps without copying it. Both the name
         * and the term are lowercased in the default locale, so "Doom" matches "OO". An empty term
         * matches every game, since every string contains the empty string.
         */
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            final FilterResults results = new FilterResults();
            final List<Game> filterArray = new LinkedList<>();

            for (int i = 0; i < allApps.size(); i++) {
                final Game app = allApps.get(i);
                final String filterTerm = constraint.toString();

                if (app.name.toLowerCase(Locale.getDefault()).contains(filterTerm.toLowerCase(Locale.getDefault()))) {
                    filterArray.add(app);
                }
            }

            results.values = filterArray;
            results.count = filterArray.size();

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Runs on the UI thread. The result list replaces filteredApps and is then sorted
            // according to sortMode.
            filteredApps = (List<Game>) results.values;
            sort();
        }
    }

    /**
     * Integer constants for sortMode; getModes returns a copy so callers cannot change the shared
     * array.
     */
    public static final class SortMode {

        public static final int MODE_NONE = 1;
        public static final int MODE_RANK = 2;
        public static final int MODE_NAME = 3;
        public static final int MODE_NAME_DESC = 4;

        private static final int[] ALL_MODES = {
                MODE_NONE,
                MODE_RANK,
                MODE_NAME,
                MODE_NAME_DESC
        };

        public static int[] getModes() {
            return ALL_MODES.clone();
        }

        protected SortMode() {
        }
    }

    /**
     * Orders by lastStarted descending, so the most recently started game comes first. With
     * lastStarted 5 and 3, compare returns -1 and the 5 sorts ahead. Equal values fall back to
     * name order.
     */
    private final Comparator<Game> rankComparator = new Comparator<Game>() {
        @Override
        public int compare(final Game g1, final Game g2) {
            return (g1.lastStarted < g2.lastStarted ? 1 : (g1.lastStarted == g2.lastStarted ? g1.name.compareTo(g2.name) : -1));
        }
    };

    /**
     * Uses plain String.compareTo, so the order is case-sensitive and uppercase letters sort
     * before lowercase: "Zelda" comes before "asteroids".
     */
    private final Comparator<Game> nameComparator = new Comparator<Game>() {
        @Override
        public int compare(final Game g1, final Game g2) {
            return g1.name.compareTo(g2.name);
        }
    };

    /**
     * Swaps the arguments of the name comparison to give descending name order.
     */
    private final Comparator<Game> nameDescComparator = new Comparator<Game>() {
        @Override
        public int compare(final Game g1, final Game g2) {
            return g2.name.compareTo(g1.name);
        }
    };

}
