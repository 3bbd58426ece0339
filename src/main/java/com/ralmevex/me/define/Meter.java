/*
 * Reads integer meter readings from a JSON object, leaving each absent key at zero, and formats
 * the watt reading as text.
 */
package com.ralmevex.me.define;

import org.json.JSONException;
import org.json.JSONObject;

public class Meter {
	private int kwh;
	private int current;
	private int pf;
	private int voltage;
	private int watt;
	
	public Meter(JSONObject json)
	{
		try
		{
			if (json.has("kwh")) this.kwh = json.getInt("kwh");
			if (json.has("current")) this.current = json.getInt("current");
			if (json.has("pf")) this.pf = json.getInt("pf");
			if (json.has("voltage")) this.voltage = json.getInt("voltage");
			if (json.has("watt")) this.watt = json.getInt("watt");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getMeter() {
		// Integer division by 10 drops the last digit, so a stored watt of 1234 prints "Watt: 123
		// w".
		return String.format("Watt: %d w", this.watt / 10);
	}
}
