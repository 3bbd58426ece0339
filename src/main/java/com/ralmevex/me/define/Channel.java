/*
 * Holds one channel of a device, filled from a JSON object where each known key is copied only if
 * present, so absent keys leave the field at 0 or null.
 */
package com.ralmevex.me.define;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
	
	public Meter meter;
	public int chid;
	public String name;
	public	String astbeattime;
	public int basicvalue;
	public int functype;
	public int sensorvalue;
	public int sensorunit;
	public int sensorstate;
	public String lastbeattime;
	
	/**
	 * Sets only functype; every other field stays 0 or null.
	 */
	public Channel(int functype){
		this.functype = functype;
	}
	
	/**
	 * One catch covers the whole block, so a key of the wrong type stops parsing at that key and
	 * every later field keeps its default; the object is still built.
	 */
	public Channel(JSONObject channel){
		try {
			if(channel.has("meter"))
				this.meter = new Meter(channel.getJSONObject("meter"));
			if(channel.has("chid"))
				this.chid = channel.getInt("chid");
			if(channel.has("name"))
			this.name = channel.getString("name");
			if(channel.has("astbeattime"))
			this.astbeattime = channel.getString("astbeattime");
			if(channel.has("basicvalue"))
			this.basicvalue = channel.getInt("basicvalue");
			if(channel.has("functype"))
			this.functype = channel.getInt("functype");
			if(channel.has("sensorvalue"))
			this.sensorvalue = channel.getInt("sensorvalue");
			if(channel.has("sensorunit"))
			this.sensorunit = channel.getInt("sensorunit");
			if(channel.has("sensorstate"))
			this.sensorstate = channel.getInt("sensorstate");
			if(channel.has("lastbeattime"))
			this.lastbeattime = channel.getString("lastbeattime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
