/*
 * Converts a stick position into output, where the stick value is about −0.5 to 0.5 on each axis
 * and is centered at 0. joystickType decides the output: types 0 and 1 write gamepad axis values
 * into the shared ControllerReport and send its report, and types 2 and 3 press and release four
 * direction keys. Types 4 to 7 start a Timer that sends relative mouse moves every 16 ms, and
 * types 5 to 7 also hold a mouse button while the stick is off center. setJoystickType must be
 * called before setStick produces output. stickX and stickY are volatile because setStick writes
 * them on the caller's thread while the timer thread reads them.
 */
package com.callalia.remotr.controls;

import android.content.Context;

import com.callalia.remotr.PacketFactory;
import com.callalia.remotr.PacketFactory.EventType;
import com.callalia.remotr.R;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

import java.util.Timer;
import java.util.TimerTask;

public final class JoystickController {
	
	/**
	 * Stays −1 until setJoystickType runs; while it is −1, setStick only stores the values.
	 */
	public int joystickType = -1;
	volatile float stickX = 0.0f;
	volatile float stickY = 0.0f;
	/**
	 * Read and written only by the timer task, to notice when the stick leaves or returns to the
	 * center.
	 */
	volatile float lastStickX = 0.0f;
	volatile float lastStickY = 0.0f;
	
	private Timer timer;
	
	private int keyUp = 0;
	private int keyDown = 0;
	private int keyLeft = 0;
	private int keyRight = 0;
	/**
	 * A bit mask of the direction keys currently held down, built from the single-bit constants
	 * below.
	 */
	private int activeDirections;
	
	/**
	 * Each constant is one bit, so several directions can be OR-ed together in activeDirections.
	 */
	private static final int NORTH     = 0x0001;
	private static final int EAST      = 0x0002;
	private static final int SOUTH     = 0x0004;
	private static final int WEST      = 0x0008;
	
	private final Context context;
	final ConnectionThread eventSender;
	private final ControllerReport axisMapper;
	
	public JoystickController(Context context, ConnectionThread eventSender, ControllerReport report) {
		this.context = context;
		this.eventSender = eventSender;
		this.axisMapper = report;
		
	}
	
