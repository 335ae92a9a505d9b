package com.callalia.remotr.model;

/**
 * Mutable overlay settings, defaulting to disabled, scale 1 and grid size 4.
 */
public final class OverlaySettings
{
	public boolean enabled = false;

	/**
	 * Layout scale.
	 */
	public float scale = 1.0f;

	/**
	 * Grid size.
	 */
	public int gridSize = 4;

	/**
	 * The controls snap to the grid.
	 */
	public boolean snapToGrid = false;

	/**
	 * Shows the labels on the controls.
	 */
	public boolean showLabels = false;

	/**
	 * Locks the layout.
	 */
	public boolean lockLayout = false;
}
