package com.ralmevex.me.define;

/**
 * The security alarm settings kept under "alarm" in the server data; the field names are the
 * JSON keys.
 */
public class AlarmInfo {

	public int enabled; // 1 = armed
	public int siren_type; // 0 = not set yet, else a tone from 1 to 6
	public int trigger_duration;
	public int duration;

}
