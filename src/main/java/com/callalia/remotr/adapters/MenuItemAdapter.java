/*
 * Binds ToggleItem entries to rows of a layout chosen by the caller, showing each item's icon and
 * title. The icon is marked selected while a finger is on it. Both views are optional, so a layout
 * without an icon or title id simply skips that part. A ViewHolder caches the views and the last
 * icon resource set, so recycled rows reload an icon only when it changes.
 */
package com.callalia.remotr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.model.ToggleItem;

import java.util.ArrayList;

public final class MenuItemAdapter extends ArrayAdapter<ToggleItem> {

    private final Context context;
    private final int resource;
    /**
     * The same list given to ArrayAdapter, kept so items can be read and edited directly.
     */
    private final ArrayList<ToggleItem> items;

    public MenuItemAdapter(final Context context,
                           final int resource,
                           final ArrayList<ToggleItem> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        this.items = items;
    }

    /**
     * Edits the item at zero-based index 8, so the list needs at least nine items or get throws
     * IndexOutOfBoundsException. notifyDataSetChanged then redraws the title.
     */
    public final void setEighthItemTitle(final String title) {
        items.get(8).title = title;
        notifyDataSetChanged();
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder vh;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
            vh = new ViewHolder();
            convertView.setTag(vh);

            vh.iconView = convertView.findViewById(R.id.icon);

            if (vh.iconView != null) {
                // The listener is attached once per inflated row, not on each bind.
                vh.iconView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        // The icon is selected while the touch is down or moving, and up or cancel
                        // clears it. Returning true consumes every touch on the icon, so the
                        // icon's own touch and click handling never runs.
                        v.setSelected(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE);
                        return true;
                    }
                });
            }

            vh.titleView = convertView.findViewById(R.id.title);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final int icon = items.get(position).getIcon();

        // cachedIcon starts at 0, so a fresh holder always loads any nonzero icon, while an icon
        // of 0 is never set.
        if (vh.iconView != null && vh.cachedIcon != icon) {
            vh.iconView.setImageResource(icon);
            vh.cachedIcon = icon;
        }

        final String title = items.get(position).title;

        // The null check guards the equals call; the title is reassigned only when it differs.
        if (vh.titleView != null && (vh.titleView.getText() == null || !vh.titleView.getText().equals(title))) {
            vh.titleView.setText(title);
        }

        return convertView;
    }

    private final class ViewHolder {
        ImageView iconView;
        TextView titleView;
        int cachedIcon = 0;

        private ViewHolder() {
        }
    }
}
