/*
 * Models a room with a title, icons, an optional camera and a list of sensors. It saves and reads
 * a thumbnail URI in the given activity's private preferences, keyed by the room title.
 */
package com.ralmevex.me.define;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class RoomInfo {
	
	public String title;
	public String icon;
	public String iconName;
	
	public LinkedList<Sensor> sensors;
	
	public CameraDevice cameraDevice;
	

	public RoomInfo() 
	{
		this("","","", null);
	}
	public RoomInfo(String title) 
	{
		this(title, "", "", null);
	}
	public RoomInfo(String title, String icon, String iconName, CameraDevice cameraDevice) 
	{
		this.title = title;
		this.icon = icon;
		this.iconName = iconName;
		
		this.cameraDevice = cameraDevice;
		
		sensors = new LinkedList<Sensor>();
	}
	
	/**
	 * Because the key is the title, rooms that share a title share one thumbnail, and a renamed
	 * room no longer finds its saved URI. commit writes synchronously.
	 */
	public void saveThumbnailUri(String uri, Activity activity)
	{
		SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(this.title, uri);
		editor.commit();
	}

	public String getThumbnailUri(Activity activity)
	{
		SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

		// getPreferences is scoped to the activity, so a URI saved from one activity is not seen
		// from another. An empty string comes back when nothing is saved.
		return sharedPref.getString(this.title, "");
	}	

}
