package com.callalia.remotr.model;

import android.graphics.Bitmap;

/**
 * Holds a bitmap and the x and y position to draw it at.
 */
public final class Marker
{
	public float x = 0.0f;
	public float y = 0.0f;
	public Bitmap bitmap = null;
}
