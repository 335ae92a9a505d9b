/*
 * A full-screen overlay with a status line and an ad view, shown while a game starts. Callers
 * assign the public timer and hideListener. CountdownTask updates statusText and calls hide at
 * zero, and a tap anywhere hides the overlay early.
 */
package com.callalia.remotr.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.callalia.remotr.R;

import java.util.Timer;

public class StartingGameView extends RelativeLayout {
	View rootView;
	TextView statusText;
	public HideListener hideListener = null;
	public MoPubView adView;
	public Timer timer;

	public StartingGameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// inflate attaches the layout to this view and returns it, so the click listener covers
		// the whole overlay.
		this.rootView = inflate(getContext(), R.layout.activity_connection_starting_game, this);
		this.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StartingGameView.this.hide();
			}
		});
		this.statusText = this.rootView.findViewById(R.id.startingGameText);
		this.adView = this.rootView.findViewById(R.id.startingGameAd);
		this.adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
		this.adView.setAutorefreshEnabled(false);
	}

	public StartingGameView(Context context) {
		this(context, null);
	}

	public StartingGameView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public final void hide() {
		if (this.hideListener != null) {
			this.hideListener.onHide();
			// The listener is cleared after it fires, so it runs at most once even when both a tap
			// and the countdown call hide.
			this.hideListener = null;
		}
		this.setVisibility(View.GONE);
		if (this.timer != null) {
			// Cancelling stops any further countdown runs. Clearing the field makes a second hide
			// skip this step.
			this.timer.cancel();
	    	this.timer = null;
		}
	}

	public final boolean isVisible() {
		// 0 is View.VISIBLE.
		return this.getVisibility() == 0;
	}

	public interface HideListener {
		void onHide();
	}
}
