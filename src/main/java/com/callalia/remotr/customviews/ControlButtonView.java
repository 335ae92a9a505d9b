/*
 * Creates an image view showing the controls button drawable, sized by fixed 100 by 100 pixel
 * frame layout parameters.
 */
package com.callalia.remotr.customviews;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callalia.remotr.R;

public final class ControlButtonView extends ImageView {
	public ControlButtonView(Context context) {
		super(context);
		setImageResource(R.drawable.controls_button);
		setLayoutParams(new FrameLayout.LayoutParams(100, 100));
	}
}
