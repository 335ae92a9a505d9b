/*
 * Holds a game entry read from a JSON object with snake_case keys. Each key is read only when
 * present, and a missing or mistyped value keeps the default, such as the group "Games".
 */
package com.callalia.remotr.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Game
{
	public int id = 0;
	public String name = "";
	private String iconUrl = "";
	public String coverUrl = "";
	public long lastStarted = 0;
	public String group = "Games";
	/**
	 * Unlike the other strings, this stays null rather than empty when the JSON has no
	 * web_page_url, so a null check is needed before use.
	 */
	public String webPageUrl = null;
	
	public Game () {}
	
	public Game (JSONObject game) {
		if (game.has("id"))
			try { id = game.getInt("id"); } catch (JSONException e) {}
		
		if (game.has("last_started"))
			try { lastStarted = game.getLong("last_started"); } catch (JSONException e) {}
		
		if (game.has("name")) {
			String name = null;
			try { name = game.getString("name"); } catch (JSONException e) {}
			if (name != null) this.name = name;
		}
		
		if (game.has("cover_url")) {
			String coverUrl = null;
			try { coverUrl = game.getString("cover_url"); } catch (JSONException e) {}
			if (coverUrl != null) this.coverUrl = coverUrl;
		}
		
		if (game.has("icon_url")) {
			String iconUrl = null;
			try { iconUrl = game.getString("icon_url"); } catch (JSONException e) {}
			if (iconUrl != null) this.iconUrl = iconUrl;
		}

		if (game.has("web_page_url")) {
			String webPageUrl = null;
			try { webPageUrl = game.getString("web_page_url"); } catch (JSONException e) {}
			if (webPageUrl != null) this.webPageUrl = webPageUrl;
		}

		if (game.has("group")) {
			String group = null;
			try { group = game.getString("group"); } catch (JSONException e) {}
			if (group != null) this.group = group;
		}
	}
}
