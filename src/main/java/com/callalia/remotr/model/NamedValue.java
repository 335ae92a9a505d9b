package com.callalia.remotr.model;

/**
 * Immutable pair of a label and a string value.
 */
public final class NamedValue
{
	public final String label;
	public final String value;
	
	public NamedValue (String label, String value)
	{
		this.label = label;
		this.value = value;
	}
}
