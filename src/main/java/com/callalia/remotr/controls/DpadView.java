/*
 * Shows a square pad of four KeyButton children placed on the top, right, bottom and left edge
 * midpoints, and sends what those buttons produce through the shared ConnectionThread and
 * ControllerReport. A numeric layout type picks each button's label and code. The constructor sets
 * the background and size, builds the buttons through setDpadType, then calls onResized to place
 * them. onResized must run after the buttons exist, because it returns early while any of them is
 * null. lock and unlock first run the base-class version and then pass the call to all four
 * children.
 */
package com.callalia.remotr.controls;

import android.content.Context;
import android.widget.FrameLayout;

import com.callalia.remotr.R;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

public final class DpadView extends ControlOverlay {
	
	/**
	 * Passed unchanged to every KeyButton, so all four buttons act on the same report object.
	 */
	private final ControllerReport report;
	
	private KeyButton buttonUp = null;
	private KeyButton buttonRight = null;
	private KeyButton buttonDown = null;
	private KeyButton buttonLeft = null;
	/**
	 * Only the values 0 through 4 create buttons; on the first call any other value leaves all
	 * four fields null.
	 */
	private int dpadType = 0;

	public DpadView(Context context, FrameLayout overlay, ConnectionThread eventSender, ControllerReport report, int dpadType) {
		super(context, overlay, eventSender);
		
		this.report = report;
		
		setBackgroundResource(R.drawable.controls_button);
		setSizeNormalized(0.3f);
		
		// Runs before onResized so that the buttons exist to be laid out.
		setDpadType(dpadType);
		
		onResized();
	}
	
	/**
	 * Each call builds four new KeyButtons, adds them as children and points the four fields at
	 * them; the last constructor argument is 0 for every button. With a type outside 0–4 nothing
	 * is created and the fields keep whatever they held before.
	 */
	public final void setDpadType(int type) {
		dpadType = type;
		
		// Arrow keys
		if (dpadType == 0) {
			buttonUp = new KeyButton(context, this, connectionThread, report, "LMB", context.getResources().getInteger(R.integer.ArrowUp), 0);
			addView(buttonUp);
			
			buttonRight = new KeyButton(context, this, connectionThread, report, "RMB", context.getResources().getInteger(R.integer.ArrowRight), 0);
			addView(buttonRight);
			
			buttonDown = new KeyButton(context, this, connectionThread, report, "WHUP", context.getResources().getInteger(R.integer.ArrowDown), 0);
			addView(buttonDown);
			
			buttonLeft = new KeyButton(context, this, connectionThread, report, "WHDN", context.getResources().getInteger(R.integer.ArrowLeft), 0);
			addView(buttonLeft);
		}
		// WASD
		else if (dpadType == 1) {
			buttonUp = new KeyButton(context, this, connectionThread, report, "W", 17, 0);
			addView(buttonUp);
			
			buttonRight = new KeyButton(context, this, connectionThread, report, "D", 32, 0);
			addView(buttonRight);
			
			buttonDown = new KeyButton(context, this, connectionThread, report, "S", 31, 0);
			addView(buttonDown);
			
			buttonLeft = new KeyButton(context, this, connectionThread, report, "A", 30, 0);
			addView(buttonLeft);
		}
		// ABXY
		else if (dpadType == 2) {
			buttonUp = new KeyButton(context, this, connectionThread, report, "Y", -15, 0);
			addView(buttonUp);
			
			buttonRight = new KeyButton(context, this, connectionThread, report, "B", -13, 0);
			addView(buttonRight);
			
			buttonDown = new KeyButton(context, this, connectionThread, report, "A", -12, 0);
			addView(buttonDown);
			
			buttonLeft = new KeyButton(context, this, connectionThread, report, "X", -14, 0);
			addView(buttonLeft);
		}
		else if (dpadType == 3) {
			// Types 3 and 4 give KeyButton empty labels and negative codes.
			buttonUp = new KeyButton(context, this, connectionThread, report, "", -17, 0);
			addView(buttonUp);
			
			buttonRight = new KeyButton(context, this, connectionThread, report, "", -18, 0);
			addView(buttonRight);
			
			buttonDown = new KeyButton(context, this, connectionThread, report, "", -19, 0);
			addView(buttonDown);
			
			buttonLeft = new KeyButton(context, this, connectionThread, report, "", -16, 0);
			addView(buttonLeft);
		}
		else if (dpadType == 4) {
			buttonUp = new KeyButton(context, this, connectionThread, report, "", -20, 0);
			addView(buttonUp);
			
			buttonRight = new KeyButton(context, this, connectionThread, report, "", -2, 0);
			addView(buttonRight);
			
			buttonDown = new KeyButton(context, this, connectionThread, report, "", -1, 0);
			addView(buttonDown);
			
			buttonLeft = new KeyButton(context, this, connectionThread, report, "", -21, 0);
			addView(buttonLeft);
		}
	}
	
