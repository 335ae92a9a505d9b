/*
 * Describes a remote machine to connect to: port, id, name, type, last-connected time and a sorted
 * set of addresses. It can be built from a JSON object or an Intent and written back to either, so
 * it can be stored and passed between Android components. Absent or unreadable fields keep the
 * defaults of port 8193, id 0, type 1 and an empty name, and an address that fails to parse is
 * logged and skipped without failing the whole device.
 */
package com.callalia.remotr.model;

import android.content.Intent;

import com.callalia.remotr.net.IpAddress;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Device {
	public int          port;
	public int          deviceId;
	public String       name;
	public boolean      proxied;
	public int          type;
	public long         lastConnected;
	/**
	 * A TreeSet, so duplicate addresses collapse into one and iteration follows the addresses' own
	 * ordering.
	 */
	public TreeSet<IpAddress> addresses;
	/**
	 * Cached so that toJSONObject keeps returning and refreshing the same instance.
	 */
	private JSONObject  jsonObject;

	public Device(JSONObject device) {
		port        = 8193;
		deviceId    = 0;
		name        = "";
		proxied     = false;
		type        = 1;
		addresses   = new TreeSet<IpAddress>();
		jsonObject  = null;
		lastConnected = 0;

		if (device.has("Name")) {
			String name = null;
			try { name = device.getString("Name"); } catch (JSONException e) {}
			if (name != null) setName(name);
		}
		
		if (device.has("IP")) {
			String ip = null;
			try { ip = device.getString("IP"); } catch (JSONException e) {}
			if (ip != null && ip.length() > 0)
				try {
					addresses.add(new IpAddress(ip));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		if (device.has("ProxyIP")) {
			String ip = null;
			try { ip = device.getString("ProxyIP"); } catch (JSONException e) {}
			if (ip != null && ip.length() > 0)
				try {
					// A proxy address is added with the extra flag set and marks the device as
					// proxied.
					addresses.add(new IpAddress(ip, true));
					proxied = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		try { if (device.has("Port")) port = device.getInt("Port"); } catch (JSONException e) {}
		try { if (device.has("Id")) deviceId = device.getInt("Id"); } catch (JSONException e) {}
		try { if (device.has("Type")) type = device.getInt("Type"); } catch (JSONException e) {}
		try { if (device.has("LastConnected")) lastConnected = device.getLong("LastConnected"); } catch (JSONException e) {}
		// The outer catch covers a LocalIP value that is not an array; the inner one skips single
		// bad entries and keeps the rest.
		try {
			if (device.has("LocalIP")) {
				JSONArray ipArray = device.getJSONArray("LocalIP");
				for (int i = 0; i < ipArray.length(); i++) {
					try {
						String ip = ipArray.getString(i);
						if (ip != null && ip.length() > 0)
							addresses.add(new IpAddress(ip));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) { e.printStackTrace(); }
	}

	public Device () {
		port        = 8193;
		deviceId    = 0;
		name        = "";
		proxied     = false;
		type        = 1;
		addresses   = new TreeSet<IpAddress>();
		jsonObject  = null;
		lastConnected = 0;
	}

	public Device(Intent intent) {
		port        = 8193;
		deviceId    = 0;
		name        = "";
		proxied     = false;
		type        = 1;
		addresses   = new TreeSet<IpAddress>();
		jsonObject  = null;
		lastConnected = 0;

		if (intent.hasExtra("LocalIP")) {
			ArrayList<String> ipArray = intent.getStringArrayListExtra("LocalIP");
			for (String ip : ipArray) {
				try {
					if (ip != null && ip.length() > 0)
						addresses.add(new IpAddress(ip));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (intent.hasExtra("IP")) {
			try {
				String ip = intent.getStringExtra("IP");
				if (ip != null && ip.length() > 0)
					addresses.add(new IpAddress(ip));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (intent.hasExtra("ProxyIP")) {
			try {
				String ip = intent.getStringExtra("ProxyIP");
				if (ip != null && ip.length() > 0) {
					addresses.add(new IpAddress(ip, true));
					proxied = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The defaults passed here only matter when an extra of that name exists with another
		// type.
		if (intent.hasExtra("Port")) port = intent.getIntExtra("Port", 8193);
		if (intent.hasExtra("Id")) deviceId = intent.getIntExtra("Id", 0);
		if (intent.hasExtra("Name")) setName(intent.getStringExtra("Name"));
		if (intent.hasExtra("Type")) type = intent.getIntExtra("Type", 0);
		if (intent.hasExtra("LastConnected")) lastConnected = intent.getLongExtra("LastConnected", 0);
	}
	
	public final void setName (String name) {
		this.name = name != null ? name : "";
	}

	public final JSONObject toJSONObject() {
		// Keys are overwritten, never removed, so a key written on an earlier call stays on the
		// object.
		if (jsonObject == null) jsonObject = new JSONObject();
		try {
			jsonObject.put("Port", port);
			jsonObject.put("Name", name);
			jsonObject.put("Id", deviceId);
			jsonObject.put("LastConnected", lastConnected);
			jsonObject.put("Type", type);
			JSONArray ipArray = new JSONArray();
			for (IpAddress ip : addresses) {
				// Entries flagged local go under the single ProxyIP key, so if several exist the
				// last in set order wins; the rest form the LocalIP array.
				if (ip.local) jsonObject.put("ProxyIP", ip.toString());
				else ipArray.put(ip.toString());
			}
			jsonObject.put("LocalIP", ipArray);
		} catch (JSONException e) {}
		return jsonObject;
	}

	public final void saveToIntent(Intent intent) {
		intent.putExtra("Port", port);
		intent.putExtra("Name", name);
		intent.putExtra("Id", deviceId);
		intent.putExtra("LastConnected", lastConnected);
		intent.putExtra("Type", type);
		ArrayList<String> ipArray = new ArrayList<String>();
		for (IpAddress ip : addresses) {
			if (ip.local) intent.putExtra("ProxyIP", ip.toString());
			else ipArray.add(ip.toString());
		}
		intent.putExtra("LocalIP", ipArray);
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null) return false;
		else if (getClass() != o.getClass()) return false;
		else {
			final Device other = (Device)o;
			// Two devices without ids are equal when their ports match, their address sets have
			// the same size and every address of one is in the other by the TreeSet's ordering;
			// otherwise only ids are compared, so an id-less device never equals one that has an
			// id.
			if (deviceId == 0 && other.deviceId == 0) {
				if (port != other.port) return false;
				if (addresses.size() == other.addresses.size()) {
					for (IpAddress ip : addresses) {
						if (!other.addresses.contains(ip))
							return false;
					}
				} else return false;
				return true;
			} else return other.deviceId == deviceId;
		}
	}
	
	@Override
	public final int hashCode() {
		// Matches equals: equal devices always share an id, and every id-less device hashes to 0.
		return deviceId;
	}
}
