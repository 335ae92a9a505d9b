package com.callalia.remotr.model;

import android.view.KeyEvent;

/**
 * Byte report kept in step with the setters. Each setter returns whether any byte changed, so
 * callers can skip sending unchanged reports.
 */
public final class ControllerReport {
	/**
	 * Buttons are at bytes 13-14, low byte first. Triggers are at 15 and 16. The sticks LX, LY, RX
	 * and RY are little-endian shorts at 17-24.
	 */
	public byte[]	report			= new byte[] { 82, 77, 65, 80, // Magic
			30, 1,
			0, 1, 0,
			12, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0
	};

	public final int id;
	private short buttons;
	private short leftStickX;
	private short leftStickY;
	private short rightStickX;
	private short rightStickY;
	
	public ControllerReport (int id)
	{
		this.id = id;
		if (report.length == 26)
			report[25] = (byte) id;
	}

	/**
	 * Press the buttons
	 * @return true if the states of buttons were changed
	 */
	public final boolean pressButtons (int buttonCode)
	{
		boolean changed = false;
		if ( !isButtonSet(buttonCode) ) {
			// buttonCode may hold several bits. It counts as a change unless all of them were
			// already set; e.g. held 0x0001, pressing 0x0003 gives 0x0003.
			buttons |= buttonCode;
			report[13] = (byte) buttons;
			// Low byte first: 0x0103 is stored as 0x03 at byte 13, then 0x01 at byte 14.
			report[14] = (byte) (buttons >>> 8);
			changed = true;
		}
		return changed;
	}

	/**
	 * Release the buttons
	 * @return true if the states of buttons were changed
	 */
	public final boolean releaseButtons (int buttonCode)
	{
		boolean changed = false;
		// Clears only when every bit of buttonCode is held. With only some held, nothing changes
		// and false is returned.
		if ( isButtonSet(buttonCode) ) {
			buttons &= ~buttonCode;
			report[13] = (byte) buttons;
			report[14] = (byte) (buttons >>> 8);
			changed = true;
		}
		return changed;
	}

	public final boolean onKey (int buttonCode, KeyEvent event)
	{
		// Other actions change nothing and return false.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
			return pressButtons(buttonCode);
		else if(event.getAction() == KeyEvent.ACTION_UP)
			return releaseButtons(buttonCode);
		return false;
	}

	/**
	 * Press or release the POV button
	 * @param direction 0 - press, 1 - release
	 * @return true if the state of buttons was changed
	 */
	public final boolean setPov (int direction)
	{
		// POV is button bit 0x10.
		if(direction == 0)
			return pressButtons(16);
		else if(direction == 1)
			return releaseButtons(16);
		return false;
	}

	private boolean isButtonSet(int buttonCode)
	{
		return (buttons & buttonCode) == buttonCode;
	}

	/**
	 * Set the left trigger value.
	 * @param value trigger value
	 * @return true if the report data changed
	 */
	public final boolean setLeftTrigger(byte value) {
		boolean changed = false;
		// Triggers have no separate field; the report byte itself is the state.
		if(report[15] != value) {
			report[15] = value;
			changed = true;
		}
		return changed;
	}

	/**
	 * Set the right trigger value.
	 * @param value trigger value
	 * @return true if the report data changed
	 */
	public final boolean setRightTrigger(byte value) {
		boolean changed = false;
		if(report[16] != value) {
			report[16] = value;
			changed = true;
		}
		return changed;
	}

	/**
	 * Set the left stick on the X axis.
	 * @param value stick position (-32768 to 32767)
	 * @return true if the report data changed
	 */
	public final boolean setLeftStickX(short value) {
		boolean changed = false;
		if(leftStickX != value) {
			leftStickX = value;
			// Example: -2 (0xFFFE) stores 0xFE, then 0xFF.
			report[17] = (byte)leftStickX;
			report[18] = (byte)(leftStickX >>> 8);
			changed = true;
		}
		return changed;
	}

	/**
	 * Set the left stick on the Y axis.
	 * @param value stick position (-32768 to 32767)
	 * @return true if the report data changed
	 */
	public final boolean setLeftStickY(short value) {
		boolean changed = false;
		if(leftStickY != value) {
			leftStickY = value;
			report[19] = (byte)leftStickY;
			report[20] = (byte)(leftStickY >>> 8);
			changed = true;
		}
		return changed;
	}

	/**
	 * Set the right stick on the X axis.
	 * @param value stick position (-32768 to 32767)
	 * @return true if the report data changed
	 */
	public final boolean setRightStickX(short value) {
		boolean changed = false;
		if(rightStickX != value) {
			rightStickX = value;
			report[21] = (byte)rightStickX;
			report[22] = (byte)(rightStickX >>> 8);
			changed = true;
		}
		return changed;
	}

	/**
	 * Set the right stick on the Y axis.
	 * @param value stick position (-32768 to 32767)
	 * @return true if the report data changed
	 */
	public final boolean setRightStickY(short value) {
		boolean changed = false;
		if(rightStickY != value) {
			rightStickY = value;
			report[23] = (byte)rightStickY;
			report[24] = (byte)(rightStickY >>> 8);
			changed = true;
		}
		return changed;
	}
}
