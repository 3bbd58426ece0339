/*
 * Collects command names as string constants; the value is what counts and can differ from the
 * field name, as with getevent, whose value is "jsongetevent".
 */
package com.ralmevex.me.define;

public class Command {
	
	public static final String include = "include";
	public static final String exclude = "exclude";
	public static final String abort = "abort";
	
	public static final String getinterface = "getinterface";
	public static final String getdevice= "getdevice";
	public static final String getevent="jsongetevent";
	
	public static final String resethw = "resethw";
	
	/**
	 * A field cannot be named switch, a Java keyword, so this one is switchControl and holds
	 * "switch".
	 */
	public static final String switchControl = "switch";
	public static final String updatedevice= "updatedevice";
	public static final String savedata= "savedata";

	public final static String getAlarmData = "getAlarmData";
	
	public final static String updateFirmware = "update_firmware";
	public final static String getCheckFirmwareUpdateStatus = "check_firmware_update_status";
	public final static String checkFirmware = "check_firmware_update";
	public final static String getServerData = "get_server_data";
	public final static String getGatewayVersion = "get_gateway_version";

}
