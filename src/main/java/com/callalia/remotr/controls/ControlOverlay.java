/*
 * A square control that sits inside a parent FrameLayout, placed by its layout margins and sized
 * as a fraction of the parent's shorter side. Once unlocked, one finger drags it and two fingers
 * pinch-resize it around its centre, and each resize calls onResized for subclasses. While it is
 * touched, a delete button found in the parent fades in; releasing the control so that one
 * rectangle contains the other fades the control out and removes it.
 */
package com.callalia.remotr.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callalia.remotr.R;
import com.callalia.remotr.stream.ConnectionThread;

public class ControlOverlay
extends FrameLayout
{
	protected final Context context;
	
	protected ConnectionThread connectionThread = null;
	
	private final FrameLayout parentFrame;
	/**
	 * Fraction of the parent's shorter side, used for both width and height; pinching keeps it
	 * between 0.15 and 0.5.
	 */
	private float sizeRatio = 0.2f;
	private ImageView deleteButton = null;
	/**
	 * Starts locked, so onTouchEvent ignores every touch until unlock is called.
	 */
	boolean locked = true;
	private boolean deletable = true;
    private boolean constrainBorders = false;
	
	private final Animation showAnimation, hideAnimation;
	
	/**
	 * Last raw screen touch position, used to turn each move into a margin delta.
	 */
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	private double lastPinchDistance;
	
	public ControlOverlay(Context context, FrameLayout parentFrame, ConnectionThread connectionThread) {
		super(context);
		
		setBackgroundResource( R.drawable.controls_button );
		
		this.context = context;
		this.connectionThread = connectionThread;
		this.parentFrame = parentFrame;
		
		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in); 
		showAnimation.setFillAfter( true );
		
		hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out); 
		hideAnimation.setFillAfter( true );
		
		// The parent must already be measured, or the size comes out as zero. With a 1920x1080
		// parent the side is 0.2 * 1080 = 216 px, giving a top margin of 432 and a left margin of
		// 852, which centres the control.
		final int minScreenSide = Math.min(parentFrame.getMeasuredWidth(), parentFrame.getMeasuredHeight());
		int sizeOnScreen = (int)(minScreenSide * sizeRatio);
		LayoutParams params = new LayoutParams(sizeOnScreen, sizeOnScreen);
		params.topMargin  = parentFrame.getMeasuredHeight() / 2 - params.width / 2;
		params.leftMargin = parentFrame.getMeasuredWidth()  / 2 - params.height / 2;
		
		setLayoutParams(params);
	}
	
	public void lock() {
		locked = true;
	}
	
	public void unlock() {
		locked = false;
	}
	
	public float getSizeNormalized() {
		return sizeRatio;
	}
	
	public void setSizeNormalized(float size) {
		final LayoutParams lps = (LayoutParams) getLayoutParams();
		
		this.sizeRatio = size;
		
		final float oldWidth = lps.width;
		final float oldHeight = lps.height;
		
		final int minScreenSide = Math.min(parentFrame.getMeasuredWidth(), parentFrame.getMeasuredHeight());
		lps.width  = (int)(minScreenSide * this.sizeRatio);
		lps.height = (int)(minScreenSide * this.sizeRatio);
		
		// Moving each margin back by half the growth keeps the centre fixed; going from 216 to 324
		// px moves the left margin 54 px left. Unlike pinching, no clamping is done here.
		lps.leftMargin = (int)(lps.leftMargin - (lps.width - oldWidth) / 2.0f);
		lps.topMargin  = (int)(lps.topMargin - (lps.height - oldHeight) / 2.0f);
		
		onResized();
	}
	
	/**
	 * Sets the control size in dp.
	 */
	protected void setSizeDp(int dp) {
		float minScreenSide = Math.min(parentFrame.getMeasuredWidth(), parentFrame.getMeasuredHeight());
		// Avoids dividing by zero before the parent has been measured.
		if ( minScreenSide == 0 ) minScreenSide = 1; 
		final float density = Resources.getSystem().getDisplayMetrics().density;
		// For example, 100 dp at density 2 on a 1080 px side gives 200 / 1080, about 0.185.
		setSizeNormalized((float)dp * density / minScreenSide);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch reach views underneath while locked.
		if ( locked ) return false;
		
		final int action = MotionEventCompat.getActionMasked(event);
		final int pointerIndex = MotionEventCompat.getActionIndex(event);
		
		// Looked up once and cached; without a delete button no touch is handled.
		if ( deleteButton == null )
			deleteButton = parentFrame.findViewById(R.id.delete_button);
		if ( deleteButton == null ) return false;
		
		// Raw screen coordinates are used because the view moves under the finger, so local
		// coordinates would shift with each step.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		
		final LayoutParams lps = (LayoutParams) getLayoutParams();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = X;
			lastTouchY = Y;
			if ( deletable ) {
				deleteButton.setVisibility( View.VISIBLE );
				showAnimation.cancel();
				deleteButton.startAnimation( showAnimation );
			}
			return true;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger sets the pinch baseline; any later finger falls through and
			// returns false.
			if ( pointerIndex == 1 ) {
				lastPinchDistance = distance(event);
				return true;
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if ( event.getPointerCount() >= 2 ) {
				// Guards the division below against a zero baseline, as when both fingers start on
				// the same point.
				if ( lastPinchDistance == 0 ) lastPinchDistance = 1;
				final double newDistance = distance(event);
				if ( newDistance != lastPinchDistance ) {
					// At 0.2, a finger distance going from 100 to 150 px gives 0.3, while 0.4
					// would become 0.6 and be clamped to 0.5.
					sizeRatio *= newDistance / lastPinchDistance;
					if ( sizeRatio > 0.5f ) {
						sizeRatio = 0.5f;
					}
					else if ( sizeRatio < 0.15f ) {
						sizeRatio = 0.15f;
					}
					lastPinchDistance = newDistance;
					
					final float oldWidth = lps.width;
					final float oldHeight = lps.height;
					
					final int minScreenSide = Math.min(parentFrame.getMeasuredWidth(), parentFrame.getMeasuredHeight());
					lps.width  = (int)(minScreenSide * sizeRatio);
					lps.height = (int)(minScreenSide * sizeRatio);
					
					lps.leftMargin = (int)(lps.leftMargin - (lps.width - oldWidth) / 2.0f);
					lps.topMargin  = (int)(lps.topMargin - (lps.height - oldHeight) / 2.0f);
					
					onResized();
				}
			}
			else {
				lps.leftMargin += (int)(X - lastTouchX);
				lps.topMargin  += (int)(Y - lastTouchY);
			}
			
			if (constrainBorders) {
				if (lps.leftMargin < 0)
					lps.leftMargin = 0;
				else if (lps.leftMargin + lps.width > parentFrame.getMeasuredWidth())
					lps.leftMargin = parentFrame.getWidth() - lps.width;

				if (lps.topMargin < 0)
					lps.topMargin = 0;
				else if (lps.topMargin + lps.height > parentFrame.getMeasuredHeight())
					lps.topMargin = parentFrame.getHeight() - lps.height;
			}

			// Also updated after a pinch, so a following one-finger drag does not jump.
			lastTouchX = X;
			lastTouchY = Y;
			requestLayout();
			return true;
			
		case MotionEvent.ACTION_UP:
			if ( deletable ) {
				final int[] deleteButtonPos = new int[2];
				deleteButton.getLocationOnScreen(deleteButtonPos);
				final Rect overlayRect = new Rect(lps.leftMargin, lps.topMargin, lps.leftMargin + lps.width, lps.topMargin + lps.height);
				// The margins are within the parent frame, so the rectangle is moved onto the screen,
				// where the delete button's is.
				final int[] parentPos = new int[2];
				parentFrame.getLocationOnScreen(parentPos);
				overlayRect.offset(parentPos[0], parentPos[1]);
				final Rect deleteButtonRect = new Rect(deleteButtonPos[0], deleteButtonPos[1], deleteButtonPos[0] + deleteButton.getMeasuredWidth(), deleteButtonPos[1] + deleteButton.getMeasuredHeight());
				
				deleteButton.startAnimation( hideAnimation );
				
				// Only full containment of one rectangle in the other deletes the control; a
				// partial overlap does not.
				if ( overlayRect.contains(deleteButtonRect) || deleteButtonRect.contains(overlayRect) ) {
					hideAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							// Posted so the view leaves its parent after the animation callback
							// has returned.
							post(new Runnable() {
								@Override
								public void run() {
									FrameLayout parent = (FrameLayout)getParent();
									if ( parent != null ) parent.removeView(ControlOverlay.this);			
								}
							});
						}
					});
					startAnimation( hideAnimation );
				}
			}
			return true;
		}
		return false;
	}
	
	protected void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	protected void setConstrainBorders(boolean constrain) {
		this.constrainBorders = constrain;
	}

	protected void onResized() {
		// do nothing
	}

	/**
	 * Uses the view-local positions of the first two pointers, so at least two pointers must be
	 * down.
	 */
	private static double distance(MotionEvent event) {
		final double dx = event.getX(0) - event.getX(1);
		final double dy = event.getY(0) - event.getY(1);
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * The point is in the parent's coordinates; a 216 px control centred at (500, 300) gets
	 * margins 392 and 192.
	 */
	public final void setCenter(int x, int y) {
		final LayoutParams lps = (LayoutParams) getLayoutParams();
		lps.leftMargin = x - lps.width / 2;
		lps.topMargin = y - lps.height / 2;
	}
}
