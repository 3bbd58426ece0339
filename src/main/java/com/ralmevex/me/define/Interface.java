/*
 * Describes one gateway interface read from JSON and finds a Sensor by interface uid, device uid
 * and channel id among the devices added to it.
 */
package com.ralmevex.me.define;

import android.content.Context;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Interface {
	public int protocol;
	public int uid;
	public String version;
	public String panid;
	public LinkedList<Device> devices = new LinkedList<Device>();
	
	public Interface(){
		
	}
	
	/**
	 * Reads only protocol, uid, version and panid; devices stays empty until callers add to it.
	 */
	public Interface(JSONObject inf) {
		try {
			if(inf.has("protocol"))
			this.protocol = inf.getInt("protocol");
			
			if(inf.has("uid"))
			this.uid = inf.getInt("uid");
			
			if(inf.has("version"))
			this.version = inf.getString("version");
			
			if(inf.has("panid"))
			this.panid = inf.getString("panid");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a new Sensor for the first device and channel whose ids match, or returns null when
	 * the interface uid differs or nothing matches.
	 */
	public Sensor getSensor(Context ctx, int interfaceUID, int deviceUID, int channelChid){
		if (this.uid == interfaceUID){
			for (Device device: devices){
				if (device.uid == deviceUID){
					for (Channel channel: device.channels){
						if (channel.chid == channelChid){
							return new Sensor(ctx, this, channel, device);
						}
					}
				}
			}
		}
		return null;
	}
}
