/*
 * Models one device parsed from JSON: scalar keys are copied when present, and the "channel" array
 * becomes Channel objects in array order.
 */
package com.ralmevex.me.define;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	public int battery;
	public int uid;
	public String code;
	public String lasttampertime;
	public LinkedList<Channel> channels = new LinkedList<Channel>();
	
	public Device(){
		
	}
	
	public Device(JSONObject device){
		try {
			if(device.has("battery"))
				this.battery = device.getInt("battery");

			if(device.has("uid"))
				this.uid = device.getInt("uid");
			
			if(device.has("code"))
				this.code = device.getString("code");

			if(device.has("lasttampertime"))
				this.lasttampertime = device.getString("lasttampertime");

			// A JSONException inside the loop ends parsing, leaving channels with only the entries
			// built before it.
			if(device.has("channel")){
				JSONArray channellist = device.getJSONArray("channel");
				for (int i=0; i<channellist.length(); i++) {
					channels.add(new Channel(channellist.getJSONObject(i)));
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so callers that change it change this device.
	 */
	public LinkedList<Channel> getChannels(){
		return this.channels;
	}

}
