/*
 * Draws a round on-screen joystick whose knob Button follows the finger and is clamped to the
 * outer circle. Each step passes the knob center, normalized to about −0.5 to 0.5 per axis, to the
 * JoystickController that this view creates. When the finger lifts or the touch is cancelled, the
 * knob returns to the middle and the stick is set to 0. The knob handles touches only while the
 * inherited locked flag is true; otherwise the event goes to the base class. onResized makes the
 * knob half the control's size and centers it.
 */
package com.callalia.remotr.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.callalia.remotr.R;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

public final class JoystickView extends ControlOverlay {
	
	private JoystickController joystickController = null;
	private Button joystickKnob = null;
	
	public JoystickView(Context context, FrameLayout overlay, ConnectionThread eventSender, ControllerReport report, int joyConfig) {
		super(context, overlay, eventSender);
		
		if (joystickController == null) {
			joystickController = new JoystickController(context, eventSender, report);
		}
		// Chooses the output type before any setStick call, so the stick values reach a configured
		// controller.
		joystickController.setJoystickType(joyConfig);
		
		setBackgroundResource(R.drawable.controls_button);
		
		joystickKnob = new Button(getContext()) {
			@Override
			public final boolean onTouchEvent(MotionEvent event) {
				
				// Returning false lets JoystickView.onTouchEvent pass the event on to
				// ControlOverlay.
				if (!locked)
					return false;
				
				// get screen-frame relative position
				int left = (int)event.getRawX() - ((FrameLayout.LayoutParams) JoystickView.this.getLayoutParams()).leftMargin 
						 - (joystickKnob.getWidth()/2);
				int top  = (int)event.getRawY() - ((FrameLayout.LayoutParams) JoystickView.this.getLayoutParams()).topMargin
						 - (joystickKnob.getWidth()/2);
		 
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) joystickKnob.getLayoutParams();
		
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// each time a "finger" touches screen
				case MotionEvent.ACTION_DOWN:
				
					// -- Make touch pressed
					joystickKnob.setPressed(true);
					// There is no break here, so ACTION_DOWN falls through and also moves the knob
					// to the touch point.
					performClick();
					
				// each time any finger moves on screen
				case MotionEvent.ACTION_MOVE:
			
					// -- Move knob to touched point (and hold touch restricted in view frame)
					params.leftMargin = left;
					params.topMargin = top;
					
					float outerRingRadius = (float)(JoystickView.this.getHeight())/2.0f;
					float innerRingRadius = (float)(joystickKnob.getWidth())/2.0f;
					double joystickDistance = Math.hypot(
							params.leftMargin + innerRingRadius - outerRingRadius,
							params.topMargin + innerRingRadius - outerRingRadius
									);
					double joystickAngle = Math.atan2(
							params.topMargin + innerRingRadius - outerRingRadius,
							params.leftMargin + innerRingRadius - outerRingRadius
									);
					
					// For example, with an outer radius of 150, a knob radius of 75 and a touch
					// 200 px to the right of center, the margins become 225 and 75, which puts the
					// knob center on the rim.
					if (joystickDistance > outerRingRadius) {
						params.leftMargin = (int) (outerRingRadius + outerRingRadius * Math.cos(joystickAngle) - innerRingRadius);
						params.topMargin = (int) (outerRingRadius + outerRingRadius * Math.sin(joystickAngle) - innerRingRadius);
					}
					
					// With the knob center on the right rim, x = (225 + 75) / 300 − 0.5 = 0.5; at
					// the center, x = 0.
					joystickController.setStick(((float)params.leftMargin + innerRingRadius) / (2.0f * outerRingRadius) - 0.5f,
												((float)params.topMargin + innerRingRadius) / (2.0f * outerRingRadius) - 0.5f);
					joystickKnob.requestLayout();
					break;
				
				// each time a "finger" stops touching, or the touch is cancelled
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
			
					// -- Make button unpressed
					joystickKnob.setPressed(false);
			
					// -- Recenter knob
					params.leftMargin = JoystickView.this.getWidth()/2 - joystickKnob.getWidth()/2;
					params.topMargin = JoystickView.this.getWidth()/2 - joystickKnob.getWidth()/2;
					joystickKnob.requestLayout();
					
					joystickController.setStick(0.0f, 0.0f);
					
					break;
				}
				
				// Every action, including ones not listed above, is reported as handled once the
				// view is locked.
				return true;
			}
		};
		
		joystickKnob.setBackgroundResource(R.drawable.controls_button);
		joystickKnob.setClickable(false);
		
		addView(joystickKnob);
		
		onResized();
		
		joystickController.setStick(0.0f, 0.0f);
	}
	
	public final int getJoystickType() {
		return joystickController.joystickType;
	}
	
	public final JoystickController getJoystickController() {
		return joystickController;
	}
	
	@Override
	protected final void onResized() {
		// Resize inner joystick
		final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		
		final FrameLayout.LayoutParams innerLp = (FrameLayout.LayoutParams) joystickKnob.getLayoutParams();
		// A 300×300 control gives a 150×150 knob at margins 75, 75, which is centered.
		innerLp.width = lp.width / 2;
		innerLp.height = lp.height / 2;
		innerLp.leftMargin = lp.width / 4;
		innerLp.topMargin = lp.height / 4;
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// The knob's handler runs first; the base class gets the event only when the knob declines
		// it.
		return joystickKnob.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
