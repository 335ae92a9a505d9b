/*
 * An overlay menu with a grid of toggle items and a return button. The constructor fills an
 * InGameMenuAdapter with six ToggleItems and keeps each returned position in a public index field.
 * Callers pass those indices to setItemOn and getMenuItem and attach their own grid listeners.
 * show and hide fade alpha over 300 ms. Tapping the background or the return button hides the menu
 * until setOnCloseButtonClickListener replaces both handlers. hide keeps its animator so that show
 * can cancel a fade that is still running.
 */
package com.callalia.remotr.customviews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.adapters.InGameMenuAdapter;
import com.callalia.remotr.model.ToggleItem;

public class InGameMenuView extends RelativeLayout {
	private final View rootView;
	private final InGameMenuAdapter adapter;
	private final GridView gridView;
	private final TextView returnButton;
	/** The last fade-out started, so that show() can stop it. */
	private ObjectAnimator hideAnimator;
	public final int launchAppIndex;
	public final int openCreatorIndex;
	public final int toggleMouseIndex;
	public final int toggleKeyboardIndex;
	public final int optionsIndex;
	public final int disconnectIndex;
 
	public InGameMenuView(Context context) {
		this(context, null);
	}

	public InGameMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InGameMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// With this passed as root, inflate attaches the layout and returns this view, so the
		// listener below catches taps that reach the overlay itself.
		this.rootView = inflate(getContext(), R.layout.in_game_menu, this);
		
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});
		this.adapter = new InGameMenuAdapter();

		this.gridView = this.rootView.findViewById(R.id.in_game_menu_grid);
		this.gridView.setAdapter(this.adapter);

		this.returnButton = this.rootView.findViewById(R.id.return_to_game);
		this.returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});

		// Each index is whatever addItem returns, so these fields depend on the order of these
		// calls.
		this.launchAppIndex = this.adapter.addItem(new ToggleItem(R.drawable.icon_inapp_select_game, getResources().getString(R.string.top_menu_launch_app), 0));
		this.openCreatorIndex = this.adapter.addItem(new ToggleItem(R.drawable.icon_inapp_control_settings, getResources().getString(R.string.top_menu_open_creator), 1));
		this.toggleMouseIndex = this.adapter.addItem(new ToggleItem(R.drawable.icon_inapp_toggle_mouse, R.drawable.icon_inapp_toggle_touchpad, getResources().getString(R.string.top_menu_toggle_mouse_mode), 3));
		this.toggleKeyboardIndex = this.adapter.addItem(new ToggleItem(R.drawable.icon_inapp_show_keyboard, getResources().getString(R.string.top_menu_toggle_keyboard), 4));
		this.optionsIndex = this.adapter.addItem(new ToggleItem(R.drawable.icon_inapp_settings, getResources().getString(R.string.top_menu_options), 5));
		this.disconnectIndex = this.adapter.addItem(new ToggleItem(R.drawable.icon_inapp_disconnect, getResources().getString(R.string.top_menu_disconnect), 6));
	}

	public final void setItemOn(int itemIndex, boolean value) {
		// Changes the item's flag in place, then notifies the adapter so the grid redraws it.
		adapter.items.get(itemIndex).on = value;
		adapter.notifyDataSetChanged();
		gridView.invalidate();
	}

	public final ToggleItem getMenuItem(int itemIndex) {
		return (ToggleItem) adapter.getItem(itemIndex);
	}

	public void setOnItemClickListener(GridView.OnItemClickListener listener) {
		gridView.setOnItemClickListener(listener);
	}

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        gridView.setOnItemLongClickListener(listener);
    }

	public final void show() {
		// getAnimation reports only legacy view animations, not the ObjectAnimators used here.
		if (getAnimation() == null) {
			// A fade-out still running is cancelled, which then leaves the menu shown.
			if (hideAnimator != null) {
				hideAnimator.cancel();
			}
			setVisibility(View.VISIBLE);
			// Fades from the current alpha, so a show that interrupts a hide resumes from the
			// partial value.
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 1f);
			anim.setDuration(300);
			anim.start();
		}
	}

	public void setOnCloseButtonClickListener(View.OnClickListener listener) {
		returnButton.setOnClickListener(listener);
		// Replaces the default hide handlers on both targets, so the menu no longer closes unless
		// the new listener does it.
		rootView.setOnClickListener(listener);
	}

	public final void hide() {
		if (getAnimation() == null) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f);
			hideAnimator = anim;
			anim.setDuration(300);
			anim.addListener(new ObjectAnimator.AnimatorListener() {
				// Per-animator flag. Cancelling an ObjectAnimator calls onAnimationCancel before
				// onAnimationEnd.
				private boolean cancelled = false;

				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// Visibility becomes GONE only after the fade completes, not when show()
					// cancels it.
					if (!cancelled) {
						setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {
					cancelled = true;
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
			anim.start();
		}
	}

	public final boolean isVisible() {
		// 0 is View.VISIBLE.
		return getVisibility() == 0;
	}
}
