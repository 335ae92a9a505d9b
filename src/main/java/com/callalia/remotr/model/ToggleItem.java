/*
 * A titled item with an on/off state whose icon follows that state; the shorter constructors use
 * one icon for both states, and the shortest also sets id 0.
 */
package com.callalia.remotr.model;

public final class ToggleItem
{
	public boolean on = true;

	public int id;

	public String title;

	private final int iconOn;
	private final int iconOff;

	public ToggleItem (int iconOn, int iconOff, String title, int id)
	{
		this.iconOn  = iconOn;
		this.iconOff = iconOff;
		this.title = title;
		this.id = id;
	}

	public ToggleItem (int icon, String title, int id)
	{
		this(icon, icon, title, id);
	}

	public ToggleItem (int icon, String title)
	{
		this(icon, icon, title, 0);
	}

	public final int getIcon() {
		return on ? iconOn : iconOff;
	}
}
