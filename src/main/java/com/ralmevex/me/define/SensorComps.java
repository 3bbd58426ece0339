package com.ralmevex.me.define;

import android.content.Context;

/**
 * One sensor of a scene with the value sent to it when the scene plays: 0 or 255 for a switch or
 * plug, 0 to 99 for a dimmer or curtain, 0 (mute) or a tone from 1 to 6 for a siren.
 */
public class SensorComps {

	public Sensor sensor;
	public int value;
	
	
	public SensorComps(Context ctx, Sensor sensor, int value) 
	{
		// The scene keeps its own registered copy, because the grid shows the sensor's view and
		// the view of a sensor from the list already has a parent. A null sensor stays null.
		if (sensor != null)
			this.sensor = new Sensor(ctx, sensor);
		this.value = value;
	}

}
