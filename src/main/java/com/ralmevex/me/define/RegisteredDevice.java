/*
 * One device registration, stamped with a token, platform, app version, creation time and the
 * current gateway name. updateRegisterDevice keeps a list of these keyed by token, and
 * getRegisterDevice finds an entry in that list by token.
 */
package com.ralmevex.me.define;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RegisteredDevice {
	
	public String email;
	public String password;
	public String username;
	
	
	public String token; //device_token
	public String platform;
	public long update_ts;
	public String ver;
	public String app_id;
	public String gateway_name;

	
	public RegisteredDevice(String device_token, Context context)
	{
		this.token = device_token;
		this.platform = "android";
		// Whole seconds since the epoch: milliseconds divided by 1000 with the remainder dropped,
		// so 1500 ms becomes 1.
		this.update_ts = new Date().getTime() / 1000L;
		this.ver = LocalStorageManager.getAppVersion(context);
		this.app_id = "me.ralmevex.philio.homeMate";
		// The gateway name is read once at construction, so reassigning GatewayManager.name later
		// does not change this record.
		this.gateway_name = GatewayManager.name;
	}
	
	
	/**
	 * The list stays unchanged, with false returned, only when an entry with the same token and
	 * gateway exists and the list holds fewer than 11 entries. Otherwise every entry with the same
	 * token is removed, whatever its gateway, the new one is appended and true is returned. The
	 * list must support iterator removal and add.
	 */
	public static boolean updateRegisterDevice(List<RegisteredDevice> registeredDevices, RegisteredDevice registeredDevice)
	{

		for (RegisteredDevice tmpRegisteredDevice : registeredDevices)
		{
			if (registeredDevice.token.equals(tmpRegisteredDevice.token) && registeredDevice.gateway_name.equals(tmpRegisteredDevice.gateway_name))
			{
				if (registeredDevices.size() < 11)
				{
					return false;
				}
			}
		}
		
		for (Iterator<RegisteredDevice> iterator = registeredDevices.iterator(); iterator.hasNext();){ 	
			RegisteredDevice tmpRegisteredDevice = iterator.next();
			if (registeredDevice.token.equals(tmpRegisteredDevice.token)){
			  iterator.remove();
			}
		}

		registeredDevices.add(registeredDevice);
		return true;
	}

	/**
	 * Returns the first entry whose token equals deviceToken, or null if none does.
	 */
	public static RegisteredDevice getRegisterDevice(String deviceToken, List<RegisteredDevice> registeredDevices)
	{
		for (RegisteredDevice registeredDevice : registeredDevices)
		{
			if (registeredDevice.token.equals(deviceToken))
			{
				return registeredDevice;
			}
		}
		
		return null;
	}
}
