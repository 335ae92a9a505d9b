/*
 * Binds Achievement objects to rows of achievement_item_layout. Row views are recycled through a
 * ViewHolder stored in each view's tag. Whether a row looks locked or unlocked depends on the
 * ratio of current to required points. Unlocked rows show the achievement's own icon at full
 * opacity with no progress. Locked rows show a shared locked icon, a percentage bar and text, and
 * are faded to a quarter opacity.
 */
package com.callalia.remotr.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.model.Achievement;

import java.util.ArrayList;

public final class AchievementAdapter extends ArrayAdapter<Achievement> {

    /**
     * ArrayAdapter keeps this list and serves getItem and getCount from it, so changes to it
     * appear after notifyDataSetChanged.
     */
    public AchievementAdapter(final Context context, final ArrayList<Achievement> items) {
        super(context, R.layout.achievement_item_layout, items);
    }

    @Override
    @SuppressLint("InflateParams")
    public final View getView(final int position, View convertView, final ViewGroup parent) {

        final Achievement achievement = getItem(position);
        final ViewHolder vh;

        // A null convertView means no row is available for reuse. A new row is inflated and its
        // child views are looked up once and cached in the holder; recycled rows skip these
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.achievement_item_layout, parent, false);
            vh = new ViewHolder();
            convertView.setTag(vh);

            vh.icon = convertView.findViewById(R.id.achievement_icon);
            vh.coins = convertView.findViewById(R.id.coins);
            vh.title = convertView.findViewById(R.id.title);
            vh.trigger = convertView.findViewById(R.id.trigger);
            vh.progressBar = convertView.findViewById(R.id.progress_bar);
            vh.progressText = convertView.findViewById(R.id.progress_text);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // A null item leaves a recycled row showing whatever it last displayed.
        if (achievement != null) {

            // Text is only replaced when it differs, which avoids needless work on reused rows.
            if (!vh.title.getText().equals(achievement.title)) {
                vh.title.setText(achievement.title);
            }

            if (!vh.trigger.getText().equals(achievement.triggerDescription)) {
                vh.trigger.setText(achievement.triggerDescription);
            }

            if (!vh.coins.getText().equals(achievement.coins)) {
                vh.coins.setText(String.valueOf(achievement.coins));
            }

            // Float division gives a fraction: 30 of 120 points gives 0.25, drawn as a bar at 25
            // with the text "25%". With zero required points, positive current points give
            // Infinity, which counts as unlocked. Zero current points give NaN, which fails the >=
            // test and shows as locked at 0%.
            float progress = (float) achievement.currentPoints / ((float) achievement.requiredPoints);

            // Both branches set every visual property they touch, so a recycled row that switches
            // state never keeps the previous row's visibility, alpha or coin drawable.
            if (progress >= 1) {
                vh.progressBar.setVisibility(View.GONE);
                vh.progressText.setVisibility(View.GONE);
                convertView.setAlpha(1.0f);
                vh.icon.setImageResource(achievement.getIconResource());
                vh.coins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.coin, 0);
            } else {
                vh.icon.setImageResource(R.drawable.achievement_0024_locked_achievement);
                vh.progressBar.setVisibility(View.VISIBLE);
                vh.progressText.setVisibility(View.VISIBLE);
                // The int cast truncates, so a progress of 0.999 shows as 99, not 100.
                vh.progressBar.setProgress((int) (progress * 100F));
                vh.progressText.setText(String.valueOf((int) (progress * 100F)) + "%");
                vh.coins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.coin_white, 0);
                convertView.setAlpha(0.25f);
            }
        }

        return convertView;
    }

    private final class ViewHolder {
        ImageView icon;
        TextView coins;
        TextView title;
        TextView trigger;
        ProgressBar progressBar;
        TextView progressText;

        private ViewHolder() {
        }
    }
}