	public final int getDpadType() {
		return dpadType;
	}
	
	@Override
	protected final void onResized() {
		// The null check covers a type outside 0–4 on the first setDpadType call, where no buttons
		// were created.
		if (buttonUp == null || buttonDown == null ||
			buttonLeft == null || buttonRight == null)
			return;
		
		final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		
		// Every button is a square whose side is (√2 − 1) times the pad width, truncated; for a
		// width of 300 that is 124.
		final int innersize = (int) (lp.width * (Math.sqrt(2.0) - 1.0));
		
		FrameLayout.LayoutParams tempLp;
		
		tempLp = (FrameLayout.LayoutParams) buttonUp.getLayoutParams();
		tempLp.width = innersize;
		tempLp.height = innersize;
		// Horizontal positions come from the pad width and vertical ones from its height; at
		// 300×300 with a side of 124, the up button sits at left 88, top 0.
		tempLp.leftMargin = (lp.width - innersize) / 2;
		tempLp.topMargin = 0;
		
		// Each child's onResized runs only after its width, height and margins are updated.
		buttonUp.onResized();
		
		tempLp = (FrameLayout.LayoutParams) buttonRight.getLayoutParams();
		tempLp.width = innersize;
		tempLp.height = innersize;
		// Aligns the button with the right edge, for example left 176 and top 88 at 300×300.
		tempLp.leftMargin = lp.width - innersize;
		tempLp.topMargin = (lp.height - innersize) / 2;
		
		buttonRight.onResized();
		
		tempLp = (FrameLayout.LayoutParams) buttonDown.getLayoutParams();
		tempLp.width = innersize;
		tempLp.height = innersize;
		tempLp.leftMargin = (lp.width - innersize) / 2;
		// Aligns the button with the bottom edge.
		tempLp.topMargin = lp.height - innersize;
		
		buttonDown.onResized();
		
		tempLp = (FrameLayout.LayoutParams) buttonLeft.getLayoutParams();
		tempLp.width = innersize;
		tempLp.height = innersize;
		// Aligns the button with the left edge.
		tempLp.leftMargin = 0;
		tempLp.topMargin = (lp.height - innersize) / 2;
		
		buttonLeft.onResized();
	}
	
	@Override
	public final void lock() {
		// The pad locks itself first; the null guard keeps a pad without buttons from failing.
		super.lock();
		
		if (buttonUp == null || buttonDown == null ||
			buttonLeft == null || buttonRight == null)
				return;
		
		buttonUp.lock();
		buttonDown.lock();
		buttonLeft.lock();
		buttonRight.lock();
	}
	
	@Override
	public final void unlock() {
		// Mirrors lock: the pad unlocks itself first, then the four children.
		super.unlock();
		
		if (buttonUp == null || buttonDown == null ||
			buttonLeft == null || buttonRight == null)
				return;
		
		buttonUp.unlock();
		buttonDown.unlock();
		buttonLeft.unlock();
		buttonRight.unlock();
	}
}
