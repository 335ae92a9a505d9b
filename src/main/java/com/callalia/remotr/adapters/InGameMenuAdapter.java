/*
 * Backs an in-game menu list with ToggleItem entries. Each row shows the item's title and icon,
 * and stores the item's id as the title view's tag. Items live in a public list that callers can
 * change directly or append to through addItem.
 */
package com.callalia.remotr.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.model.ToggleItem;

import java.util.ArrayList;
import java.util.List;

public final class InGameMenuAdapter extends BaseAdapter {

    public final List<ToggleItem> items = new ArrayList<>();


    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Appends at the end and returns the new item's index, so with two items present it returns 2.
     * It does not notify the list view, so callers must call notifyDataSetChanged after adding to
     * an adapter that is on screen.
     */
    public int addItem(final ToggleItem item) {
        items.add(items.size(), item);
        return items.size() - 1;
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder vh;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.in_game_menu_item, parent, false);
            vh = new ViewHolder();
            convertView.setTag(vh);

            vh.title = convertView.findViewById(R.id.title);
            vh.image = convertView.findViewById(R.id.image);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final ToggleItem item = items.get(position);

        // Every field is set on each bind because rows are recycled and may still hold another
        // item's values.
        vh.title.setTag(item.id);
        vh.title.setText(item.title);
        // The icon is applied as the view's background, not its image source.
        vh.image.setBackgroundResource(item.getIcon());

        return convertView;
    }

    private final class ViewHolder {
        TextView title;
        ImageView image;

        private ViewHolder() {
        }
    }
}
