/*
 * Holds one achievement read from a JSON object and picks the drawable used to show it. Each key
 * is read only when present, and a missing or mistyped value keeps the field's default, so an
 * empty object yields empty strings and zero points.
 */
package com.callalia.remotr.model;

import com.callalia.remotr.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class Achievement {
	public  String  title = "";
	public  String  triggerDescription = "";
	public  int     currentPoints;
	public  int     requiredPoints;
	public  int     coins;
	private String identifier = "";

	/**
	 * Keys are matched case-sensitively in capitalised form, such as "CurrentPoints".
	 */
	public Achievement(JSONObject achievement) {
		if(achievement.has("Identifier"))
			try { identifier = achievement.getString("Identifier"); }
			catch (JSONException e) {}

		if(achievement.has("Title"))
			try { title = achievement.getString("Title"); }
			catch (JSONException e) {}

		if(achievement.has("TriggerDescription"))
			try { triggerDescription = achievement.getString("TriggerDescription"); }
			catch (JSONException e) {}

		if(achievement.has("CurrentPoints"))
			try { currentPoints = achievement.getInt("CurrentPoints"); }
			catch (JSONException e) {}

		if(achievement.has("RequiredPoints"))
			try { requiredPoints = achievement.getInt("RequiredPoints"); }
			catch (JSONException e) {}

		if(achievement.has("Coins"))
			try { coins = achievement.getInt("Coins"); }
			catch (JSONException e) {}
	}
	
	/**
	 * Calling equals on each constant keeps the comparison from failing when the identifier is
	 * null.
	 */
	public final int getIconResource ()
	{
		// Kept for any identifier that none of the names below match.
		int resource = R.drawable.achievement_0024_locked_achievement;
		
		if("LONG_TIMER".equals(identifier))
		{
			resource = R.drawable.achievement_0022_long_timer;
		}
		else if("PROXY_CONNECTED".equals(identifier))
		{
			resource = R.drawable.achievement_0003_proxy;
		}
		else if("TWO_TIMER".equals(identifier))
		{
			resource = R.drawable.achievement_0020_returning_visitor;
		}
		else if("GAMEPAD_CONNECTED".equals(identifier))
		{
			resource = R.drawable.achievement_0015_gamepad_used;
		}
		else if("MASTER_BUILDER".equals(identifier))
		{
			resource = R.drawable.achievement_0018_master_builder;
		}
		else if("CONNECTION_ESTABLISHED".equals(identifier))
		{
			resource = R.drawable.achievement_0009_connection_established;
		}
		
		return resource;
	}
}
