package com.ralmevex.me.define;

/**
 * The form of a camera in the "cameras" array of the server data; the field names are the JSON
 * keys.
 */
public class CameraDeviceDTO {

	public String uid;
	public String password;
	public String display;

}