	public final void setJoystickType(int configUID) {
		// The old timer is cancelled first so that no moves or button events from the previous
		// type are sent after the switch.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		// Runs on the old type, before it is replaced, so a mouse button held by types 5–7, or a
		// key held by types 2 and 3, is released when the type changes.
		switch (joystickType) {
		case 2:
		case 3:
			// keys held by the stick are released while their codes are still the old ones
			setStick(0.0f, 0.0f);
			break;
		case 5:
			eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
			break;
		case 6:
			eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_MIDDLE_UP_RELATIVE));
			break;
		case 7:
			eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_RIGHT_UP_RELATIVE));
			break;
		}
		
		joystickType = configUID;
		
		// Key codes are set only for types 2 and 3; other types keep the earlier codes but never
		// read them.
		if (joystickType == 2) {
			keyUp = 57416;
			keyDown = 57424;
			keyLeft = 57419;
			keyRight = 57421;
		} else if (joystickType == 3) {
			keyUp = 17;
			keyDown = 31;
			keyLeft = 30;
			keyRight = 32;
		} else if (configUID == 4 || configUID == 5 || configUID == 6 || configUID == 7) {
			// Types 4 to 7 start a new Timer that runs the task on its own thread with no delay
			// and a period of 16 ms.
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public final void run() {
					// Press the mouse button when the stick leaves the center, release it when the stick returns
					if (joystickType != 4 && (stickX != lastStickX || stickY != lastStickY)) {
						if (lastStickX == 0.0f && lastStickY == 0.0f && (stickX != 0.0f || stickY != 0.0f)) {
							switch (joystickType) {
							case 5:
								eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_LEFT_DOWN_RELATIVE));
								break;
							case 6:
								eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_MIDDLE_DOWN_RELATIVE));
								break;
							case 7:
								eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_RIGHT_DOWN_RELATIVE));
								break;
							default:
								break;
							}
						} else if (stickX == 0.0f && stickY == 0.0f && (lastStickX != 0.0f || lastStickY != 0.0f)) {
							switch (joystickType) {
							case 5:
								eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_LEFT_UP_RELATIVE));
								break;
							case 6:
								eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_MIDDLE_UP_RELATIVE));
								break;
							case 7:
								eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_RIGHT_UP_RELATIVE));
								break;
							default:
								break;
							}
						}
						
						// Updated only when the stick moved, so the transition checks above
						// compare against the last value seen.
						lastStickX = stickX;
						lastStickY = stickY;
					}
					
					// Sends a move on every tick while off center, scaled by 16 and rounded; for
					// example stickX = 0.5 and stickY = −0.25 send (8, −4).
					if (stickX != 0.0f || stickY != 0.0f) {
						eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_MOUSE_MOVE_RELATIVE, Math.round(stickX * 16.0f), Math.round(stickY * 16.0f)));
					}
				}
			}, 0, 16);
		}
		
		// Resets to the center under the new type. If the stick was still off center, a type 0 or
		// 1 now sends a centered report and a type 2 or 3 releases its held keys.
		setStick(0.0f, 0.0f);
	}
	
	/**
	 * Returns the string resource for the current type; −1 and any other unlisted value give the
	 * "undefined" string.
	 */
	public final String getMappingLabel() {
		String finalString;
		
		switch (joystickType) {
		case 0:
			finalString = context.getResources().getString(R.string.left_stick);
			break;
		case 1:
			finalString = context.getResources().getString(R.string.right_stick);
			break;
		case 2:
			finalString = context.getResources().getString(R.string.arrows);
			break;
		case 3:
			finalString = context.getResources().getString(R.string.wasd);
			break;
		case 4:
			finalString = context.getResources().getString(R.string.mouse_move);
			break;
		case 5:
			finalString = context.getResources().getString(R.string.mouse_move_plus_left_button);
			break;
		case 6:
			finalString = context.getResources().getString(R.string.mouse_move_plus_middle_button);
			break;
		case 7:
			finalString = context.getResources().getString(R.string.mouse_move_plus_right_button);
			break;
		default:
			finalString = context.getResources().getString(R.string.undefined);
			break;
		}
		
		return finalString;
	}
	
	/**
	 * Changes one axis and keeps the other, so the same change checks apply.
	 */
	public final void setStickX(float x) {
		setStick(x, stickY);
	}
	
	public final void setStickY(float y) {
		setStick(stickX, y);
	}
	
	/**
	 * Does nothing unless x or y differs from the stored value. Types 4 to 7 and −1 match no case,
	 * so for them only stickX and stickY change, and the timer reads them.
	 */
	public final void setStick(float x, float y) {
		
		final float previousX = stickX;
		final float previousY = stickY;
		stickX = x;
		stickY = y;
		
		if (previousX != stickX ||
			previousY != stickY) {
		
			switch (joystickType) {
			// Gamepad: outside the deadzone the axis value starts at +/-5000
			case 0:
				// Inputs with magnitude below 0.01 map to 0. Beyond that the value jumps to ±5000
				// and grows linearly: x = 0.5 gives 5000 + 0.5·2·27767 = 32767, and x = −0.5 gives
				// −32768. The y axis is negated, so y = −0.5 gives 32767. The non-short-circuit |
				// makes sure both setters always run.
				boolean changed = false;
				changed = axisMapper.setLeftStickX((short) (x <= -0.01f ? -5000.0f + x * 2.0f * 27768.0f
						: x >= 0.01f ? 5000.0f + x * 2.0f * 27767.0f : 0.0f)) | changed;
				changed = axisMapper.setLeftStickY((short) (-y <= -0.01f ? -5000.0f - y * 2.0f * 27768.0f
						: -y >= 0.01f ? 5000.0f - y * 2.0f * 27767.0f : 0.0f)) | changed;
				
				// The report is sent only when a setter reports a change and a sender exists.
				if (changed && eventSender != null)
					eventSender.sendIfAuthenticated(axisMapper.report);
				
				break;
				
			case 1:
				changed = false;
				changed = axisMapper.setRightStickX((short) (x <= -0.01f ? -5000.0f + x * 2.0f * 27768.0f
						: x >= 0.01f ? 5000.0f + x * 2.0f * 27767.0f : 0.0f)) | changed;
				changed = axisMapper.setRightStickY((short) (-y <= -0.01f ? -5000.0f - y * 2.0f * 27768.0f
						: -y >= 0.01f ? 5000.0f - y * 2.0f * 27767.0f : 0.0f)) | changed;
				
				if (changed && eventSender != null)
					eventSender.sendIfAuthenticated(axisMapper.report);
				
				break;
				
			// Arrow keys / WASD
			case 2:
			case 3:
				// A threshold of 0.25 applies on each axis. For example, x = −0.3 presses WEST if
				// it is not held and releases EAST if it is. A value inside ±0.25 releases both
				// keys on that axis, and each key is sent only on a change of state.
				if (stickX < -0.25f) {
					if (!isDirectionActive(WEST))
						setDirection(WEST);
					if (isDirectionActive(EAST))
						releaseDirection(EAST);
				} else if (stickX > 0.25f) {
					if (!isDirectionActive(EAST))
						setDirection(EAST);
					if (isDirectionActive(WEST))
						releaseDirection(WEST);
				} else {
					if (isDirectionActive(WEST))
						releaseDirection(WEST);
					if (isDirectionActive(EAST))
						releaseDirection(EAST);
				}
				if (stickY < -0.25f) {
					if (!isDirectionActive(NORTH))
						setDirection(NORTH);
					if (isDirectionActive(SOUTH))
						releaseDirection(SOUTH);
				} else if (stickY > 0.25f) {
					if (!isDirectionActive(SOUTH))
						setDirection(SOUTH);
					if (isDirectionActive(NORTH))
						releaseDirection(NORTH);
				} else {
					if (isDirectionActive(NORTH))
						releaseDirection(NORTH);
					if (isDirectionActive(SOUTH))
						releaseDirection(SOUTH);
				}
				break;
			}
		}
	}
	
	/**
	 * Sets the bit, then sends a key-down event with that direction's code; a value that is not
	 * one of the four constants sends code 0.
	 */
	private void setDirection(int direction) {
		activeDirections |= direction;
		int keyCode = 0;
		switch (direction) {
		case NORTH: keyCode = keyUp; break;
		case SOUTH: keyCode = keyDown; break;
		case WEST: keyCode = keyLeft; break;
		case EAST: keyCode = keyRight; break;
		}
		eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_KEY_DOWN, keyCode, 0));
	}
    
    /**
     * Clears the bit and sends the matching key-up event.
     */
    private void releaseDirection(int direction) {
    	activeDirections &= ~direction;
		int keyCode = 0;
		switch (direction) {
		case NORTH: keyCode = keyUp; break;
		case SOUTH: keyCode = keyDown; break;
		case WEST: keyCode = keyLeft; break;
		case EAST: keyCode = keyRight; break;
		}
		eventSender.sendIfAuthenticated(PacketFactory.buildEventPacket(EventType.EVENT_KEY_UP, keyCode, 0));
    }
    
    /**
     * True only when every bit of direction is set in the mask.
     */
    private boolean isDirectionActive(int direction) {
        return (activeDirections & direction) == direction;
    }
}
